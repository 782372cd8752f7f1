package nl.cyrofen.cea.logging;

import java.util.Properties;

/** Destination of the log messages of a component.
 */
public interface LogSink
{
  void message(String text);
  void warning(String text);
  void error(String text);
  void printStackTrace(Throwable t);

  /** Writes the text as it is, without a line end. */
  void writeFragment(String text);

  /** Returns a sink that writes to the same place, tagged with the
   *  component described by the given CrmCat properties.
   */
  LogSink getLocalLogSink(Properties component);
}
