/*
 * Each level method goes through write, which formats the line, prints it and flushes it under
 * this instance's lock. Subclasses change the line layout by overriding format, as CrmLogger does.
 * getLocalLogSink wraps the same stream in a CrmLogger.
 */
package nl.cyrofen.cea.logging;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/** A LogSink that writes each message as a line "LEVEL: text" to a stream.
 */
public class SimpleLogger implements LogSink
{
  public SimpleLogger(PrintStream out)
  {
    d_out = out;
  }

  public void message(String text) { write("MESSAGE", text); }
  public void warning(String text) { write("WARNING", text); }
  public void error(String text)   { write("ERROR", text); }

  /**
   * The whole trace is logged as one ERROR entry, trimmed of its trailing line end.
   */
  public void printStackTrace(Throwable t)
  {
    StringWriter trace = new StringWriter();
    t.printStackTrace(new PrintWriter(trace));
    write("ERROR", trace.toString().trim());
  }

  public synchronized void writeFragment(String text)
  {
    d_out.print(text);
    d_out.flush();
  }

  public LogSink getLocalLogSink(Properties component)
  {
    return new CrmLogger(d_out, component);
  }

  protected String format(String level, String text)
  {
    return level + ": " + text;
  }

  protected synchronized void write(String level, String text)
  {
    d_out.println(format(level, text));
    d_out.flush();
  }

  protected final PrintStream d_out;
}
