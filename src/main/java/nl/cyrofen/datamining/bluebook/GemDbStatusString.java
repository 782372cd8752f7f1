/*
 * Maps a numeric gem database status code to readable text. Codes are tried in order: the extended
 * error range 40 to 60 from a message table, then the basic codes 0 to 6 from a name table, then
 * codes of 1000 and above by their thousand bucket, and anything left falls back to "unknown".
 */
package nl.cyrofen.datamining.bluebook;

public final class GemDbStatusString
{
  public static String getStatusString(int status) {
    String s = null;
    
    if (status >= BBGemDbI.ERROR_EXT_MIN && status <= BBGemDbI.ERROR_EXT_MAX) {
      // The row is the offset from the range start, e.g. status 45 gives row 5; column 1 holds the
      // message and column 0 repeats the code.
      s = STRARR_ERROR[status - BBGemDbI.ERROR_EXT_MIN][1];
    }
    // The two ranges do not overlap, so this check never overwrites an error message; negative
    // codes skip both tables.
    if (status >= BBGemDbI.UNKNOWN && status < STRARR_STATUS.length) {
      s = STRARR_STATUS[status];
    }
    if (null == s) {
      s = getHighStatus(status);
    }
    if (null == s) {
      s = STR_UNKNOWN;
    }
    return s;
  }
  
  private static String getHighStatus(int status) {
    String s = null;
    if (status >= BBGemDbI.BUSY_BASE) {
      // Rounds down to the thousand, e.g. 2345 becomes 2000 and matches DELETED_BASE; codes of
      // 4000 and above match no case and give null.
      status = BBGemDbI.K * (status / BBGemDbI.K);
    }
    switch (status) {
      case BBGemDbI.BUSY_BASE:
        s = "reporting";
        break;
      case BBGemDbI.DELETED_BASE:
        s = "removing";
        break;
      case BBGemDbI.UNLOADED_BASE:
        s = "unloading";
        break;
    }
    return s;
  }
  
  public static final String STR_UNKNOWN = "unknown";
  /**
   * Indexed directly by status code, so the order must follow the constants 0 to 6 in BBGemDbI.
   */
  static final String[] STRARR_STATUS = {
    STR_UNKNOWN,
    "not loaded",
    "error",
    "cleared",
    "loaded",
    "loading",
    "clearing"
  };
  
  /**
   * Rows must stay in code order and cover every value from ERROR_EXT_MIN to ERROR_EXT_MAX, or
   * lookups go out of range or pick the wrong message.
   */
  static final String[][] STRARR_ERROR = {
    { "40", "Error loading while starting server" },
    { "41", "Error starting mapper" },
    { "42", "Other error while clearing" },
    { "43", "The mainmapper was called with an invalid argument list" },
    { "44", "The mainmapper could not open the mapper.cfg file" },
    { "45", "Invalid chunk logs specified for the mainmapper" },
    { "46", "The mainmapper could not open the log file" },
    { "47", "The mainmapper could not find a submapper" },
    { "48", "The mainmapper could not create a file with chunk logs for the submapper" },
    { "49", "The submapper could not find the message file" },
    { "50", "The submapper reported an error" },
    { "51", "The bcp process returned an error" },
    { "52", "Error during postprocessing" },
    { "53", "Error during policy processing" },
    { "54", "Error during aggregation" },
    { "55", "Error during merging of policy and grouping" },
    { "56", "The mapping process resulted in no mapped events" },
    { "57", "The database was too small" },
    { "58", "No log data was selected for loading" },
    { "59", "Other error while loading" },
    { "60", "Insufficient disk space during loading" },
    };
}
