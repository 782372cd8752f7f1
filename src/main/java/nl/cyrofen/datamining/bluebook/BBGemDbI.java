package nl.cyrofen.datamining.bluebook;

/**
 * The various statuses and priorities a gemdatabase can have.
 */
public final class BBGemDbI
{
  /**
   * True for the plain ERROR code and for every extended error code from 40 to 60 inclusive.
   */
  public static boolean isErrorStatus(int status) {
    if (ERROR == status) {
      return true;
    }
    if (status >= ERROR_EXT_MIN && status <= ERROR_EXT_MAX) {
      return true;
    }
    return false;
  }

  /**
   * Unknown, the default status.
   */
  public static final int UNKNOWN      = 0;
  /**
   * Unloaded, this status denotes that the database has not yet been loaded.
   */
  public static final int NOTFOUND     = 1;
  /**
   * Error, this status denotes an error has occured in the loading process.
   */
  public static final int ERROR        = 2;
  /**
   * Cleared.
   */
  public static final int CLEAR        = 3;
  /**
   * Loaded, this denotes that the logs are ready for mining.
   */
  public static final int LOADED       = 4;

  /**
   * LOADING and CLEARING must stay 5 and 6: GemDbStatusString indexes its status table by these
   * values.
   */
  public static final int LOADING      = 5;
  public static final int CLEARING     = 6;

  /**
   * Each code in this inclusive range has its own message row in GemDbStatusString.STRARR_ERROR.
   */
  public static final int ERROR_EXT_MIN = 40;
  public static final int ERROR_EXT_MAX = 60;

  protected static final int K = 1000;
  /**
   * Statuses at or above BUSY_BASE are grouped by thousands, so 1234 reads as BUSY_BASE.
   */
  public static final int BUSY_BASE     = 1 * K;
  public static final int DELETED_BASE = 2 * K;
  public static final int UNLOADED_BASE = 3 * K;

  /**
   * The public priority.<br>
   * Indicates the database is one of the public database.
   */
  public static final int PUBLIC = 0;
  /**
   * The automatic priority.<br>
   * Indicates the database is an automatic database.
   */
  public static final int AUTO   = 1;
  /**
   * The realtime priority.<br>
   * Indicates the database is marked as real-time.
   */
  public static final int REALTIME = 2;
  /**
   * The aggregation priority.
   */
  public static final int AGGREGATION = 3;
  /**
   * The consolidation priority.
   */

  public static final int CONSOLIDATION = 4;

  /**
   * Zero-index for the filename field in the data fields tuple.
   */
  public static final int F_NAME = 0;
  /**
   * Zero-index for the gemdatabase field in the data field.
   */
  public static final int F_GEMDB = 1;
  /**
   * Zero-index for the status field in the data field.
   */
  public static final int F_STATUS = 2;
  /**
   * Zero-index for the priority field in the data field.
   */
  public static final int F_TYPE = 3;
}
