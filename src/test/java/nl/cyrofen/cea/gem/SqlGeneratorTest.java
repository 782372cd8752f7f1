/*
 * Runs SqlGenerator the way its main entry does and checks the SQL scripts it writes for the
 * example shop definition: table, constraint, index, view and drop scripts, then clean, grant,
 * update and insert scripts, a sybase procedure and loader control files. Most tests call run,
 * which passes the arguments to SqlGenerator.generate, adds -DIR with a fresh folder when one is
 * given, and asserts exit status 0; read then loads each written script as one string. install
 * runs once before all tests: it copies the shipped settings and example definition into place and
 * creates the GEMDB schema that the database test connects to. Tests that expect status 1 call
 * generate directly or go through SqlGeneratorRun, which starts a child JVM and keeps its output.
 */
package nl.cyrofen.cea.gem;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.cyrofen.rdbms.OracleStandIn;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SqlGenerator as main runs it, from bin/ with a copy of the shipped gensql.ini. */
public class SqlGeneratorTest
{
  /**
   * Shared by the whole class, so the schema home made in install outlives single tests; each test
   * takes its own newFolder so scripts of different runs never overwrite each other.
   */
  @ClassRule public static TemporaryFolder s_dir = new TemporaryFolder();
  /**
   * Resolved against the basedir system property so the path is absolute and still valid when the
   * generator runs in another working directory, as in the child JVM.
   */
  static final String DEFINITION = new File(System.getProperty("basedir"), "examples/shop.ini").getPath();
  /**
   * Row data for -INSERT; it is always passed together with -TYPE DEFINITION so the generator
   * knows the table layout of those rows.
   */
  static final String DATA = new File(System.getProperty("basedir"), "examples/shop-data.ini").getPath();
  /**
   * Set by install and used again to run SQL straight on the schema, as when the roles are created
   * before -GRANT.
   */
  static File s_home;

  @BeforeClass public static void install() throws Exception
  {
    // Later code expects gensql.ini in the working directory: the database test points
    // IniProperties at it, and SqlGeneratorRun and the control-file test copy it from there.
    OracleStandIn.copyShipped("bin/gensql.ini");
    // the example data names its definition relative to bin/
    OracleStandIn.copyShipped("examples/shop.ini");
    s_home = OracleStandIn.home(s_dir.newFolder("oracle"));
    // The schema GEMDB with password pw matches the -CON gemdb/pw/GEMDB connection used in
    // onTheDatabaseTheStatementsRunOnce.
    OracleStandIn.createSchema(s_home, "GEMDB", "pw");
  }

  /**
   * Splits args on single spaces, so no path inside them may hold a space. With dir null no -DIR
   * is added and null is returned, which suits the -DBO runs; otherwise the folder path comes back
   * ending in a slash so callers can append a script name.
   */
  static String run(String args, File dir) throws Exception
  {
    List list = new ArrayList(Arrays.asList(args.split(" ")));
    if (dir != null) {
      list.add("-DIR");
      list.add(dir.getPath());
    }
    // The argument string is the assertion message, so a failing status names the command line
    // that caused it.
    assertEquals(args, 0, SqlGenerator.generate((String[]) list.toArray(new String[0])));
    return dir == null ? null : dir.getPath() + "/";
  }

  static String read(String file) throws Exception
  {
    // Reads the whole file into one string with the platform default charset.
    return new String(Files.readAllBytes(new File(file).toPath()));
  }

  @Test public void createAndDropScriptsHoldOnlyTheirOwnStatements() throws Exception
  {
    // -INLINE puts the primary keys into the create table statements, so crttable.sql holds the PK
    // constraint and drpindex.sql drops it by looking it up with constraint_type 'P'.
    String dir = run("-DBS oracle -INI " + DEFINITION + " -FILE -CREATE -DROP -INLINE", s_dir.newFolder());
    String tables = read(dir + "crttable.sql");
    // &&DATABASE stays a substitution variable so one script serves any schema; the first dot ends
    // the variable name, the second separates schema and table.
    assertTrue(tables, tables.startsWith("create table &&DATABASE..gem_customer (\ncustomerix number(10) not null,\n"));
    assertTrue(tables, tables.indexOf("constraint &&DATABASE._gem_PK_pur_pix primary key (purchaseix) USING INDEX") > 0);
    assertTrue(read(dir + "crtcons.sql").indexOf("add constraint &&DATABASE._gem_FK_pur_cix foreign key (customerix)"
      + " references &&DATABASE..gem_customer(customerix") > 0);
    assertTrue(read(dir + "crtindex.sql").indexOf("create  index &&DATABASE._gem_I_purchdate on &&DATABASE..gem_purchase") > 0);
    assertTrue(read(dir + "crtview.sql").startsWith("CREATE OR REPLACE FORCE view &&DATABASE..vwcustomertotal as select"));
    // Tables are dropped child first, because gem_purchase refers to gem_customer through its
    // foreign key.
    assertEquals("drop table &&DATABASE..gem_purchase\n/\ndrop table &&DATABASE..gem_customer\n/\n", read(dir + "drptable.sql"));
    assertEquals("drop view vwcustomertotal\n/\n", read(dir + "drpview.sql"));
    String dropKeys = read(dir + "drpindex.sql");
    assertTrue("the inline primary key is dropped: " + dropKeys, dropKeys.indexOf("where constraint_name=upper('&&DATABASE._gem_PK_cus_cix')\n and constraint_type='P'") > 0);
    // split gives exactly 2 parts only when the statement occurs once with text after it, so the
    // foreign key is dropped a single time.
    assertEquals(2, read(dir + "drpcons.sql").split("drop constraint &&DATABASE._gem_FK_pur_cix").length);
  }

