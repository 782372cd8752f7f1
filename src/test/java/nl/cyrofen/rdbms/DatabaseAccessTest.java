/*
 * Exercises the Rdbms layer on a file database that is set up once for the class. install makes
 * four schemas and the ini that names the server. Each test then opens its own connection as app,
 * runs statements, releases every ResultSet it reads, and closes the connection. The tests cover
 * schema checks, table prefixes, bound parameters, packaged calls with array arguments, month time
 * frames, conditional DDL, PL/SQL blocks, and the errors that reach callers.
 */
package nl.cyrofen.rdbms;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import nl.cyrofen.cea.gem.ExtOracle;

import oracle.jdbc.driver.Routines;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Database access through nl.cyrofen.rdbms on the Oracle stand-in. */
public class DatabaseAccessTest
{
  /**
   * The class rule keeps this folder for the whole class, so the home and ini made in install
   * serve every test and are deleted afterwards.
   */
  @ClassRule public static TemporaryFolder s_dir = new TemporaryFolder();
  static File s_home;

  @BeforeClass public static void install() throws Exception
  {
    // home makes the oradata folder and points the ORACLE_HOME property at it. It must run before
    // createSchema, because the database file lies under that folder.
    s_home = OracleStandIn.home(s_dir.newFolder("oracle"));
    String[] schemas = { "EPRISE", "GEMDB", "AGGR", "APP" };
    for (int i = 0; i < schemas.length; i++) {
      OracleStandIn.createSchema(s_home, schemas[i], "pw");
    }
    // This registers the server name OracleStandIn.SERVER under the oracle server type, and makes
    // IniProperties read this file.
    OracleStandIn.ini(new File(s_dir.getRoot(), "default.ini"), OracleStandIn.SERVERTYPES);
  }

  /** A package of the test's own, to reach through a packaged call. */
  public static class TestPackage
  {
    /**
     * Reached through a packaged call. args[0] is the property and args[1] arrives as an Object[].
     * The row stores the element count and the list text: for example {3, 4} stores 2 and "[3,
     * 4]".
     */
    public static void store(Connection h2, Object[] args) throws Exception
    {
      Object[] values = (Object[]) args[1];
      h2.createStatement().execute("INSERT INTO AGGR.g2b_system VALUES ('" + args[0] + "', "
        + values.length + ", '" + Arrays.asList(values) + "')");
    }
  }

  /**
   * Each call opens a new connection as app/pw, and the caller must close it.
   */
  static Rdbms connect() throws Exception
  {
    Rdbms rdbms = RdbmsFactory.getRdbms(OracleStandIn.SERVER);
    rdbms.openConnection("app", "pw");
    return rdbms;
  }

  @Test public void theProgramsWorkWithTheDatabaseThroughRdbms() throws Exception
  {
    Rdbms rdbms = connect();
    rdbms.execute("CREATE TABLE EPRISE.MetaDBInstance (DBIName varchar2(30), DBiStatus number(4))");
    rdbms.execute("CREATE TABLE GEMDB.sevent (eventix number(10))");
    rdbms.execute("CREATE TABLE AGGR.g2b_history (loadId number(10))");
    rdbms.execute("CREATE TABLE AGGR.g2b_system (property varchar2(60) primary key, value number(10), description varchar2(255))");

    assertTrue(rdbms.getAllDatabases().containsAll(Arrays.asList(new String[] { "EPRISE", "GEMDB", "AGGR" })));
    assertEquals(1, rdbms.getDatabaseType("EPRISE"));
    assertTrue(rdbms.isGemDatabase("GEMDB"));
    assertTrue(rdbms.isG2BDatabase("AGGR"));
    assertFalse(rdbms.isG2BDatabase("GEMDB"));

    // After changeDatabase, unqualified table names resolve in AGGR, so the prefix for "g2b" is
    // "AGGR.g2b_".
    rdbms.changeDatabase("AGGR");
    assertEquals("AGGR.g2b_", rdbms.getDatabaseTablePrefix("g2b"));
    // The values fill the ? marks in order. subList(0, 1) reuses only "status" for the single mark
    // of the query.
    List params = new Vector(Arrays.asList(new Object[] { "status", new Integer(9) }));
    rdbms.execute("INSERT INTO g2b_system (property, value) VALUES (?, ?)", params);
    ResultSet rs = rdbms.getResultSet("SELECT value FROM g2b_system WHERE property = ?", params.subList(0, 1));
    assertTrue(rs.next());
    assertEquals(9, rs.getInt(1));
    rdbms.release(rs);

    // After register, the static methods of TestPackage can be called as AGGR.TestPackage.*. The
    // entries of call fill the ? marks in order.
    Routines.register(TestPackage.class);
    List call = new Vector();
    call.add("combos");
    // InParam carries the int array together with the collection type name COMBOIXARRAY, and store
    // receives it as a two-element Object[].
    call.add(new InParam(new int[] { 3, 4 }, "COMBOIXARRAY"));
    rdbms.execute("{call AGGR.TestPackage.store(?,?)}", call);
    rs = rdbms.getResultSet("SELECT value, description FROM AGGR.g2b_system WHERE property = 'combos'");
    assertTrue(rs.next());
    assertEquals(2, rs.getInt(1));
    assertEquals("[3, 4]", rs.getString(2));
    rdbms.release(rs);
    call.set(0, "list");
    // A bare List with no InParam also arrives as an array, so its three elements store value 3.
    call.set(1, Arrays.asList(new Integer[] { new Integer(5), new Integer(6), new Integer(7) }));
    rdbms.execute("{call AGGR.TestPackage.store(?,?)}", call);
    rs = rdbms.getResultSet("SELECT value FROM AGGR.g2b_system WHERE property = 'list'");
    assertTrue(rs.next());
    assertEquals("a plain list is an array too", 3, rs.getInt(1));
    rdbms.release(rs);
    rdbms.closeConnection();
  }

