/*
 * Every method ignores its input. getLocalLogSink returns this same instance, so derived sinks
 * discard everything too.
 */
package nl.cyrofen.cea.logging;

import java.util.Properties;

/** A LogSink that discards everything.
 */
public class NullLogger implements LogSink
{
  public void message(String text) {}
  public void warning(String text) {}
  public void error(String text) {}
  public void printStackTrace(Throwable t) {}
  public void writeFragment(String text) {}

  public LogSink getLocalLogSink(Properties component)
  {
    return this;
  }
}
