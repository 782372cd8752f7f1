/* Stand-in for Oracle's thin JDBC driver (see OracleDriver): the connection
 * type the project casts to. */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
  /** Accepted; the stand-in's H2 database has no row prefetch to set. */
  void setDefaultRowPrefetch(int rows) throws SQLException;
}
