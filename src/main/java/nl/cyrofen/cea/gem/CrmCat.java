/*
 * Holds the build identification of this package as fixed constants. It loads them once, when the
 * class is initialised, into a single Properties object. getProperties hands out that one shared
 * instance, so a change made by any caller is seen by every later caller.
 */
package nl.cyrofen.cea.gem;

import java.util.Properties;

class CrmCat {
    private static final String STR_VERSION = "0";
    private static final String STR_RELEASE = "0";
    private static final String STR_BETA = "118";
    private static final String STR_BUILD = "0";
    private static final String STR_APL_NAME = "nl.cyrofen.cea.gem.java";
    private static final String STR_APL_ID = "737";

    private static final String STR_APP_NAME = "nl.cyrofen.gem2beat.app";
    private static final String STR_APP_ID = "647";

    private static final String STR_VERSION_DATE = "2007/05/24/15:18";

    private static final String STR_APP_VERSION = "6" + "." + "0";

    private static Properties s_properties = new Properties();
    static {
        s_properties.put("name", STR_APL_NAME);
        s_properties.put("id", STR_APL_ID);
        // Joins the version, release, beta and build numbers with dots into one string.
        s_properties.put("version", STR_VERSION + "." + STR_RELEASE + "."
                + STR_BETA + "." + STR_BUILD);
        s_properties.put("applicationname", STR_APP_NAME);
        s_properties.put("applicationid", STR_APP_ID);
        s_properties.put("applicationversion", STR_APP_VERSION);
        s_properties.put("builddate", STR_VERSION_DATE);
    }

    static Properties getProperties() {
        return s_properties;
    }
}
