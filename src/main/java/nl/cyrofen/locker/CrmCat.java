package nl.cyrofen.locker;

import java.util.Properties;

/**
 * STATIC class to hold property for the Locker subsystem<br>
 */
class CrmCat {
	
	private static Properties s_properties;

	static {
		// Filled once, when the class loads.
		s_properties = new Properties();
		
		s_properties.put("name", "nl.cyrofen.locker.java"); // name of artefact
		s_properties.put("id", "1192"); // id of artefact
		s_properties.put("version", "0.0.9.0"); // version of artefact
		s_properties.put("applicationname", "nl.cyrofen.gem2beat.app"); // name of application
		s_properties.put("applicationid", "647"); // id of application
		s_properties.put("applicationversion", "6.0"); // version gem2beat.app
		s_properties.put("builddate", "2007/05/24/15:19"); // build date of artefact
		
	}
	
	/**
	 * Returns the shared instance itself, so any change a caller makes is seen by every other
	 * caller.
	 */
	static Properties getProperties() {
		return s_properties;
	}
	
}