  @Test public void aTimeFrameOfMonthsEndsWithTheMonthOfTheData() throws Exception
  {
    Rdbms rdbms = connect();
    Calendar min = new GregorianCalendar(2026, Calendar.JANUARY, 1);
    Calendar max = new GregorianCalendar(2026, Calendar.MARCH, 31, 12, 0);
    ResultSet rs = rdbms.getResultSet("SELECT '202602' FROM DUAL");
    // normalizeDate reads the month text in column 1 at month resolution. It narrows min and max
    // in place to that month, even though the range given spans three months.
    assertTrue(RdbmsTime.normalizeDate(rs, min, max, 1, RdbmsTime.RESOL_MONTH));
    rdbms.release(rs);
    assertEquals("2026-02-28 23:59 from 2026-02-01 00:00", String.format("%tF %<tR from %tF %<tR", max, min));
    rdbms.closeConnection();
  }

  @Test public void bothShapesOfPlsqlBlockRun() throws Exception
  {
    Rdbms rdbms = connect();
    rdbms.execute("CREATE TABLE APP.parent (ix number(10) primary key)");
    rdbms.execute("CREATE TABLE APP.child (ix number(10), CONSTRAINT APP_fk FOREIGN KEY (ix) REFERENCES APP.parent (ix))");
    ExtOracle ext = new ExtOracle();
    // The wrapper runs CREATE INDEX only when the index is absent. The second identical run is
    // therefore skipped instead of failing, which leaves exactly one index.
    String createIndex = ext.ifIndexExists("APP_I_child", false) + "CREATE INDEX APP.APP_I_child ON APP.child (ix)" + ext.endIf();
    rdbms.execute(createIndex);
    rdbms.execute(createIndex);
    ResultSet rs = rdbms.getResultSet("SELECT COUNT(*) FROM all_indexes WHERE index_name = 'APP_I_CHILD'");
    rs.next();
    assertEquals("created once", 1, rs.getInt(1));
    rdbms.release(rs);

    // The first ? gets "app", which the block upper-cases to filter owners. The second gets "APP",
    // the schema used in each generated ALTER TABLE, so the foreign key APP_fk is dropped.
    List owner = new Vector(Arrays.asList(new Object[] { "app", "APP" }));
    rdbms.execute("DECLARE CURSOR c_CONSTR IS SELECT * FROM ALL_CONSTRAINTS WHERE OWNER = UPPER(?) AND CONSTRAINT_TYPE = 'R';"
      + " v_Object c_CONSTR%ROWTYPE; v_SqlString VARCHAR2(500):= ''; BEGIN OPEN c_CONSTR; LOOP FETCH c_CONSTR INTO v_Object;"
      + " EXIT WHEN c_CONSTR%NOTFOUND; v_SqlString := 'ALTER TABLE '||?||'.'||v_Object.TABLE_NAME"
      + " ||' DROP CONSTRAINT '||v_Object.CONSTRAINT_NAME; EXECUTE IMMEDIATE v_SqlString; END LOOP; CLOSE c_CONSTR; END;", owner);
    rs = rdbms.getResultSet("SELECT COUNT(*) FROM all_constraints WHERE owner = 'APP' AND constraint_type = 'R'");
    rs.next();
    assertEquals("foreign key dropped", 0, rs.getInt(1));
    rdbms.release(rs);
    rdbms.closeConnection();
  }

  @Test public void errorsOfTheDatabaseAccessReachTheCaller() throws Exception
  {
    try {
      // An unknown server name fails at getRdbms, and the message names the server.
      RdbmsFactory.getRdbms("NOSUCHSERVER");
      fail("unknown server");
    } catch (RdbmsException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("NOSUCHSERVER") >= 0);
    }
    try {
      // getRdbms succeeds here; the wrong password only fails at openConnection.
      RdbmsFactory.getRdbms(OracleStandIn.SERVER).openConnection("app", "wrong");
      fail("wrong password");
    } catch (RdbmsException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("password") >= 0);
    }
    Rdbms rdbms = connect();
    try {
      // This block is refused, and the error message must name DBMS_STATS.
      rdbms.execute("BEGIN DBMS_STATS.GATHER_SCHEMA_STATS('APP'); END;");
      fail("block refused");
    } catch (RdbmsException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("DBMS_STATS") >= 0);
    }
    rdbms.closeConnection();
  }
}
