/* Part of the Oracle stand-in (see OracleDriver and Routines): the packaged
 * procedure AggrUtil of a consolidation database. */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AggrUtil
{
  /**
   * Gives the schema (argument) the g2b_ tables of the consolidation database
   * (the package's owner) that it lacks, and the columns of those tables
   * that it lacks; the tables it gets are empty.
   */
  public static void syncAggrdbSchema(Connection h2, Object[] args) throws SQLException
  {
    String source = h2.getSchema();
    String target = ((String) args[0]).toUpperCase();
    List columns = query(h2, "SELECT s.TABLE_NAME, s.COLUMN_NAME, s.DATA_TYPE, s.CHARACTER_MAXIMUM_LENGTH, s.NUMERIC_PRECISION,"
      + " s.NUMERIC_SCALE, (SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES t WHERE t.TABLE_SCHEMA = ? AND t.TABLE_NAME = s.TABLE_NAME)"
      + " FROM INFORMATION_SCHEMA.COLUMNS s WHERE s.TABLE_SCHEMA = ? AND s.TABLE_NAME LIKE 'G2B%' AND NOT EXISTS"
      + " (SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS c WHERE c.TABLE_SCHEMA = ? AND c.TABLE_NAME = s.TABLE_NAME"
      + " AND c.COLUMN_NAME = s.COLUMN_NAME) ORDER BY s.TABLE_NAME, s.ORDINAL_POSITION", new String[] { target, source, target });
    for (int i = 0; i < columns.size(); i++) {
      Object[] column = (Object[]) columns.get(i);
      String table = "\"" + column[0] + "\"";
      if (((Number) column[6]).intValue() == 0) {
        Routines.update(h2, "CREATE TABLE IF NOT EXISTS " + target + "." + table + " AS SELECT * FROM " + source + "." + table
          + " WHERE 1 = 0", new Object[0]);
      } else {
        String type = (String) column[2] + (column[3] != null ? "(" + column[3] + ")"
          : column[2].equals("NUMERIC") ? "(" + column[4] + ", " + column[5] + ")" : "");
        Routines.update(h2, "ALTER TABLE " + target + "." + table + " ADD COLUMN \"" + column[1] + "\" " + type, new Object[0]);
      }
    }
  }

  private static List query(Connection h2, String sql, String[] params) throws SQLException
  {
    List rows = new ArrayList();
    PreparedStatement statement = h2.prepareStatement(sql);
    try {
      for (int i = 0; i < params.length; i++) {
        statement.setString(i + 1, params[i]);
      }
      ResultSet rs = statement.executeQuery();
      while (rs.next()) {
        Object[] row = new Object[rs.getMetaData().getColumnCount()];
        for (int c = 0; c < row.length; c++) {
          row[c] = rs.getObject(c + 1);
        }
        rows.add(row);
      }
    } finally {
      statement.close();
    }
    return rows;
  }
}
