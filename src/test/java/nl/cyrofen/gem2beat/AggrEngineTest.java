/*
 * Runs AggrEngine.main against the GEMDB event schema and the AGGR aggregation schema and checks
 * the facts, bookkeeping rows and files it leaves. install creates the EPRISE, GEMDB and AGGR
 * schemas once, registers both databases, an agent and one platform, and adds a group and member
 * row for each explicit Dimension. Before each test freshRun copies the shipped run settings,
 * removes the norms file, connects as aggr, empties the event and fact tables and loads the same
 * three events, so each test sees the same input; close disconnects afterwards. Tests that expect
 * an exit status or printed output start AggrEngine in a child JVM through OracleStandIn.start.
 */
package nl.cyrofen.gem2beat;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import nl.cyrofen.cea.gem.postproc.PostProcessing;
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

/** AggrEngine as a user starts it from bin/, on the shipped settings and definitions. */
public class AggrEngineTest
{
  @ClassRule public static TemporaryFolder s_dir = new TemporaryFolder();
  static File s_home;
  /**
   * Server type, user, password, EPRISE schema, GEM database and load id, in the order the usage
   * message lists them.
   */
  static final String[] ARGS = { "oracle", "aggr", "pw", "EPRISE", "GEMDB", "1" };
  Rdbms d_rdbms;

  /**
   * Registers GEMDB and AGGR in MetaDBInstance, agent 1, and platform web01 of platform type unix.
   */
  static final String REGISTRATION = "INSERT INTO EPRISE.MetaDBInstance VALUES ('GEMDB', 4);"
    + " INSERT INTO EPRISE.MetaDBInstance VALUES ('AGGR', 4); INSERT INTO EPRISE.SYSAGENT VALUES (1, 'agent01');"
    + " INSERT INTO GEMDB.gem_platformtype VALUES (1, 'unix'); INSERT INTO GEMDB.gem_platform VALUES (1, 'web01', 1)";

  /** Two chunks over two hours; event 1 is a policy exception. */
  static final String EVENTS = "INSERT INTO GEMDB.gem_chunk VALUES (1, 'chunk1'); INSERT INTO GEMDB.gem_chunk VALUES (2, 'chunk2');"
    + " INSERT INTO GEMDB.gem_event VALUES (1, TIMESTAMP '2026-12-10 08:10:00', 2, 1, 1, 1, 1, 1, 1, 1, 0, 1, 3);"
    + " INSERT INTO GEMDB.gem_event VALUES (2, TIMESTAMP '2026-12-10 08:40:00', 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 5);"
    + " INSERT INTO GEMDB.gem_event VALUES (3, TIMESTAMP '2026-12-10 09:05:00', 4, 1, 1, 1, 1, 1, 1, 1, 0, 0, 2);"
    + " INSERT INTO GEMDB.gem_chunkmember VALUES (1, 1); INSERT INTO GEMDB.gem_chunkmember VALUES (1, 2);"
    + " INSERT INTO GEMDB.gem_chunkmember VALUES (2, 3); INSERT INTO GEMDB.gem_attention VALUES (2)";

  @BeforeClass public static void install() throws Exception
  {
    s_home = OracleStandIn.home(s_dir.newFolder("oracle"));
    OracleStandIn.install(s_home, new String[][] { { "EPRISE", "eprise" }, { "GEMDB", "gem", "evc" },
      { "AGGR", "g2b", "g2b-history", "g2b-gem", "g2b-trace" } });
    StringBuffer groups = new StringBuffer(REGISTRATION);
    String[] dimensions = Dimension.getDimensionNames();
    // For each explicit dimension, in the order of getDimensionNames, adds group 1 named after the
    // dimension and a member row (1, 1).
    for (int i = 0; i < Dimension.getExplicitDimensionCount(); i++) {
      groups.append("; INSERT INTO GEMDB.gem_" + dimensions[i] + "group VALUES (1, '" + dimensions[i] + " group')");
      groups.append("; INSERT INTO GEMDB.gem_" + dimensions[i] + "member VALUES (1, 1)");
    }
    OracleStandIn.execute(s_home, groups.toString());
  }

  @Before public void freshRun() throws Exception
  {
    // Copied again before every test because tests edit gem2beat.ini in place; IniProperties then
    // reads it from ../run relative to the working directory.
    OracleStandIn.copyShipped("run/gem2beat.ini");
    OracleStandIn.copyShipped("run/eventcount.ini");
    // Each run starts without saved norms, so the first test can check that the file is written
    // again.
    new File("GEMDB_1.norms").delete();
    IniProperties.setFilename("../run/gem2beat.ini");
    d_rdbms = RdbmsFactory.getRdbms("oracle");
    d_rdbms.openConnection("aggr", "pw");
    String[] tables = { "GEMDB.gem_event", "GEMDB.gem_chunk", "GEMDB.gem_chunkmember", "GEMDB.gem_attention",
      "AGGR.g2b_hours", "AGGR.g2b_days", "AGGR.g2b_weeks", "AGGR.g2b_months", "AGGR.g2b_years", "AGGR.g2b_system",
      "AGGR.g2b_processedchunks", "AGGR.gem_event", "AGGR.gem_chunk", "AGGR.gem_chunkmember", "AGGR.gem_attention" };
    // Empties the events, the period facts, the system and processed-chunk bookkeeping and AGGR's
    // copies of the event tables, so both chunks count as new again.
    for (int i = 0; i < tables.length; i++) {
      d_rdbms.execute("DELETE FROM " + tables[i]);
    }
    OracleStandIn.execute(s_home, EVENTS);
  }

