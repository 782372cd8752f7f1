package nl.cyrofen.beatutil;

/** Debug switch and time unit conversions shared by the BEAT programs.
 */
public class Util
{
  private static boolean s_debug = false;

  public static boolean debugging()
  {
    return s_debug;
  }

  public static void setDebug(boolean debug)
  {
    s_debug = debug;
  }

  /** Prints the text only while debugging is on. */
  public static void debug(String text)
  {
    if (s_debug) {
      System.out.println("DEBUG: " + text);
    }
  }

  public static int millisToSecs(int millis)    { return millis / 1000; }
  public static int secsToMillis(int secs)      { return secs * 1000; }
  public static int minuteToMillis(int minutes) { return minutes * 60 * 1000; }
  public static int hourToMillis(int hours)     { return hours * 60 * 60 * 1000; }
  public static long hourToMillis(long hours)   { return hours * 60 * 60 * 1000L; }
}
