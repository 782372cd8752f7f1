/*
 * Sets up an Oracle home with a BEAT consolidation schema and three aggregation schemas, AGGR1 to
 * AGGR3, once per class. It writes beat.ini and the key file, then registers the aggr1 connection.
 * Before each test, sources() empties all four schemas and inserts new groups, facts and statuses,
 * so the tests do not depend on each other's order. Each test runs Engine without arguments in a
 * separate process and checks BEAT's tables and each source's status. s_home is shared by every
 * test; d_rdbms is opened in sources() and closed in close().
 */
package nl.cyrofen.beat;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.cyrofen.gem2beat.Dimension;
import nl.cyrofen.rdbms.OracleStandIn;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The consolidation run of beat.Engine, started from bin/ with the stand-ins on the PATH. */
public class ConsolidationTest
{
  /**
   * As a class rule the folder lasts for all tests of the class and is removed after the last one.
   */
  @ClassRule public static TemporaryFolder s_dir = new TemporaryFolder();
  static File s_home;
  static final String[] SOURCES = { "AGGR1", "AGGR2", "AGGR3" };
  Rdbms d_rdbms;

  @BeforeClass public static void install() throws Exception
  {
    s_home = OracleStandIn.home(s_dir.newFolder("oracle"));
    new File(s_home, "network/admin").mkdirs();
    Files.write(new File(s_home, "network/admin/tnsnames.ora").toPath(), new byte[0]);
    new File("../log").mkdirs();
    // Index 0 of each row is the schema name; the aggregation rows share the other entries, which
    // differ from BEAT's row only in the third.
    String[] aggregation = { null, "g2b", "g2b-history", "g2b-gem", "g2b-trace" };
    // Each row is cloned because loop 649 writes index 0 per row; sharing one array would name all
    // three rows AGGR3.
    String[][] schemas = { { "BEAT", "g2b", "beat-history", "g2b-gem", "g2b-trace" }, aggregation.clone(), aggregation.clone(),
      aggregation.clone() };
    for (int i = 0; i < SOURCES.length; i++) {
      schemas[i + 1][0] = SOURCES[i];
    }
    OracleStandIn.install(s_home, schemas);
    // the administrator's empty schema on the consolidation server, where exp/imp copy to
    OracleStandIn.createSchema(s_home, "TMPAGGRDB", "pw");
    OracleStandIn.copyShipped("ini/beat.ini");
    // Removing beat.dat makes setKey create a new key, as a second setKey keeps an existing one.
    new File("../bin/beat.dat").delete();
    BeatIniFile.setKey();
    BeatIniFile.writeBeatData("localhost", 1521, "ORCL", "beat", "pw", "BEAT");
    Engine.setServerDbConnection(new String[] { "-setsrv", "localhost", "1521", "ORCL", "aggr1", "pw" });
  }

  /** The groups and combos of an aggregation database: every dimension's group 'A' (1), the platform's 'Aa' and 'BB'
   * (their names share a hash code). */
  static String dimensions(String schema, boolean bFirst)
  {
    StringBuffer sql = new StringBuffer();
    String[] names = Dimension.getDimensionNames();
    for (int i = 0; i < names.length; i++) {
      String table = schema + ".g2b_" + names[i];
      // When bFirst is false the platform groups come in reverse order, so AGGR1 has Aa=1 and BB=2
      // while AGGR2 has BB=1 and Aa=2; consolidation has to match them by name, not by index.
      String[] groups = names[i].equals("platform") ? (bFirst ? new String[] { "Aa", "BB" } : new String[] { "BB", "Aa" }) : new String[] { "A" };
      for (int g = 0; g < groups.length; g++) {
        // Group, combo and c2g rows all use index g+1, linking combo g+1 to group g+1.
        sql.append("INSERT INTO " + table + "group VALUES (" + (g + 1) + ", '" + names[i] + " " + groups[g] + "');");
        sql.append("INSERT INTO " + table + "combo VALUES (" + (g + 1) + ", '" + names[i] + " " + groups[g] + "');");
        sql.append("INSERT INTO " + table + "c2g VALUES (" + (g + 1) + ", " + (g + 1) + ");");
      }
    }
    return sql.toString();
  }

  static String fact(String schema, String hour, int platformCombo, int hits)
  {
    // Every dimension index is 1 except the platform combo; hits is the eleventh value.
    return "INSERT INTO " + schema + ".g2b_hours VALUES (TIMESTAMP '2026-12-10 " + hour + ":00:00', 1, 1, " + platformCombo
      + ", 1, 1, 1, 1, 1, 1, " + hits + ", 0, 0, 0, 1);";
  }