  @Test public void cleanScriptDropsTheForeignKeysThenEmptiesChildrenFirst() throws Exception
  {
    String clean = read(run("-DBS oracle -INI " + DEFINITION + " -FILE -CLEAN", s_dir.newFolder()) + "dbclean.sql");
    int fk = clean.indexOf("drop constraint &&DATABASE._gem_FK_pur_cix");
    int purchase = clean.indexOf("execute immediate 'truncate table &&DATABASE..gem_purchase'");
    int customer = clean.indexOf("execute immediate 'truncate table &&DATABASE..gem_customer'");
    // Positions prove the order: the foreign key goes before any truncate, and the child
    // gem_purchase is emptied before its parent gem_customer; fk > 0 also requires text before it.
    assertTrue(clean, fk > 0 && purchase > fk && customer > purchase);
    // The generated block takes its value from the first script argument &&1 and branches on
    // sliding = 0.
    assertTrue(clean, clean.indexOf(") := &&1 ;\nBEGIN\n  if (sliding = 0\n) then") > 0);
  }

  @Test public void grantUpdateAndInsertScripts() throws Exception
  {
    // -GRANT and -UPDATE in one run must still land in separate files, as the assertFalse below
    // checks.
    String dir = run("-DBS oracle -INI " + DEFINITION + " -FILE -GRANT -UPDATE", s_dir.newFolder());
    String grants = read(dir + "tblgrant.sql");
    assertTrue(grants, grants.indexOf("delete on &&DATABASE..gem_purchase to CEA_&&DATABASE._ROLE") > 0);
    // Granting the role on to CEA_DB_OWNER is the last statement of the grant script.
    assertTrue(grants, grants.endsWith("grant CEA_&&DATABASE._ROLE to CEA_DB_OWNER\n/\n"));
    assertTrue(read(dir + "vwgrant.sql").startsWith("grant select on vwcustomertotal to CEA_&&DATABASE._ROLE"));
    String update = read(dir + "updtable.sql");
    assertTrue(update, update.indexOf(":= 'alter table &&DATABASE..gem_purchase MODIFY (amount number(10))';") > 0);
    assertFalse("no update in the grant script", grants.indexOf("MODIFY") >= 0);

    // Each inserted row is guarded by a count on its key, so it is inserted only when icount is 0;
    // the database test relies on this when it inserts the same data twice.
    String insert = read(run("-DBS oracle -INI " + DATA + " -TYPE " + DEFINITION + " -FILE -INSERT", s_dir.newFolder()) + "insert.sql");
    assertTrue(insert, insert.indexOf("from &&DATABASE..gem_customer \nwhere customerix=2\n;\n if ( icount = 0) then\n"
      + "insert into &&DATABASE..gem_customer(customerix,\nname) values (2,\n'Smit'\n);\n--';") > 0);
  }

