package nl.cyrofen.rdbms;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.cyrofen.util.IniProperties;

/** Test helper: an Oracle home for the stand-in in a folder of the test's
 *  own, its schemas made as the README tells an administrator, and the
 *  [servertypes] / [server.oracle] ini the programs read. */
public class OracleStandIn
{
  /**
   * The server name the programs look up in [server.oracle]; its value is host, port and ORCL.
   */
  public static final String SERVER = "ORCLSRV";
  /**
   * Maps server type oracle to the ExtOracle extension and the Oracle driver class.
   */
  public static final String SERVERTYPES = "[servertypes]\n"
    + "oracle = nl.cyrofen.cea.gem.ExtOracle, oracle.jdbc.driver.OracleDriver\n"
    + "[server.oracle]\n" + SERVER + " = localhost,1521,ORCL\n";

  /** Sets ORACLE_HOME to home and returns it. */
  public static File home(File home)
  {
    // oradata must exist for the database files that url() points to.
    new File(home, "oradata").mkdirs();
    // A system property, not the environment; start() hands it to child JVMs as ORACLE_HOME.
    System.setProperty("ORACLE_HOME", home.getAbsolutePath());
    return home;
  }

  /** The administrator's step: a user with the schema of the same name. */
  public static void createSchema(File home, String user, String password) throws SQLException
  {
    // IF NOT EXISTS lets a test call this for a schema that is already there.
    execute(home, "CREATE USER IF NOT EXISTS " + user + " PASSWORD '" + password + "' ADMIN;"
      + " CREATE SCHEMA IF NOT EXISTS " + user + " AUTHORIZATION " + user);
  }

  /** Runs the statements as the administrator, with H2's Shell as the README does. */
  public static void execute(File home, String sql) throws SQLException
  {
    // Runs as system/manager, not as the schema's user.
    org.h2.tools.Shell.main(new String[] { "-url", url(home), "-user", "system", "-password", "manager", "-sql", sql });
  }

  public static String url(File home)
  {
    // MODE=Oracle accepts Oracle syntax; AUTO_SERVER lets a child JVM open the same file while
    // this JVM has it open.
    return "jdbc:h2:file:" + new File(home, "oradata/localhost_1521_ORCL").getAbsolutePath()
      + ";MODE=Oracle;AUTO_SERVER=TRUE";
  }

  /** Copies a settings file that ships with the code (path from the
   *  installation's top) into the tests' installation around the working
   *  directory bin/, and returns the copy. */
  public static File copyShipped(String path) throws IOException
  {
    // '..' is the installation top when the working directory is bin/.
    File copy = new File("..", path);
    copy.getParentFile().mkdirs();
    // REPLACE_EXISTING, so a test's edits to an earlier copy are undone.
    Files.copy(new File(System.getProperty("basedir"), path).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return copy;
  }

  /** The README's installation: the schemas of the definitions, each
   *  definition (db/NAME.ini) installed with SqlGenerator -DBO -CREATE. */
  public static void install(File home, String[][] schemaDefinitions) throws Exception
  {
    copyShipped("bin/gensql.ini");
    for (int i = 0; i < schemaDefinitions.length; i++) {
      String schema = schemaDefinitions[i][0];
      createSchema(home, schema, "pw");

      // Index 0 is the schema; the rest are definition names under db/.
      for (int d = 1; d < schemaDefinitions[i].length; d++) {
        String definition = new File(System.getProperty("basedir"), "db/" + schemaDefinitions[i][d] + ".ini").getPath();
        // Created as the schema's own user, user/pw/SCHEMA, with the password createSchema set.
        if (nl.cyrofen.cea.gem.SqlGenerator.generate(new String[] { "-DBS", "oracle", "-INI", definition, "-DBO",
            "-CON", schema.toLowerCase() + "/pw/" + schema, "-CREATE" }) != 0) {
          throw new IllegalStateException("unable to install " + definition + " in " + schema);
        }
      }
    }
  }

  /** @return the first column of every row of the query */
  public static List rows(Rdbms rdbms, String query) throws Exception
  {
    List rows = new ArrayList();
    ResultSet rs = rdbms.getResultSet(query);
    while (rs.next()) {
      rows.add(rs.getString(1));
    }
    rdbms.release(rs);
    return rows;
  }

  /** Runs the program in a child JVM as its users start it (from dir, null: from here), with
   *  ProcLib, the stand-ins on the PATH and this ORACLE_HOME; returns its exit code, its output in output. */
  public static int start(File dir, StringBuffer output, Class program, String[] args) throws Exception
  {
    // Same classpath and library path as this JVM, so ProcLib loads in the child too.
    List command = new ArrayList(Arrays.asList(new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
      program.getName() }));
    command.addAll(Arrays.asList(args));
    // stderr is merged into output; a null dir keeps this process's working directory.
    ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
    builder.environment().put("ORACLE_HOME", System.getProperty("ORACLE_HOME"));
    // stubs/bin comes first, so its commands are found before the system's.
    builder.environment().put("PATH", new File(System.getProperty("basedir"), "stubs/bin") + ":" + System.getenv("PATH"));
    Process p = builder.start();
    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
    // Read to the end before waitFor, so a full output pipe cannot block the child.
    for (String line; (line = out.readLine()) != null;) {
      output.append(line).append('\n');
    }
    return p.waitFor();
  }

  /** Writes the ini and makes it the one IniProperties reads. */
  public static File ini(File file, String text) throws IOException
  {
    FileWriter writer = new FileWriter(file);
    writer.write(text);
    writer.close();
    // Later IniProperties reads go to this file.
    IniProperties.setFilename(file.getPath());
    return file;
  }
}
