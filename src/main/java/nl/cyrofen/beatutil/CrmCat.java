/*
 * Gives this package's fixed build and identity properties through getProperties. The static
 * initializer fills them once, and callers get the shared Properties instance itself, not a copy.
 */
package nl.cyrofen.beatutil;

import java.util.Properties;

class CrmCat
{
  private static Properties s_properties = new Properties();
  static
  {
    s_properties.put("name", "nl.cyrofen.beatutil.java");
    s_properties.put("id", "1191");
    s_properties.put("version", "0.0.11.0");
    s_properties.put("applicationname", "nl.cyrofen.gem2beat.app");
    s_properties.put("applicationid", "647");
    s_properties.put("applicationversion", "6.0");
    s_properties.put("builddate", "2007/05/24/15:19");
  }

  static Properties getProperties()
  {
    return s_properties;
  }
}