  @Test public void sybaseProceduresDeclareTheirLocals() throws Exception
  {
    // The procedure definition is a test resource, so it is found through the class path and
    // turned into a file path.
    String definition = new File(SqlGeneratorTest.class.getResource("/gem/procedure.ini").toURI()).getPath();
    String dir = run("-DBS sybase -INI " + definition + " -FILE -CREATE", s_dir.newFolder());
    // The whole script is compared, spacing included; the local @n is declared after AS before the
    // select that fills it.
    assertEquals("CREATE PROCEDURE countcustomers    AS declare  @n int,   select @n = count(\n*\n) from gem_customer select @n \ngo\n",
      read(dir + "crtproc.sql"));
    assertTrue(read(dir + "crttable.sql").startsWith("create table gem_customer (\ncustomerix int not null"));
    File twice = new File(s_dir.newFolder(), "twice.ini");
    // A copy of the definition that lists countcustomers twice must make generate return status 1.
    Files.write(twice.toPath(), read(definition).replace("objects = countcustomers", "objects = countcustomers, countcustomers").getBytes());
    assertEquals("a procedure defined twice", 1, SqlGenerator.generate(("-DBS sybase -INI " + twice + " -FILE -CREATE").split(" ")));
    // ExtSybase pairs the key columns and values by position, shopix=1 and saleix=2, joined with
    // and.
    assertEquals("the record check of a two-column key", "if not exists ( select * from gem_sale where shopix=1 and saleix=2)\n",
      new ExtSybase().ifRecordExists("gem_sale", "shopix,saleix", "1,2", false));
  }

