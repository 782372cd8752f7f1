/* Stand-in for Oracle's thin JDBC driver and the Oracle server behind it.
 * No Oracle server can run here, so every jdbc:oracle:thin:@host:port:sid
 * connection is handed on to an embedded H2 database (MODE=Oracle), one
 * persistent file per host/port/sid under <ORACLE_HOME>/oradata/. Several
 * processes share a database through H2's AUTO_SERVER, bound to and reached
 * on the loopback address only; no host name is looked up. H2 checks user
 * and password; the first connection creates the database and its user.
 * StandIn carries the statements the project sends that H2 does not take. */
package oracle.jdbc.driver;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
  static final String PREFIX = "jdbc:oracle:thin:@";

  /** Column names the code uses that H2 reserves. */
  static final String H2_SETTINGS = ";MODE=Oracle;AUTO_SERVER=TRUE"
    + ";NON_KEYWORDS=VALUE,KEY,OFFSET,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND";

  static
  {
    // before H2 reads its settings: its server listens on the loopback address only
    System.setProperty("h2.bindAddress", "127.0.0.1");
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url)) {
      return null;
    }
    String[] address = url.substring(PREFIX.length()).split(":");
    if (address.length != 3) {
      throw new SQLException("invalid Oracle URL, expected " + PREFIX + "host:port:sid: " + url);
    }
    File file = new File(new File(oracleHome(), "oradata"), address[0] + "_" + address[1] + "_" + address[2]);
    Connection h2 = new org.h2.Driver().connect("jdbc:h2:file:" + file.getAbsolutePath() + H2_SETTINGS, info);
    return StandIn.open(h2, url, address[2], info.getProperty("user"));
  }

  /** ORACLE_HOME from the system property of that name, else the environment. */
  static File oracleHome() throws SQLException
  {
    String home = System.getProperty("ORACLE_HOME", System.getenv("ORACLE_HOME"));
    if (home == null) {
      throw new SQLException("ORACLE_HOME is not set");
    }
    return new File(home);
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() { return 9; }
  public int getMinorVersion() { return 2; }
  public boolean jdbcCompliant() { return false; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
