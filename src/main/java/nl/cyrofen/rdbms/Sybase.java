package nl.cyrofen.rdbms;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Rdbms for Sybase over the jdbc:sybase:Tds driver; the connect info is a server address and port.
 */
public class Sybase extends AbstractRdbms implements Rdbms
{
//----------------------------------------------------------------------

private final static String JDBC_PREFIX = "jdbc:sybase:Tds:";

/**
 * isnull(x, y) is the Sybase counterpart of nvl.
 */
private final static String SQL_ISNULL = "isnull";
/**
 * convert(datetime, ...) is used by toDate to turn a date string into a datetime.
 */
private final static String SQL_TODATE = "convert";
/**
 * Sybase concatenates strings with +.
 */
private final static String SQL_CONCAT = "+";

/**
 * Script statements are separated by a line holding go rather than by a semicolon.
 */
private final static String SQL_TERMINATOR = "go";

// Address and port of the server
protected String d_strServerAddress = null;
protected String d_strServerPort = null;

//----------------------------------------------------------------------
/** Throw an exception when no connection is established.
 */
protected void checkConnection() throws RdbmsException
{
	// d_connection is set by the superclass when connecting; until then every database call fails
	// here.
	if(d_connection == null)
		throw new RdbmsException("Connection not established yet");
}

//----------------------------------------------------------------------
/** Parse strSpec by tokenizing it and extract according to these:
 *  <PRE>
 *      SPEC     = { <IP> , <PORT> }
 *      IP       = <IP-address>
 *      PORT     = number(?)
 *
 *      examples
 *      dbhost.example, 5320
 *      </PRE>
 */
public void setConnectInfo(String strServerName, String strServerType,
	String strServerInfo)
	throws RdbmsException
{
	// Set these new arguments in super class (sort of constructor)
	super.setNameType(strServerName, strServerType);

	// Extract server address and port number
	StringTokenizer stok = new StringTokenizer(strServerInfo, ",:");
	// Both ',' and ':' separate tokens, so "dbhost.example, 5320" and "dbhost.example:5320" give
	// the same address and port; tokens after the port are ignored.
	if(stok.hasMoreTokens())
		d_strServerAddress = stok.nextToken().trim();
		
	if(stok.hasMoreTokens())
		d_strServerPort = stok.nextToken().trim();
	
	// sets the error message
	String strError = null;

	// check whether IP was set or not
	if(isNullOrEmpty(d_strServerAddress))
		strError = addMessage(strError, "no server address");

	// Both checks run before throwing, so one message can report a missing address and port
	// together.
	if(isNullOrEmpty(d_strServerPort))
		strError = addMessage(strError, "no server port");

	if(strError != null)
		throw new RdbmsException(strError);
}

//----------------------------------------------------------------------
/** Compose connectionstring full description like:
 *  <PRE>
 *  	jdbc:sybase:Tds:dbhost.example:5320
 *      </PRE>
 */
protected String getConnectionString()
{	StringBuffer sbBuff = new StringBuffer(JDBC_PREFIX); 

	// Relies on setConnectInfo having filled address and port, e.g.
	// jdbc:sybase:Tds:dbhost.example:5320.
	sbBuff.append(d_strServerAddress)
		.append(":")
		.append(d_strServerPort);
	return sbBuff.toString();
}

//----------------------------------------------------------------------
/** Change the current database of the connection.
 */
public void changeDatabase(Connection cConn,
	String strDatabase) throws RdbmsException
{
	// Null or empty names are rejected before the connection is touched.
	if(isNullOrEmpty(strDatabase))
		throw new RdbmsException("incorrect database : "  + strDatabase);

	// setCatalog switches the current database of this connection only.
	try
	{	cConn.setCatalog(strDatabase); }
	catch(SQLException ex)
	{	throw new RdbmsException(exceptionText("unable to establish connection: ", ex));
	}
}

//----------------------------------------------------------------------
/** Return the terminator of statements in scripts.
 */
public String getTerminator()
{	return SQL_TERMINATOR; }

//----------------------------------------------------------------------
/** Replacement for oracles nvl.
 */
public final String isNull()
{	return SQL_ISNULL; }

//----------------------------------------------------------------------
/** Return Calendar into SQL to_date(...).
 *  Returning YYYY/MM/dd HH:mm:ss'
 * @param cal calendar to generate date for
 * @return sybase sql date expression (style 111)
 */
public final String toDate(Calendar cal)
{
	int iYear = cal.get(Calendar.YEAR);
	int iMonth = cal.get(Calendar.MONTH) + 1;	// January is 0
	int iDay = cal.get(Calendar.DAY_OF_MONTH);
	int iHour = cal.get(Calendar.HOUR_OF_DAY);
	int iMinute = cal.get(Calendar.MINUTE);
	int iSecond = cal.get(Calendar.SECOND);

	StringBuffer sbDate = new StringBuffer();

	// Fields are written without zero padding and milliseconds are dropped, e.g. 2007-03-05
	// 09:07:03 gives convert(datetime,'2007/3/5 9:7:3',111).
	sbDate.append(iYear).append("/")
		.append(iMonth).append("/")
		.append(iDay)
		.append(" ")
		.append(iHour).append(":")
		.append(iMinute).append(":")
		.append(iSecond);

	// style 111 is yyyy/mm/dd
	return (new StringBuffer().append(SQL_TODATE).append("(datetime,'")
			.append(sbDate).append("',111)")).toString();
}

//----------------------------------------------------------------------
/** Return the names of all databases (catalogs) on the server.
 */
public List getAllDatabases() throws RdbmsException
{
	// Fails before the metadata is requested when there is no connection.
	checkConnection();

	try
	{	DatabaseMetaData dmdMeta = d_connection.getMetaData();
	
		ResultSet rs = dmdMeta.getCatalogs();
		// The catalog ResultSet is closed in finally even when reading a row fails; the list is
		// complete before it is returned.
		try
		{	List vecDatabase = new Vector();
			while(rs.next())
				vecDatabase.add(rs.getString(1));

			return vecDatabase;
		}
		finally
		{	rs.close(); }
	}
	catch(SQLException e)
	{	throw new RdbmsException("Error getting all databases: " + e.toString()); }
}

//----------------------------------------------------------------------
/** Check if a given tablename exists for this
 * @param dmdMeta database overview
 * @param strTableName name of table to check
 * @return true if present
 */
protected final boolean isTable(DatabaseMetaData dmdMeta,
	String strDatabase, String strTableName) throws SQLException
{	ResultSet rs = dmdMeta.getTables(strDatabase, null,
		strTableName, null);
	// Only whether a matching row exists matters; rs is closed either way.
	try
	{	return rs.next(); }
	finally
	{	rs.close(); }
}

//----------------------------------------------------------------------
/** Retrieve resultset for given query and params using CallableStatement.
 *  When params is null or its length is 0 then just pass query to
 *  server and return it.
 *  When the query contains '?' a prepared statement is used, otherwise
 *  the query is called as a function with an integer return value.
 *  Note that sybases querystatements do no need a terminating semicolon.
 */
public ResultSet getResultSet(String strQuery, List listParams)
	throws RdbmsException
{
	// Checked before any branch, so even the parameterless path needs a connection.
	checkConnection();

	ResultSet rs = null;

	try
	{	
		// A null and an empty parameter list both run the query as it is.
		if(listParams == null)
			rs = getResultSet(strQuery);
		else if(listParams.size() == 0)
			rs = getResultSet(strQuery);
		else
		{	// When the query has unbound parameters (?'s) this typically
			// involves a prepared statement.
			if(strQuery.indexOf("?") >= 0)
				rs = handlePreparedStatement(strQuery, listParams);
			else
			{	// Create a statement that is capable to handle the
				// query that needs resolution of parameters
				String strCall = "{ ? = call "
					+ buildQuery(strQuery, listParams)
					+ "}";
			
				// register the return value
				CallableStatement stmtCall = d_connection.prepareCall(strCall);
				// In the JDBC escape { ? = call ... } parameter 1 is the procedure's integer
				// return status and must be registered before executing.
				stmtCall.registerOutParameter(1, Types.INTEGER);
			
				// The CallableStatement is left open because closing a statement also closes its
				// ResultSet; the caller owns rs.
				rs = stmtCall.executeQuery();
			}
		}

	}
	catch(SQLException e)
	{	throw new RdbmsException("Error executing SQL-query :\n" + strQuery + "\n" + e.toString()); }
			
	// On the plain paths rs is whatever getResultSet(String) returns.
	return rs;
}

//----------------------------------------------------------------------
public Array handleArrayParam(InParam ip)
{	// TODO handle array for jdbc:sybase:Tds
	return null; 
}

//----------------------------------------------------------------------
/** Easy way to get  dateparts[dd,mm,yy...] from a date
 */
public String sqlDateTo(String strDateTo, String strFormat)
{	return "datepart(" + strFormat + "," + strDateTo + ")"; }

//----------------------------------------------------------------------
/** Create SQL fragment to convert a date to a day-number.
 *  Sybase: datepart(dd,#) where ':dd' is the day of the month (1-31)
 *  @param strDateTo date to convert (can be datefield in query, or date string)
 */
public String sqlDateToDay(String strDateTo)
{	return sqlDateTo(strDateTo, "dd"); }

//----------------------------------------------------------------------
/** Create SQL fragment to convert a date to a week-day-number.
 *  Sybase: datepart(dw,#) where ':dw' is the day of the week 1(sunday)..7(saturday)
 *  @param strDateTo date to convert (can be datefield in query, or date string)
 */
public String sqlDateToWeekDay(String strDateTo)
{	return sqlDateTo(strDateTo, "dw"); }	

//----------------------------------------------------------------------
/** Create SQL fragment to convert a date to a week-number.
 *  Sybase: datepart(wk,#) where ':wk' is the week of year (1-54)
 *  @param strDateTo date to convert (can be datefield in query, or date string)
 */
public String sqlDateToWeek(String strDateTo)
{	return sqlDateTo(strDateTo, "wk"); }	

//----------------------------------------------------------------------
/** Create SQL fragment to convert a date to a month-number.
 *  Sybase: datepart(mm,#) where ':mm' is the month of the year
 *  @param strDateTo date to convert (can be datefield in query, or date string)
 */
public String sqlDateToMonth(String strDateTo)
{	return sqlDateTo(strDateTo, "mm"); }

//----------------------------------------------------------------------
/** Create SQL fragment to convert a date to a year-number.
 *  Sybase: datepart(yy,#) where ':yy' is the year
 *  @param strDateTo date to convert (can be datefield in query, or date string)
 */
public String sqlDateToYear(String strDateTo)
{	return sqlDateTo(strDateTo, "yy"); }

//----------------------------------------------------------------------
/** Create SQL fragment to convert a date to a hour-number.
 *  Sybase: datepart(hh,#) where ':hh' is the hour of the day
 *  @param strDateTo date to convert (can be datefield in query, or date string)
 */
public String sqlDateToHour(String strDateTo)
{	return sqlDateTo(strDateTo, "hh"); }

//----------------------------------------------------------------------
/** Create SQL fragment for computing the difference between two dates.
 *  Sybase: datediff(dd,#,#)
 *  @param strDateMin value to subtract from strDateMax
 *  @param strDateMax value from which strDateMin is subtracted
 *  @return the number of days between two given dates
 */
public String sqlDateDifferenceDays(String strDateMin, String strDateMax)
{	return "datediff(dd," + strDateMin + "," + strDateMax + ")"; }

//----------------------------------------------------------------------
/** Convert expression to character datatype.
 * @param strExpression the 'object' to convert
 */
public String toChar(String strExpression)
{	return "convert(varchar," + strExpression + ")"; }

//----------------------------------------------------------------------
/** Return query/string/sql concatenation.
 * @return the String literal needed to concatenate two objects
 */
public String getConcatenate()
{	return SQL_CONCAT; }

//----------------------------------------------------------------------
/** TODO implement 
 */
public String toDateHourMin(String strArg)
{	return null; }

//----------------------------------------------------------------------
/** Create the Sybase flavour of WildString.
 */
WildString createWildString()
{	return new WildString.Sybase(); }

//----------------------------------------------------------------------
/** TODO implement 
 */
public String sqlDateToChar(String strArg)
{	return null; }

//----------------------------------------------------------------------
/** TODO implement 
 */
public String sqlDateToHourMin(String strArg)
{	return null; }

//----------------------------------------------------------------------
/** TODO implement 
 */
public String sqlDateToWeekDayName(String strArg)
{	return null; }

//----------------------------------------------------------------------
/** TODO implement 
 */
public String sqlDateToWeekDayNameHourMin(String strArg)
{	return null; }

//----------------------------------------------------------------------
/** TODO implement 
 */
public String sqlMonthsBeforeSysdate(String strDate)
{		return null; }

//----------------------------------------------------------------------
/** TODO implement 
 */
public String sqlSysdate()
{	return null; }

//----------------------------------------------------------------------
/** TODO implement 
 */
public String getDays(int iDays)
{	return null; }

//----------------------------------------------------------------------
/** TODO implement 
 */
public void changeLanguage(String language, Rdbms rdbms)
{}

//----------------------------------------------------------------------
/** TODO implement
 */
public String sqlMonthsBetween(String strDate1, String strDate2)
{	return null; }

//----------------------------------------------------------------------
/** TODO implement 
 */
public String sqlTruncDate(String strExpression, String strFormat)
{	return null; }

//----------------------------------------------------------------------
/** TODO implement
 */
public String decode1970(String expr)
{	return null; }

//----------------------------------------------------------------------
/** TODO implement
 */
public String getJoin()
{	return null; }

//----------------------------------------------------------------------
}
