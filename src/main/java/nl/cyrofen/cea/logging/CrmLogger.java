package nl.cyrofen.cea.logging;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/** A LogSink whose lines carry a time stamp, the level and the component
 *  named by its CrmCat properties (name and version).
 */
public class CrmLogger extends SimpleLogger
{
  public CrmLogger(OutputStream out, Properties component)
  {
    super(out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true));
    d_component = component.getProperty("name") + " " + component.getProperty("version");
  }

  protected String format(String level, String text)
  {
    return new SimpleDateFormat(DATE_MASK).format(new Date()) + " " + level
      + " [" + d_component + "] " + text;
  }

  final String d_component;

  static final String DATE_MASK = "yyyy-MM-dd HH:mm:ss";
}
