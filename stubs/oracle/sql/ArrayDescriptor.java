/* Stand-in for Oracle's thin JDBC driver (see oracle.jdbc.driver.OracleDriver):
 * the descriptor of a named array type; it keeps the type name. */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor
{
  public static ArrayDescriptor createDescriptor(String name, Connection connection) throws SQLException
  {
    return new ArrayDescriptor(name);
  }

  ArrayDescriptor(String name)
  {
    d_name = name;
  }

  public String getName()
  {
    return d_name;
  }

  private final String d_name;
}
