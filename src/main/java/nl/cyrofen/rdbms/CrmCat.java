/*
 * Holds this package's catalogue properties, built once at class load, and returns that same
 * Properties instance to every getProperties caller.
 */
package nl.cyrofen.rdbms;

import java.util.Properties;

class CrmCat {
  private static Properties s_properties;

  static {
    s_properties = new Properties();
    s_properties.put("name","nl.cyrofen.rdbms.java");
    s_properties.put("id","673");
    s_properties.put("version","0.0.165.1");
    // The application keys match those in the procinfo catalogue.
    s_properties.put("applicationname","nl.cyrofen.gem2beat.app");
    s_properties.put("applicationid","647");
    s_properties.put("applicationversion","6.0");
    s_properties.put("builddate","2007/05/24/15:18");
  }

  static Properties getProperties() {
    return s_properties ;
  }
}