  @Test public void controlFilesForEachTable() throws Exception
  {
    File dir = s_dir.newFolder();
    // The control files are written by a child JVM in dir; -CTL GEMDB is the schema in INTO TABLE
    // and -DATE sets the mask on the date column purchased.
    new SqlGeneratorRun(dir).call("-DBS oracle -INI " + DEFINITION + " -CTL GEMDB -DATE DD.MM.YYYY");
    assertEquals("LOAD DATA\nINFILE 'gem_purchase.dat'\nAPPEND\nINTO TABLE GEMDB.gem_purchase\n"
      + "FIELDS TERMINATED BY ',' OPTIONALLY ENCLOSED BY '\"'\nTRAILING NULLCOLS\n"
      + "( purchaseix\n, customerix\n, purchased DATE \"DD.MM.YYYY\"\n, amount\n)\n", read(dir + "/gem_purchase.ctl"));

    GemDb db = Reader.readGemDb("oracle", DEFINITION);
    db.setPrefixType("g2b");
    // gensub.ini is made a copy of gensql.ini in the working directory before this call;
    // REPLACE_EXISTING keeps a rerun from failing on the earlier copy.
    Files.copy(new File("gensql.ini").toPath(), new File("gensub.ini").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    // The overload with a GemDb read directly writes to the folder AGGR relative to the working
    // directory and keeps the g2b prefix set above.
    SqlGenerator.generate(db, "oracle", "AGGR");
    String ctl = read("AGGR/g2b_purchase.ctl");
    assertTrue("the prefix type of the database is kept: " + ctl, ctl.indexOf("INTO TABLE AGGR.g2b_purchase") > 0);
    // With no -DATE given the mask is ControlFileVisitor.d_datemask_gem.
    assertTrue(ctl, ctl.indexOf("purchased DATE \"" + ControlFileVisitor.d_datemask_gem + "\"") > 0);
  }

  /**
   * The 30-second timeout ends the test if a statement against the database hangs.
   */
  @Test(timeout = 30000) public void onTheDatabaseTheStatementsRunOnce() throws Exception
  {
    // -DBO sends the statements over the -CON connection user/password/database, so run is given
    // no folder.
    String con = " -DBO -CON gemdb/pw/GEMDB ";
    run("-DBS oracle -INI " + DEFINITION + con + "-CREATE", null);
    // IniProperties must name the installed gensql.ini before RdbmsFactory builds the oracle
    // Rdbms.
    IniProperties.setFilename("gensql.ini");
    Rdbms rdbms = RdbmsFactory.getRdbms("oracle");
    rdbms.openConnection("gemdb", "pw");
    // One list of all objects and constraints owned by GEMDB plus the purchase-date index, each as
    // type and name, sorted so it can be compared; names are upper case as the database stores
    // unquoted identifiers.
    String objects = "SELECT object_type || ' ' || object_name FROM all_objects WHERE owner = 'GEMDB'"
      + " UNION ALL SELECT constraint_type || ' ' || constraint_name FROM all_constraints WHERE owner = 'GEMDB'"
      + " UNION ALL SELECT 'I ' || index_name FROM all_indexes WHERE index_name = 'GEMDB_GEM_I_PURCHDATE' ORDER BY 1";
    List created = rows(rdbms, objects);
    // Seven entries: the index, two primary keys (P), one foreign key (R), two tables and the
    // view.
    assertEquals(Arrays.asList(new String[] { "I GEMDB_GEM_I_PURCHDATE", "P GEMDB_GEM_PK_CUS_CIX", "P GEMDB_GEM_PK_PUR_PIX",
      "R GEMDB_GEM_FK_PUR_CIX", "TABLE GEM_CUSTOMER", "TABLE GEM_PURCHASE", "VIEW VWCUSTOMERTOTAL" }), created);

    assertEquals("a second -CREATE fails on the existing tables", 1,
      SqlGenerator.generate(("-DBS oracle -INI " + DEFINITION + con + "-CREATE").split(" ")));
    // The failed second -CREATE left every object as it was.
    assertEquals(created, rows(rdbms, objects));

    run("-DBS oracle -INI " + DATA + " -TYPE " + DEFINITION + con + "-INSERT", null);
    // The second insert run must add no duplicate rows, which the guarded inserts ensure.
    run("-DBS oracle -INI " + DATA + " -TYPE " + DEFINITION + con + "-INSERT", null);
    assertEquals(Arrays.asList(new String[] { "1 Jansen", "2 Smit" }),
      rows(rdbms, "SELECT customerix || ' ' || name FROM GEMDB.gem_customer ORDER BY 1"));

    // The roles that the grant script names must exist before -GRANT runs.
    OracleStandIn.execute(s_home, "CREATE ROLE IF NOT EXISTS CEA_GEMDB_ROLE; CREATE ROLE IF NOT EXISTS CEA_DB_OWNER");
    run("-DBS oracle -INI " + DEFINITION + con + "-GRANT", null);

    run("-DBS oracle -INI " + DEFINITION + con + "-DROP", null);
    // -DROP removes every object, constraint and the index listed above.
    assertEquals(new ArrayList(), rows(rdbms, objects));

    String remark = new File(SqlGeneratorTest.class.getResource("/gem/remark.ini").toURI()).getPath();
    // remark.ini defines a table without a key and a view; with -INLINE only the table and view
    // appear.
    run("-DBS oracle -INI " + remark + con + "-CREATE -INLINE", null);
    assertEquals("a table without a key, its key inline", Arrays.asList(new String[] { "TABLE GEM_REMARK", "VIEW VWREMARK" }),
      rows(rdbms, objects));
    run("-DBS oracle -INI " + new File(new File(remark).getParent(), "remark-data.ini") + " -TYPE " + remark + con + "-INSERT", null);
    assertEquals(Arrays.asList(new String[] { "one one,two,three,four" }), rows(rdbms, "SELECT rtext FROM GEMDB.vwremark"));
    // The remark objects are dropped again so the schema is left empty.
    run("-DBS oracle -INI " + remark + con + "-DROP", null);
    rdbms.closeConnection();
  }

  static List rows(Rdbms rdbms, String query) throws Exception
  {
    return OracleStandIn.rows(rdbms, query);
  }

  /** SqlGenerator in a child JVM in its own working directory with a copy of gensql.ini. */
  static class SqlGeneratorRun
  {
    /**
     * Copies gensql.ini from the current working directory into dir, replacing an earlier copy, so
     * the child JVM finds its settings in its own working directory.
     */
    SqlGeneratorRun(File dir) throws Exception
    {
      d_dir = dir;
      Files.copy(new File("gensql.ini").toPath(), new File(dir, "gensql.ini").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Starts SqlGenerator's main in a child JVM in d_dir, stores everything it printed in d_output
     * and returns its exit status.
     */
    int call(String args) throws Exception
    {
      StringBuffer output = new StringBuffer();
      // "".split(" ") would give one empty argument, so an empty string is mapped to no arguments.
      int status = OracleStandIn.start(d_dir, output, SqlGenerator.class, args.length() > 0 ? args.split(" ") : new String[0]);
      d_output = output.toString();
      return status;
    }

    final File d_dir;
    /**
     * Replaced on each call, so it holds only the last run's output.
     */
    String d_output;
  }

  @Test public void wrongArgumentsGiveTheUsageAndExit1() throws Exception
  {
    SqlGeneratorRun run = new SqlGeneratorRun(s_dir.newFolder());
    // Each case exits 1 and prints its reason: a missing -DBS, an unknown flag together with the
    // list of valid ones, and -DBO without -CON.
    assertEquals(1, run.call("-INI " + DEFINITION + " -FILE -CREATE"));
    assertTrue(run.d_output, run.d_output.indexOf("You must ALWAYS specify '-DBS' and '-INI'") >= 0);
    assertEquals(1, run.call("-DBS oracle -INI " + DEFINITION + " -FILE -CREATE -NOSUCHFLAG"));
    assertTrue(run.d_output, run.d_output.indexOf("INVALID ARGUMENT : -NOSUCHFLAG") >= 0
      && run.d_output.indexOf("Valid arguments are:") >= 0);
    assertEquals(1, run.call("-DBS oracle -INI " + DEFINITION + " -DBO -CREATE"));
    assertTrue(run.d_output, run.d_output.indexOf("You must specify '-CON' when using -DBO") >= 0);
  }
}
