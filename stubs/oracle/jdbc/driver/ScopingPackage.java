/* Part of the Oracle stand-in (see OracleDriver and Routines): the packaged
 * procedure ScopingPackage of the database that is the current schema. */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;

public class ScopingPackage
{
  /** Oracle gathers the optimizer statistics; H2 needs none. */
  public static void calcTableStatistics(Connection h2, Object[] args)
  {
  }

  /**
   * Fills gem_metatablecounts with the count and sum of the events, the
   * policy exceptions, the events that need attention and the failures.
   * Arguments: first event index, 1 to add the events from it on, 0 to count
   * all events anew.
   */
  public static void fillMetaTableCounts(Connection h2, Object[] args) throws SQLException
  {
    String from = start(h2, args, "gem_metatablecounts");
    String[][] types = { { "event", "" }, { "excp", " AND evt.notpolicy = 1" },
      { "att", " AND evt.eventix IN (SELECT eventix FROM gem_attention)" }, { "fail", " AND evt.failure = 1" } };
    for (int i = 0; i < types.length; i++) {
      Routines.update(h2, "MERGE INTO gem_metatablecounts m USING (SELECT '" + types[i][0] + "' t, COUNT(1) c,"
        + " NVL(SUM(evt.eventcount), 0) s FROM gem_event evt WHERE evt.eventix >= " + from + types[i][1] + ") x ON (m.type = x.t)"
        + " WHEN MATCHED THEN UPDATE SET typecount = typecount + x.c, typesum = typesum + x.s"
        + " WHEN NOT MATCHED THEN INSERT VALUES (x.t, x.c, x.s)", new Object[0]);
    }
  }

  /**
   * Fills gem_metachunk with the number of events and their count per chunk.
   * Arguments as fillMetaTableCounts.
   */
  public static void fillMetaChunk(Connection h2, Object[] args) throws SQLException
  {
    String from = start(h2, args, "gem_metachunk");
    String counted = "SELECT chk.chunkname n, COUNT(1) c, SUM(evt.eventcount) s FROM gem_chunk chk, gem_chunkmember chm, gem_event evt"
      + " WHERE chk.chunkix = chm.chunkix AND chm.eventix = evt.eventix AND evt.eventix >= " + from + " GROUP BY chk.chunkname";
    Routines.update(h2, "MERGE INTO gem_metachunk m USING (" + counted + ") x ON (m.chunkname = x.n)"
      + " WHEN MATCHED THEN UPDATE SET events = events + x.c, hits = hits + x.s"
      + " WHEN NOT MATCHED THEN INSERT VALUES (x.n, x.c, x.s)", new Object[0]);
  }

  /** @return the first event index to count; the table is emptied when all are counted anew */
  private static String start(Connection h2, Object[] args, String table) throws SQLException
  {
    if (Routines.toInt(args[1]) == 1) {
      return String.valueOf(Routines.toInt(args[0]));
    }
    Routines.update(h2, "DELETE FROM " + table, new Object[0]);
    return "0";
  }
}