  @After public void close() throws Exception
  {
    d_rdbms.closeConnection();
  }

  List rows(String query) throws Exception
  {
    return OracleStandIn.rows(d_rdbms, query);
  }

  static String facts(String table)
  {
    // Hits, policy exception hits and severity of each row of one period table, sorted so the
    // expected lists are stable.
    return "SELECT hits || ' ' || polexhits || ' ' || severity FROM AGGR.g2b_" + table + " ORDER BY 1";
  }

  @Test public void theEventsOfNewChunksBecomeFactsOnce() throws Exception
  {
    // Adds a command to the process setting so the run leaves onexit.done behind; the old file is
    // deleted first so it cannot pass the check.
    Files.write(new File("../run/gem2beat.ini").toPath(),
      new String(Files.readAllBytes(new File("../run/gem2beat.ini").toPath())).replace("process =", "process = touch onexit.done").getBytes());
    new File("onexit.done").delete();

    AggrEngine.main(ARGS);

    // Events are put into whole hours: 3 hits in the first hour, 4 in the second.
    assertEquals(Arrays.asList(new String[] { "2026-12-10 08:00:00 3", "2026-12-10 09:00:00 4" }),
      rows("SELECT TO_CHAR(timestamp, 'YYYY-MM-DD HH24:MI:SS') || ' ' || hits FROM AGGR.g2b_hours ORDER BY 1"));
    assertEquals(Arrays.asList(new String[] { "3 3 5", "4 0 2" }), rows(facts("hours")));
    String[] periods = { "days", "weeks", "months", "years" };
    for (int i = 0; i < periods.length; i++) {
      // All events fall in one day, week, month and year, so each of these tables has one row with
      // 3 + 4 = 7 hits, 3 exception hits and the higher severity 5.
      assertEquals(periods[i], Arrays.asList(new String[] { "7 3 5" }), rows(facts(periods[i])));
    }
    assertEquals(Arrays.asList(new String[] { "2026 12" }), rows("SELECT year || ' ' || month FROM AGGR.g2b_months"));
    assertEquals(Arrays.asList(new String[] { "offset 0 UTC", "status 0 " }),
      rows("SELECT property || ' ' || value || ' ' || description FROM AGGR.g2b_system ORDER BY 1"));
    assertEquals(Arrays.asList(new String[] { "chunk1", "chunk2" }), rows("SELECT chunkname FROM AGGR.g2b_processedchunks ORDER BY 1"));
    assertEquals(Arrays.asList(new String[] { "3" }), rows("SELECT COUNT(*) FROM AGGR.gem_event"));
    // event 3 7 is three events with 2 + 1 + 4 hits; excp 1 2 is the single exception event with
    // its 2 hits.
    assertEquals(Arrays.asList(new String[] { "att 1 1", "event 3 7", "excp 1 2", "fail 1 1" }),
      rows("SELECT type || ' ' || typecount || ' ' || typesum FROM AGGR.gem_metatablecounts ORDER BY 1"));
    // counteduntil is the time of the last event, 09:05.
    assertEquals(Arrays.asList(new String[] { "2026-12-10 09:05" }),
      rows("SELECT TO_CHAR(counteduntil, 'YYYY-MM-DD HH24:MI') FROM GEMDB.evc_platformtime"));
    assertTrue("norms saved", new File("GEMDB_1.norms").exists());
    assertTrue("[OnExit] process started", new File("onexit.done").exists());

    AggrEngine.main(ARGS);
    // Both chunks are now in g2b_processedchunks, so the second run adds no facts and no event
    // copies.
    assertEquals("a second run adds nothing", Arrays.asList(new String[] { "3 3 5", "4 0 2" }), rows(facts("hours")));
    assertEquals(Arrays.asList(new String[] { "3" }), rows("SELECT COUNT(*) FROM AGGR.gem_event"));
  }

  @Test public void aGroupIsNotTakenForAnotherWithTheSameHashCode() throws Exception
  {
    String[] tables = { "c2g", "combo", "group" };
    for (int i = 0; i < tables.length; i++) {
      d_rdbms.execute("DELETE FROM AGGR.g2b_platform" + tables[i]);
    }
    // "platform grovQ".hashCode() == "platform group".hashCode()
    d_rdbms.execute("INSERT INTO AGGR.g2b_platformgroup VALUES (99, 'platform grovQ')");
    // The run must add its own group row next to the existing row 99 rather than reuse it for the
    // equal hash code, and the facts must point only at the new group.
    AggrEngine.main(ARGS);
    assertEquals(Arrays.asList(new String[] { "platform group", "platform grovQ" }),
      rows("SELECT platformgroupname FROM AGGR.g2b_platformgroup ORDER BY 1"));
    assertEquals(Arrays.asList(new String[] { "platform group" }), rows("SELECT DISTINCT g.platformgroupname FROM AGGR.g2b_hours h,"
      + " AGGR.g2b_platformc2g x, AGGR.g2b_platformgroup g WHERE h.platformcomboix = x.platformcomboix AND x.platformgroupix = g.platformgroupix"));
  }

