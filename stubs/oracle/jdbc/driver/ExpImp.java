/* Stand-in for Oracle's exp and imp tools (started by stubs/bin/exp and
 * stubs/bin/imp): they copy tables from one schema to another through a dump
 * file. The database is found as the real tools find it: the alias of
 * userid=user/password@alias in $ORACLE_HOME/network/admin/tnsnames.ora gives
 * HOST, PORT and SERVICE_NAME (or SID), and the connection goes through the
 * Oracle stand-in. The dump file holds H2's SCRIPT of the tables (definitions
 * and rows); imp runs it with RUNSCRIPT into the target schema. As the real
 * tools, they report on stderr (ORA-01017 for a wrong password) and exit with
 * 0 on success. */
package oracle.jdbc.driver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpImp
{
  /** @param args exp|imp, then the tool's arguments key=value */
  public static void main(String[] args)
  {
    Map options = new HashMap();
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      options.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
    }
    String tool = args[0];
    try {
      Connection connection = connect((String) options.get("userid"));
      System.err.println("Connected to: Oracle stand-in (H2)");
      try {
        if (tool.equals("exp")) {
          export(connection, (String) options.get("tables"), (String) options.get("file"));
        } else {
          importDump(connection, (String) options.get("file"), (String) options.get("fromuser"), (String) options.get("touser"));
        }
      } finally {
        connection.close();
      }
      System.err.println((tool.equals("exp") ? "Export" : "Import") + " terminated successfully without warnings.");
      System.exit(0);
    } catch (SQLException e) {
      if (e.getErrorCode() == org.h2.api.ErrorCode.WRONG_USER_OR_PASSWORD) {
        System.err.println("ORA-01017: invalid username/password; logon denied");
      } else {
        System.err.println(tool.toUpperCase() + "-00008: ORACLE error encountered: " + e.getMessage());
      }
    } catch (IOException e) {
      System.err.println(tool.toUpperCase() + "-00002: error in writing to or reading from the dump file: " + e.getMessage());
    }
    System.err.println((tool.equals("exp") ? "Export" : "Import") + " terminated unsuccessfully");
    System.exit(1);
  }

  /** Connects user/password@alias through tnsnames.ora. */
  static Connection connect(String userid) throws SQLException, IOException
  {
    Matcher login = Pattern.compile("([^/]+)/([^@]*)@(.+)").matcher(userid);
    if (!login.matches()) {
      throw new SQLException("ORA-12162: userid must be user/password@alias: " + userid);
    }
    File tnsnames = new File(OracleDriver.oracleHome(), "network/admin/tnsnames.ora");
    String text = new String(Files.readAllBytes(tnsnames.toPath()));
    Matcher entry = Pattern.compile("(?im)^\\s*" + Pattern.quote(login.group(3)) + "\\s*=(.*?)(?=^\\S|\\z)", Pattern.DOTALL).matcher(text);
    if (!entry.find()) {
      throw new SQLException("ORA-12154: TNS:could not resolve the connect identifier specified: " + login.group(3));
    }
    String url = OracleDriver.PREFIX + value(entry.group(1), "HOST") + ":" + value(entry.group(1), "PORT") + ":"
      + value(entry.group(1), "(?:SERVICE_NAME|SID)");
    Properties info = new Properties();
    info.put("user", login.group(1));
    info.put("password", login.group(2));
    return new OracleDriver().connect(url, info);
  }

  private static String value(String description, String key) throws SQLException
  {
    Matcher m = Pattern.compile("(?i)\\(\\s*" + key + "\\s*=\\s*([^)\\s]+)\\s*\\)").matcher(description);
    if (!m.find()) {
      throw new SQLException("ORA-12154: no " + key + " in the connect descriptor");
    }
    return m.group(1);
  }

  /** Writes the definitions and rows of the tables matching (schema.pattern,...) to the dump. */
  static void export(Connection connection, String tables, String file) throws SQLException, IOException
  {
    String[] patterns = tables.replaceAll("[()]", "").split(",");
    StringBuffer list = new StringBuffer();
    Statement statement = connection.createStatement();
    for (int i = 0; i < patterns.length; i++) {
      String[] name = patterns[i].trim().toUpperCase().split("\\.");
      ResultSet rs = statement.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'"
        + " AND TABLE_SCHEMA = '" + name[0] + "' AND TABLE_NAME LIKE '" + name[1] + "'");
      while (rs.next()) {
        list.append(list.length() == 0 ? "" : ", ").append('"').append(name[0]).append("\".\"").append(rs.getString(1)).append('"');
        System.err.println(". . exporting table " + rs.getString(1));
      }
    }
    PrintWriter dump = new PrintWriter(new FileWriter(file));
    if (list.length() > 0) {
      ResultSet rs = statement.executeQuery("SCRIPT NOPASSWORDS NOSETTINGS TABLE " + list);
      while (rs.next()) {
        // the tables only: the users, schemas and grants stay as they are on the target
        if (!rs.getString(1).matches("(?s)(CREATE USER|CREATE SCHEMA|CREATE ROLE|GRANT|ALTER USER|--).*")) {
          dump.println(rs.getString(1));
        }
      }
    }
    dump.close();
    statement.close();
  }

  /** Runs the dump's table definitions and rows in touser instead of fromuser. */
  static void importDump(Connection connection, String file, String fromUser, String toUser) throws SQLException, IOException
  {
    File script = File.createTempFile("imp", ".sql");
    String dump = new String(Files.readAllBytes(new File(file).toPath()));
    Files.write(script.toPath(), dump.replace("\"" + fromUser.toUpperCase() + "\".", "\"" + toUser.toUpperCase() + "\".").getBytes());
    Statement statement = connection.createStatement();
    try {
      statement.execute("RUNSCRIPT FROM '" + script.getAbsolutePath().replace("'", "''") + "'");
    } finally {
      statement.close();
      script.delete();
    }
  }
}
