/* Part of the Oracle stand-in (see OracleDriver and Routines): the packaged
 * procedure InsertAggregation of an aggregation or consolidation database. */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;

public class InsertAggregation
{
  /**
   * Copies the GEM data of the chunks not processed yet from the source into
   * the target database: chunks, chunk members, events and attention; the
   * chunks are recorded as processed. Arguments: source, target, copy
   * threshold (at most that many events are copied; below 0 no limit),
   * summary threshold, gem prefix, g2b prefix, UTC difference in minutes
   * (added to the event times), load id (absent from the consolidation's
   * seven-argument call, whose UTC difference is 0).
   */
  public static void main_procedure(Connection h2, Object[] args) throws SQLException
  {
    String source = (String) args[0];
    String target = (String) args[1];
    int copyThreshold = Routines.toInt(args[2]);
    String gem = (String) args[4];
    String g2b = (String) args[5];
    int utcDiff = Routines.toInt(args[6]);
    int loadId = args.length > 7 ? Routines.toInt(args[7]) : 0;

    String newChunks = " FROM " + source + "." + gem + "chunk chk WHERE NOT EXISTS (SELECT 1 FROM "
      + target + "." + g2b + "processedchunks prc WHERE prc.chunkname = chk.chunkname)";
    String newEvents = " FROM " + source + "." + gem + "event evt WHERE evt.eventix IN (SELECT chm.eventix FROM "
      + source + "." + gem + "chunkmember chm, " + source + "." + gem + "chunk chk WHERE chm.chunkix = chk.chunkix AND NOT EXISTS"
      + " (SELECT 1 FROM " + target + "." + g2b + "processedchunks prc WHERE prc.chunkname = chk.chunkname))";
    int events = Routines.count(h2, "SELECT COUNT(*)" + newEvents);
    Routines.trace(h2, target, loadId, "InsertAggregation: " + events + " new events in " + source
      + " (copy threshold " + copyThreshold + ", summary threshold " + args[3] + ")");
    if (copyThreshold < 0 || events <= copyThreshold) {
      Routines.update(h2, "INSERT INTO " + target + "." + gem + "event SELECT evt.eventix,"
        + " DATEADD(MINUTE, " + utcDiff + ", evt.eventtimestamp), evt.eventcount, evt.platformix, evt.eventtypeix,"
        + " evt.sourceix, evt.originix, evt.targetix, evt.periodix, evt.objectix, evt.failure, evt.notpolicy, evt.severity"
        + newEvents, new Object[0]);
      Routines.update(h2, "INSERT INTO " + target + "." + gem + "attention SELECT att.eventix FROM "
        + source + "." + gem + "attention att WHERE att.eventix IN (SELECT evt.eventix" + newEvents + ")", new Object[0]);
      Routines.update(h2, "INSERT INTO " + target + "." + gem + "chunkmember SELECT chm.chunkix, chm.eventix FROM "
        + source + "." + gem + "chunkmember chm WHERE chm.chunkix IN (SELECT chk.chunkix" + newChunks + ")", new Object[0]);
      Routines.update(h2, "INSERT INTO " + target + "." + gem + "chunk SELECT chk.chunkix, chk.chunkname" + newChunks, new Object[0]);
      Routines.trace(h2, target, loadId, "InsertAggregation: " + events + " events copied to " + target);
    }
    int chunks = Routines.update(h2, "INSERT INTO " + target + "." + g2b + "processedchunks SELECT chk.chunkname" + newChunks, new Object[0]);
    Routines.trace(h2, target, loadId, "InsertAggregation: " + chunks + " chunks processed");
  }
}