  @Test public void postProcessingStopsWhenItCannotSwitchToTheDatabase() throws Exception
  {
    d_rdbms.execute("DELETE FROM AGGR.gem_metatablecounts");
    d_rdbms.execute("INSERT INTO AGGR.gem_metatablecounts VALUES ('event', 1, 1)");
    PostProcessing.clearMetaTables(d_rdbms, "NOSUCHDB");
    assertFalse(PostProcessing.fillMetaTables(d_rdbms, "NOSUCHDB", true));
    // On a database that cannot be switched to, clearMetaTables leaves the existing row and
    // fillMetaTables returns false.
    assertEquals(Arrays.asList(new String[] { "event" }), rows("SELECT type FROM AGGR.gem_metatablecounts"));
  }

  @Test public void aConsolidatedDatabaseIsFlushedFirst() throws Exception
  {
    d_rdbms.execute("INSERT INTO AGGR.g2b_system VALUES ('status', 9, '')");
    // Status 9 with a leftover year row: the run flushes that data first, so the years table holds
    // only this run's facts and the status goes back to 0.
    d_rdbms.execute("INSERT INTO AGGR.g2b_years (year, hits, polexhits, atthits, failhits, severity) VALUES (2025, 100, 0, 0, 0, 1)");
    AggrEngine.main(ARGS);
    assertEquals(Arrays.asList(new String[] { "7 3 5" }), rows(facts("years")));
    assertEquals(Arrays.asList(new String[] { "0" }), rows("SELECT value FROM AGGR.g2b_system WHERE property = 'status'"));
  }

  @Test public void aRuningConsolidationIsWaitedForUntilTheTimeOut() throws Exception
  {
    Files.write(new File("../run/gem2beat.ini").toPath(), new String(Files.readAllBytes(new File("../run/gem2beat.ini").toPath()))
      .replace("consTimeOut = 240", "consTimeOut = 0").replace("consInterval = 60", "consInterval = 1").getBytes());
    d_rdbms.execute("INSERT INTO AGGR.g2b_system VALUES ('status', 2, '')");
    StringBuffer output = new StringBuffer();
    // In a child JVM because the engine ends with status 1; the status row stays 2 and no hourly
    // facts are written.
    assertEquals(output.toString(), 1, OracleStandIn.start(null, output, AggrEngine.class, ARGS));
    assertTrue(output.toString(), output.toString().indexOf("Aggregation has failed due to timeout in consolidation") > 0);
    assertEquals(Arrays.asList(new String[] { "2" }), rows("SELECT value FROM AGGR.g2b_system WHERE property = 'status'"));
    assertEquals(new ArrayList(), rows(facts("hours")));
  }

  @Test public void aWrongArgumentCountGivesTheUsage() throws Exception
  {
    StringBuffer output = new StringBuffer();
    // Two of the six arguments give the usage line and status 1.
    assertEquals(1, OracleStandIn.start(null, output, AggrEngine.class, new String[] { "oracle", "aggr" }));
    assertTrue(output.toString(), output.toString().indexOf("Call as: java nl.cyrofen.gem2beat.AggrEngine <server> <user>"
      + " <pswd> <eprise> <dbase> <loadId>") >= 0);
  }

  @Test public void timezoneOffsets() throws Exception
  {
    // Hours with an optional sign and optional minutes after h or H, in milliseconds: -3h30 is -(3
    // × 3600000 + 30 × 60000) = -12600000, 5H45 is 18000000 + 2700000 = 20700000.
    String[][] offsets = { { "+2", "7200000" }, { "-3h30", "-12600000" }, { "5H45", "20700000" }, { "0", "0" } };
    for (int i = 0; i < offsets.length; i++) {
      Properties timezone = new Properties();
      timezone.setProperty("offset", offsets[i][0]);
      assertEquals(offsets[i][0], Integer.parseInt(offsets[i][1]), AggrEngine.getAggregationTimezoneOffset(timezone, "zone"));
    }
    // A word or an empty value throws BeatException whose message names the key timezone.offset.
    String[] wrong = { "three", "" };
    for (int i = 0; i < wrong.length; i++) {
      Properties timezone = new Properties();
      timezone.setProperty("offset", wrong[i]);
      try {
        AggrEngine.getAggregationTimezoneOffset(timezone, "zone");
        fail("offset '" + wrong[i] + "' accepted");
      } catch (BeatException e) {
        assertTrue(e.getMessage(), e.getMessage().indexOf("timezone.offset") > 0);
      }
    }
  }
}
