package nl.cyrofen.cea.logging;

/** Trace output, written to System.err while the system property
 *  crmtrace is true.
 */
public class CrmTrace
{
  public static void crmTrace(String text)
  {
    if (Boolean.getBoolean("crmtrace")) {
      System.err.println("TRACE: " + text);
    }
  }
}
