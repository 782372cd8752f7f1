/*
 * Fills a static Properties once, in a static initializer, with fixed name, id and version
 * entries; getProperties returns that shared instance itself, so changes by one caller reach every
 * other.
 */
package nl.cyrofen.util.inifile;

import java.util.Properties;

/*package private*/ 
class CrmCat
{
private static Properties s_properties = new Properties();

static
{
s_properties.put("name","nl.cyrofen.util.inifile.java");
s_properties.put("id","538");

s_properties.put("version","0.0.53.0");

s_properties.put("applicationname","nl.cyrofen.gem2beat.app");
s_properties.put("applicationid","647");
s_properties.put("applicationversion","6.0");
s_properties.put("builddate","2007/05/24/15:18");
}

static Properties getProperties()
{
	return s_properties;
}

}
