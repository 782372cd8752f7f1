/* Part of the Oracle stand-in (see OracleDriver and Routines): the packaged
 * procedure BeatStoreFacts of an aggregation or consolidation database. */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class BeatStoreFacts
{
  /**
   * Adds the counts of a fact to its row of that hour, day, week, month and
   * year (inserted where there is none); the severity keeps the highest.
   * Arguments: database, the hours, days, weeks, months and years tables,
   * hits, polexhits, atthits, failhits, severity, year, month, week,
   * day (yyyy-MM-dd), hour (yyyy-MM-dd HH:mm:ss), the combo columns and the
   * combo indexes.
   */
  public static void insert_update_facts(Connection h2, Object[] args) throws SQLException
  {
    Object year = args[11];
    Object day = Timestamp.valueOf(args[14] + " 00:00:00");
    Object hour = Timestamp.valueOf((String) args[15]);
    store(h2, (String) args[1], new String[] { "timestamp" }, new Object[] { hour }, args);
    store(h2, (String) args[2], new String[] { "day" }, new Object[] { day }, args);
    store(h2, (String) args[3], new String[] { "year", "week" }, new Object[] { year, args[13] }, args);
    store(h2, (String) args[4], new String[] { "year", "month" }, new Object[] { year, args[12] }, args);
    store(h2, (String) args[5], new String[] { "year" }, new Object[] { year }, args);
  }

  private static void store(Connection h2, String table, String[] periods, Object[] values, Object[] args)
    throws SQLException
  {
    Object[] columns = (Object[]) args[16];
    Object[] combos = (Object[]) args[17];
    String where = "";
    String names = "";
    Object[] key = new Object[periods.length + columns.length];
    for (int i = 0; i < key.length; i++) {
      String column = i < periods.length ? periods[i] : (String) columns[i - periods.length];
      key[i] = i < periods.length ? values[i] : combos[i - periods.length];
      where += (i == 0 ? " WHERE " : " AND ") + column + " = ?";
      names += column + ", ";
    }
    Object[] counts = { args[6], args[7], args[8], args[9], args[10] };
    Object[] params = new Object[counts.length + key.length];
    System.arraycopy(counts, 0, params, 0, counts.length);
    System.arraycopy(key, 0, params, counts.length, key.length);
    int updated = Routines.update(h2, "UPDATE " + table + " SET hits = hits + ?, polexhits = polexhits + ?,"
      + " atthits = atthits + ?, failhits = failhits + ?, severity = GREATEST(severity, ?)" + where, params);
    if (updated == 0) {
      System.arraycopy(key, 0, params, 0, key.length);
      System.arraycopy(counts, 0, params, key.length, counts.length);
      String marks = "";
      for (int i = 0; i < params.length; i++) {
        marks += (i == 0 ? "?" : ", ?");
      }
      Routines.update(h2, "INSERT INTO " + table + " (" + names + "hits, polexhits, atthits, failhits, severity)"
        + " VALUES (" + marks + ")", params);
    }
  }
}