  @Before public void sources() throws Exception
  {
    IniProperties.setFilename("../ini/beat.ini");
    d_rdbms = RdbmsFactory.getRdbms("localhost_ORCL");
    d_rdbms.openConnection("beat", "pw");
    String[] schemas = { "BEAT", "AGGR1", "AGGR2", "AGGR3" };
    String[] tables = { "g2b_hours", "g2b_days", "g2b_weeks", "g2b_months", "g2b_years", "g2b_system", "g2b_processedchunks",
      "gem_event", "gem_chunk", "gem_chunkmember", "gem_attention", "AggrTracing" };
    for (int s = 0; s < schemas.length; s++) {
      for (int t = 0; t < tables.length; t++) {
        d_rdbms.execute("DELETE FROM " + schemas[s] + "." + tables[t]);
      }
      String[] names = Dimension.getDimensionNames();
      for (int d = 0; d < names.length; d++) {
        d_rdbms.execute("DELETE FROM " + schemas[s] + ".g2b_" + names[d] + "c2g");
        d_rdbms.execute("DELETE FROM " + schemas[s] + ".g2b_" + names[d] + "combo");
        d_rdbms.execute("DELETE FROM " + schemas[s] + ".g2b_" + names[d] + "group");
      }
    }
    d_rdbms.execute("DELETE FROM BEAT.g2b_beat_history");
    // AGGR2 is an hour ahead of UTC, as the consolidation server's ini is not
    OracleStandIn.execute(s_home, dimensions("AGGR1", true) + fact("AGGR1", "08", 1, 5) + fact("AGGR1", "09", 2, 1)
      + "INSERT INTO AGGR1.g2b_system VALUES ('status', 0, ''); INSERT INTO AGGR1.g2b_system VALUES ('offset', 0, 'UTC');"
      + "INSERT INTO AGGR1.gem_chunk VALUES (1, 'c1'); INSERT INTO AGGR1.gem_chunkmember VALUES (1, 1);"
      + "INSERT INTO AGGR1.gem_event VALUES (1, TIMESTAMP '2026-12-10 08:10:00', 5, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1);"
      + dimensions("AGGR2", false) + fact("AGGR2", "09", 2, 3) + fact("AGGR2", "10", 1, 4)
      + "INSERT INTO AGGR2.g2b_system VALUES ('status', 0, ''); INSERT INTO AGGR2.g2b_system VALUES ('offset', -3600, 'CET');"
      + dimensions("AGGR3", true) + fact("AGGR3", "08", 1, 100) + "INSERT INTO AGGR3.g2b_system VALUES ('status', 1, '')");
  }

  @After public void close() throws Exception
  {
    d_rdbms.closeConnection();
  }

  List rows(String query) throws Exception
  {
    return OracleStandIn.rows(d_rdbms, query);
  }

  int status(String schema) throws Exception
  {
    // Takes the value of the first status row; a schema without one makes get(0) throw.
    return Integer.parseInt((String) rows("SELECT value FROM " + schema + ".g2b_system WHERE property = 'status'").get(0));
  }

  static String consolidate() throws Exception
  {
    StringBuffer output = new StringBuffer();
    // The process output serves as the failure message, and the exit code must be 0.
    assertEquals(output.toString(), 0, EngineOptionsTest.engine(output, new String[0]));
    return output.toString();
  }

  @Test public void theFactsOfEveryAggregationDatabaseAreAddedUp() throws Exception
  {
    // AGGR1's 08 Aa 5 plus AGGR2's 09 combo 2 (Aa) 3, moved back an hour, give 08 Aa 8. AGGR1's 09
    // BB 1 plus AGGR2's 10 combo 1 (BB) 4 give 09 BB 5. AGGR3's 100 are skipped, so the total is
    // 13.
    String output = consolidate();
    assertEquals(output, Arrays.asList(new String[] { "08 platform Aa 8", "09 platform BB 5" }),
      rows("SELECT TO_CHAR(h.timestamp, 'HH24') || ' ' || c.platformcomboname || ' ' || h.hits FROM BEAT.g2b_hours h,"
        + " BEAT.g2b_platformcombo c WHERE h.platformcomboix = c.platformcomboix ORDER BY 1"));
    assertEquals(Arrays.asList(new String[] { "13" }), rows("SELECT SUM(hits) FROM BEAT.g2b_years"));
    // Both sources consolidated end with status 9.
    assertEquals(9, status("AGGR1"));
    assertEquals(9, status("AGGR2"));
    assertEquals("a database being aggregated is skipped", 1, status("AGGR3"));
    // History names each source as schema(host:port:instance).
    assertEquals(Arrays.asList(new String[] { "AGGR1(localhost:1521:ORCL)", "AGGR2(localhost:1521:ORCL)" }),
      rows("SELECT aggr_name FROM BEAT.g2b_beat_history ORDER BY 1"));
    assertEquals(Arrays.asList(new String[] { "1" }), rows("SELECT COUNT(*) FROM BEAT.gem_event"));
    // The copy schema is left empty after the run.
    assertEquals(Arrays.asList(new String[] { "0" }), rows("SELECT COUNT(*) FROM all_objects WHERE owner = 'TMPAGGRDB'"));
  }

  @Test public void aFailingCopySetsTheStatusToFailed() throws Exception
  {
    // With AGGR2 at 9 and AGGR3 at 1, AGGR1 is the only source whose status is 0.
    d_rdbms.execute("UPDATE AGGR2.g2b_system SET value = 9 WHERE property = 'status'");
    // Without TMPAGGRDB the copy of AGGR1 cannot take place.
    OracleStandIn.execute(s_home, "DROP SCHEMA TMPAGGRDB CASCADE");
    try {
      String output = consolidate();
      assertTrue(output, output.indexOf("Schema TMPAGGRDB does NOT exist") > 0);
      // Status 4 marks AGGR1's failed copy, and no hours reach BEAT.
      assertEquals(4, status("AGGR1"));
      assertEquals(new ArrayList(), rows("SELECT hits FROM BEAT.g2b_hours"));
    } finally {
      // Recreating the schema in finally keeps the class-wide setup intact for the tests that run
      // next.
      OracleStandIn.createSchema(s_home, "TMPAGGRDB", "pw");
    }
  }
}
