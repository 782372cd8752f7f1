/* Part of the Oracle stand-in (see OracleDriver): the packaged procedures of
 * the Oracle databases, as Java routines. A call <schema>.<Package>.<procedure>
 * or <Package>.<procedure> reaches the public static method <procedure>
 * (Connection, Object[] arguments) of the class registered for <Package>,
 * with the owner <schema> as the current schema; names are matched ignoring
 * case, as Oracle does. */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class Routines
{
  private static final Map s_packages = new HashMap();

  static
  {
    register(BeatStoreFacts.class);
    register(InsertAggregation.class);
    register(DeleteAggregation.class);
    register(ScopingPackage.class);
    register(AggrUtil.class);
  }

  /** Makes the public static methods of the class the procedures of the package of its name. */
  public static void register(Class routines)
  {
    s_packages.put(routines.getSimpleName().toUpperCase(), routines);
  }

  static void call(Connection h2, String name, Object[] arguments) throws SQLException
  {
    String[] parts = name.split("\\.");
    Class routines = parts.length < 2 ? null : (Class) s_packages.get(parts[parts.length - 2].toUpperCase());
    Method[] methods = routines == null ? new Method[0] : routines.getMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equalsIgnoreCase(parts[parts.length - 1])) {
        // as in Oracle, a package runs in the schema of its owner
        String schema = h2.getSchema();
        try {
          if (parts.length > 2) {
            h2.setSchema(parts[0].toUpperCase());
          }
          methods[i].invoke(null, new Object[] { h2, arguments });
          return;
        } catch (InvocationTargetException e) {
          if (e.getCause() instanceof SQLException) {
            throw (SQLException) e.getCause();
          }
          throw new SQLException("procedure " + name + " failed: " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
          throw new SQLException("procedure " + name + " is not accessible: " + e);
        } finally {
          h2.setSchema(schema);
        }
      }
    }
    throw new SQLException("ORA-06550: procedure " + name + " must be declared");
  }

  /** Writes a line to the AggrTracing table of the database for the load. */
  static void trace(Connection h2, String database, int loadId, String message) throws SQLException
  {
    update(h2, "INSERT INTO " + database + ".AggrTracing (loadId, timestamp, seq, message)"
      + " SELECT ?, CURRENT_TIMESTAMP, NVL(MAX(seq), 0) + 1, ? FROM " + database + ".AggrTracing WHERE loadId = ?",
      new Object[] { Integer.valueOf(loadId), message, Integer.valueOf(loadId) });
  }

  /** Executes the statement with the parameters; returns the number of rows it changed. */
  static int update(Connection h2, String sql, Object[] params) throws SQLException
  {
    PreparedStatement statement = h2.prepareStatement(sql);
    try {
      for (int i = 0; i < params.length; i++) {
        statement.setObject(i + 1, params[i]);
      }
      return statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  /** @return the number that the query gives */
  static int count(Connection h2, String query) throws SQLException
  {
    Statement statement = h2.createStatement();
    try {
      ResultSet rs = statement.executeQuery(query);
      rs.next();
      return rs.getInt(1);
    } finally {
      statement.close();
    }
  }

  static int toInt(Object value)
  {
    return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
  }
}
