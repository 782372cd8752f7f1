package nl.cyrofen.gem2beat;

import java.util.Properties;

/** Identification for the CRM.
 */
    
class CrmCat {

    /**
     * Built once when the class loads. getProperties returns this same instance, so a change made
     * by any caller is seen by all later callers.
     */
    static private Properties s_properties;

    static {

	s_properties = new Properties();
                
	s_properties.put("name", "nl.cyrofen.gem2beat.java");                     // BC Component Name
	s_properties.put("id", "645");                                          // BC Component ID
	s_properties.put("version", "0.0.234.1");                               // BC Component Revision
                
	s_properties.put("applicationname", "nl.cyrofen.gem2beat.app");          // Application Name
	s_properties.put("applicationid", "647");                               // Application ID
	s_properties.put("applicationversion", "6.0");                          // Application Revision
                
	s_properties.put("builddate", "2007/05/24/15:18");                      // CEA Default, do not change!
    };

    static Properties getProperties() {
	return s_properties;
    }

};
