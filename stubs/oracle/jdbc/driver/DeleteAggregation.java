/* Part of the Oracle stand-in (see OracleDriver and Routines): the packaged
 * procedure DeleteAggregation of an aggregation or consolidation database. */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;

public class DeleteAggregation
{
  /**
   * Deletes the facts per hour and per day and the copied events older than
   * that many days. Arguments: database, days (a number or its text), gem
   * prefix, g2b prefix, load id (absent from the consolidation's call).
   */
  public static void main_procedure(Connection h2, Object[] args) throws SQLException
  {
    String database = (String) args[0];
    int days = Routines.toInt(args[1]);
    String gem = (String) args[2];
    String g2b = (String) args[3];
    int loadId = args.length > 4 ? Routines.toInt(args[4]) : 0;
    String before = "DATEADD(DAY, -" + days + ", CURRENT_TIMESTAMP)";

    int facts = Routines.update(h2, "DELETE FROM " + database + "." + g2b + "hours WHERE timestamp < " + before, new Object[0])
      + Routines.update(h2, "DELETE FROM " + database + "." + g2b + "days WHERE day < " + before, new Object[0]);
    String old = " IN (SELECT eventix FROM " + database + "." + gem + "event WHERE eventtimestamp < " + before + ")";
    Routines.update(h2, "DELETE FROM " + database + "." + gem + "attention WHERE eventix" + old, new Object[0]);
    Routines.update(h2, "DELETE FROM " + database + "." + gem + "chunkmember WHERE eventix" + old, new Object[0]);
    int events = Routines.update(h2, "DELETE FROM " + database + "." + gem + "event WHERE eventtimestamp < " + before, new Object[0]);
    Routines.trace(h2, database, loadId, "DeleteAggregation: " + facts + " facts and " + events
      + " events older than " + days + " days deleted");
  }
}
