package nl.cyrofen.rdbms;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.NullLogger;
import nl.cyrofen.util.IniProperties;

//######################################################################

/** A Factory for providing handles for Rdbms.
 *  To add support for a new database type, implement the Rdbms interface.
 */
public class RdbmsFactory
{	/** Context used for reading the server type and server name properties.
	 */
	private static final String STR_CLASS = "nl.cyrofen.rdbms.RdbmsFactory";

//----------------------------------------------------------------------
/** List of all database servertypes available.
 */
protected static IniProperties s_ipServerTypes = null;

//----------------------------------------------------------------------
/** Return from comma separated list the first element in that list.
 *  Consider ',' as delimiter
 *  @param strList string containing comma separated list of names
 *  @return first string in the list of names
 */
protected static final String getFirst(String strList)
{	String strName = null;

	// A null list yields null, so callers then get no class name.
	if( strList != null )
	{	int iIndex = strList.indexOf(',');
		// Without a comma the whole trimmed string is the first name, e.g. "a.B , c.D" gives "a.B"
		// and "a.B" alone also gives "a.B".
		strName = (iIndex >= 0) ? strList.substring(0, iIndex).trim() : strList.trim();
	}	
	return strName;
}

//----------------------------------------------------------------------
/** Return from comma separated list the second element in that list.
 *  Consider ',' as delimiter
 *  @param strList string containing comma separated list of names
 *  @return second string in the list of names
 */
protected static final String getSecond(String strList)
{	String strName = null;

	if( strList != null )
	{	int iIndex = strList.indexOf(',');
		// Without a comma there is no second name and null is returned; init then registers no
		// JDBC driver for that type.
		if( iIndex >= 0 )
			strName = strList.substring(iIndex+1, strList.length()).trim();
	}	
	return strName;
}

//----------------------------------------------------------------------
/** method for reading the list of all possible rdbms and registering
 *  the JDBC drivers named in it.
 */
protected static final void init(String strContext) throws RdbmsException
{	if( s_ipServerTypes == null )
	{	try
		{	s_ipServerTypes = new IniProperties("servertypes", strContext);
		
			// Each entry maps a server type to "rdbmsClass, jdbcDriverClass": init uses the second
			// name, getRdbms the first.
			Enumeration enums = s_ipServerTypes.keys();
			while( enums.hasMoreElements() )
			{	String strType = (String) enums.nextElement();
				String strDriver = s_ipServerTypes.getProperty(strType);
				if( strDriver != null )
				{	strDriver = strDriver.trim();
					String strClass = getSecond(strDriver);

					// A missing driver class only makes this type log "not loaded"; instantiation,
					// access and SQL errors abort init as a whole.
					Driver drvr = null;
					try
					{	if( strClass != null )
							drvr = (Driver) Class.forName(strClass).newInstance();
						if( drvr != null )
							DriverManager.registerDriver(drvr);
					}
					catch(ClassNotFoundException e)
					{	drvr = null;
					}
				
					s_log.warning(" type: " + strType
						+ " driver: " + strClass
						+ " " + (drvr==null ? "not " : ("v"
							+ drvr.getMajorVersion() + "."
							+ drvr.getMinorVersion() + " "))
						+ "loaded");
				}
			}
		}
		catch(InstantiationException e)
		{	s_ipServerTypes = null;
			// The list was reset to null so the next call reads it again; drivers registered
			// before the failure stay registered with DriverManager.
			throw new RdbmsException("Driver could not be Instantiated: "
				+ e);
		}
		catch(IllegalAccessException e)
		{	s_ipServerTypes = null;
			throw new RdbmsException("Class '" + strContext
				+ "' or its nullary constructor "
				+ "is not accessible:\n" + e);
		}
		catch(SQLException e)
		{	s_ipServerTypes = null;
			throw new RdbmsException("SQL exception occurred: " + e);
		}
		
		if( s_ipServerTypes == null )
			throw new RdbmsException("unable to read list of server types");
		
		// An empty list is discarded too, so the next call retries instead of every lookup failing
		// on a cached empty list.
		if( s_ipServerTypes.size() == 0 )
		{	s_ipServerTypes = null;
			throw new RdbmsException("empty list of server types");
		}
	}
}

//----------------------------------------------------------------------
/** Create Rdbms interface for the specified server.
 *  @param strServerName name of server to create Rdbms for
 *  @exception RdbmsException when server parameters are incorrect or not found
 *  @return interface for communication with the desired server
 */
public static Rdbms getRdbms(String strServerName) throws RdbmsException
{	
	/* When a rdbms is forced, it is always returned
	 */

	if( s_forcedRdbms != null )
	{	return s_forcedRdbms; }

	/* Check given name
	 */
	
	if( strServerName == null )
		throw new RdbmsException("no name of desired server given: "
			+ strServerName); 
	else
		init(STR_CLASS);

	/* Find specification of desired servers type and types driver
	 */
	Rdbms rdbms = null;

	// Hashtable keys come in no defined order, so when a server name is listed under more than one
	// type, which type is used is not fixed.
	Enumeration enumServerTypes = s_ipServerTypes.keys();
	// The search stops at the first type whose server list holds the name.
	while( enumServerTypes.hasMoreElements() && rdbms==null )
	{	String strServerType = (String) enumServerTypes.nextElement();
		String strServerTypeDriver = s_ipServerTypes.getProperty(strServerType);

		// get list of names that belong to this server type
		IniProperties ipServerNames = getServerNames(strServerType);

		// In order to support lower case and upper case names of servers
		IniProperties.setIgnoreCase(true);

		// locate server in names that belong to type of server
		String strName = ipServerNames.getProperty(strServerName);

		/* When the name was located then create the driver and the
		 * connection information to that server.
		 */
		if( strName != null && strServerTypeDriver!=null )
		{
			// Retrieve driver class and connection information
			strServerTypeDriver = strServerTypeDriver.trim();
			// The value of the server entry is the connect info handed to setConnectInfo, such as
			// "dbhost.example, 5320" for Sybase.
			strName = strName.trim();
			String strClass = RdbmsFactory.getFirst(strServerTypeDriver);

			// found one
			try
			{	/* instantiate driver */

				// The Rdbms class needs an accessible no-argument constructor; a fresh instance is
				// created on every call.
				rdbms = (Rdbms) java.lang.Class.forName(strClass).newInstance();

				/* In this point of the process the Rdbms is available
				 * except that the connection (jdbc) is not established.
				 */
				rdbms.setLogSink(s_log);
				// Invalid connect info makes setConnectInfo throw RdbmsException, which is passed
				// on unchanged.
				rdbms.setConnectInfo(strServerName,
					strServerType,
					strName);
			}
			catch(RdbmsException e)
			{	throw e;
			}			
			catch (InstantiationException e)
			{	throw new RdbmsException("Unable to instanciate Driver " + strClass
					+ " for " + strServerName
					+ "(" + strServerType + ") : " + e);
			}

			catch(IllegalAccessException e)
			{	throw new RdbmsException("Class '" + strClass
					+ "' or its nullary constructor "
					+ "is not accessible:\n" + e);
			}

			catch (ClassNotFoundException e)
			{	throw new RdbmsException("No class '" + strClass
					+ "' found for " + strServerName
					+ "(" + strServerType + ") : " + e);
			}
		}
	}

	// No type lists the name; building the message reads every server list again.
	if( rdbms == null )
		throw new RdbmsException("no specification of server "
			+ strServerName
			+ " in " + getServerNames());

	return rdbms;
}

//----------------------------------------------------------------------
/** Read the names of the servers that belong to the given server type.
 */

protected static final IniProperties getServerNames(String strServerType) 
{	return new IniProperties("server." + strServerType, STR_CLASS);
}

//----------------------------------------------------------------------
/** Return Set of names by which Rdbms handles can be retrieved.
 *  @return a Set of all server names
 */
public static final Set getServerNames() throws RdbmsException
{	Properties ipNames = null;
	
	try
	{	init(STR_CLASS);

		// create list of names of all servers
		ipNames = new Properties();

		// get list of servertypes
		Enumeration enumServerTypes = s_ipServerTypes.keys();
		while(enumServerTypes.hasMoreElements())
		{
			// get type of server name
			String strServerType = (String) enumServerTypes.nextElement();

			// Retrieve the properties for the server type
			Properties ipServerNames = getServerNames(strServerType);

			// Concatenate servertype and servername	
			Enumeration enumNames = ipServerNames.keys();
			while(enumNames.hasMoreElements())
			{	String strName = (String) enumNames.nextElement();
				String strNameType = strServerType + ipServerNames.getProperty(strName);
				// A name defined for several types is only warned about; the type read last
				// overwrites the earlier entry.
				if( ipNames.containsKey(strName) )
					s_log.warning(" server " + strName
						+ " already defined ( " + strName + " / "
						+ ipNames.getProperty(strName) + " )");
				ipNames.put(strName, strNameType);
			}
		}
	}
	catch(RdbmsException e)
	{	throw e;
	}

	// names of all servers as a Set
	return ipNames.keySet();	
}

//----------------------------------------------------------------------
/** Log sink to write messages to.
 */
protected static LogSink s_log = new NullLogger();

/** Set the log sink to which the log messages produced by the Rdbms
 *  instances shall be written.
 *  @param l LogSink to write messages to
 */
public static void setLogSink(LogSink l)
{	if( l != null )
		s_log = l.getLocalLogSink(CrmCat.getProperties());
}

//----------------------------------------------------------------------
/** Rdbms returned by getRdbms regardless of the requested server name.
 */

static Rdbms s_forcedRdbms = null;

/**
 * While set, getRdbms returns this same instance for every name, even null; passing null restores
 * the normal lookup.
 */
public static void forceRdbms(Rdbms r)
{	s_forcedRdbms = r; }

// **********************************************************************
}

//**********************************************************************
