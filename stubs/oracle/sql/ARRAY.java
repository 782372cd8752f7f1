/* Stand-in for Oracle's thin JDBC driver (see oracle.jdbc.driver.OracleDriver):
 * a java.sql.Array over the values given (Object[], int[] or String[]). */
package oracle.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Map;

public class ARRAY implements Array
{
  public ARRAY(ArrayDescriptor descriptor, Connection connection, Object values) throws SQLException
  {
    d_descriptor = descriptor;
    if (values instanceof int[]) {
      int[] ints = (int[]) values;
      d_values = new Object[ints.length];
      for (int i = 0; i < ints.length; i++) {
        d_values[i] = Integer.valueOf(ints[i]);
      }
    } else {
      d_values = (Object[]) values;
    }
  }

  public String getBaseTypeName() { return d_descriptor.getName(); }
  /**
   * Always JAVA_OBJECT in this stub, whereas Oracle's driver reports the SQL type code of the
   * array's elements.
   */
  public int getBaseType() { return Types.JAVA_OBJECT; }
  public Object getArray() { return d_values; }
  public Object getArray(Map map) { return d_values; }
  public void free() {}

  /**
   * Slices and result sets throw here, whereas Oracle's driver implements them.
   */
  public Object getArray(long index, int count) throws SQLException { throw unsupported(); }
  public Object getArray(long index, int count, Map map) throws SQLException { throw unsupported(); }
  public ResultSet getResultSet() throws SQLException { throw unsupported(); }
  public ResultSet getResultSet(Map map) throws SQLException { throw unsupported(); }
  public ResultSet getResultSet(long index, int count) throws SQLException { throw unsupported(); }
  public ResultSet getResultSet(long index, int count, Map map) throws SQLException { throw unsupported(); }

  private static SQLException unsupported()
  {
    return new SQLFeatureNotSupportedException("not supported by the Oracle stand-in");
  }

  private final ArrayDescriptor d_descriptor;
  private final Object[] d_values;
}
