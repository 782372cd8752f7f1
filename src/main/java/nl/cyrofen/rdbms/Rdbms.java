package nl.cyrofen.rdbms;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nl.cyrofen.cea.logging.LogSink;

/**
 * The interface Rdbms contains the operations that can be perfomed
 * on the database.
 */
public interface Rdbms {
	/**
	 * The DBTYPE values are single bits, so they can be OR-ed without clashing. For example, EPR |
	 * G2B is 5, and NONE (0) means no bit is set.
	 */
	int DBTYPE_NONE = 0; 
	int DBTYPE_EPR = 1; 
	int DBTYPE_GEM = 2; 
	int DBTYPE_G2B = 4; 
	int DBTYPE_BEAT = 8; 
	int DBTYPE_EADMIN = 16;
	
	/**
	 * The STR_ values below are the type keys used by setConnectInfo and by the prefix tables,
	 * such as Oracle.STR_ORACLE_PREFIXES.
	 */
	String STR_EPR = "epr";
	String STR_GEM = "gem";
    String STR_EVC = "evc";
	String STR_G2B = "g2b";
	String STR_EADMIN = "ead";
	String STR_SECURE = "sec";
	/**
	 * Like all interface fields, this array is public static final, but its elements can still be
	 * reassigned by any code.
	 */
	String PREFIXES[]  = { STR_GEM, STR_EPR, STR_G2B, STR_EVC, STR_EADMIN, STR_SECURE };
  /**
   * Matches the only key Oracle.changeLanguage maps.
   */
  String STR_LAN_AMERICAN = "american";

  /**
	 * Get the present connection.
	 *
	 * @return  the connection.
	 */
	Connection getConnection();
  /**
   * @return  the type of the database-server: 'Oracle'  
   */
	String getServerType();
	/**
	 * Returns the terminator of the present RDBMS-object: 
	 * all implementations of the interface Rdbms must define a selection 
	 * of terminators. For example the Oracle-implementation will return 
	 * Oracle.SQL_TERMINATOR.
	 * 
	 * @return  the terminator.
	 */
	String getTerminator();
	/**
	 * For RDBMS-implementation-oracle: 
	 * returns the function which corresponds with the database-function ISNULL
	 * which can be used in sql-statements.
	 * 
	 * @return String containing the isNull-function.
	 */
	String isNull();

	/**
	* Returns nicely formatted date to the currently connected RDBMS.
	*
	* @param c	calendar time to be converted into SQL format
	* @return  SQL (<em>to_date('1970-01-01','DD MM YYYY')</em>)
	*/
	String toDate(Calendar c);

	/**
	* Returns nicely formatted date to the currently connected RDBMS.
	*
	* @param d	time to be converted into SQL format
	* @return  SQL (<em>to_date()</em>)
	*/
	String toDate(Date d);

	/**
	* Returns nicely formatted date to the currently connected RDBMS.
	*
	* @param timestamp	timestamp to be converted into SQL format
	* @return  SQL (<em>to_date()</em>)
	*/
	String toDate(Timestamp timestamp);

/*=======================================================*
 *                      Connection methods               *
 *=======================================================*/
 
	/**
	 * Opens the connection to the current database.
	 *
	 * @param stUser user to connect to the RDBMS.
	 * @param stPwd password to connect to the RDBMS with.
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	void		 openConnection(String stUser, String stPwd) throws RdbmsException;
	/**
	 * Closes the RDBMS-connection.
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	void		 closeConnection() throws RdbmsException;
	/**
	 * Returns all the databases known to the RDBMS as a list of Strings.
	 *
	 * @return List of databasenames.
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	List	getAllDatabases() throws RdbmsException;
	/**
	* Tests whether a database is a GEM database.
	*
	* @param strDatabase for what database the check is performed.
	* @return Return true if it is a gem database.
	* @exception nl.cyrofen.rdbms.RdbmsException is thrown
	*/
	boolean isGemDatabase(String strDatabase) throws RdbmsException;
	/**
	* Tests whether a database is a G2b database.
	*
	* @param strDatabase for what database the check is performed.
	* @return Return true if it is a G2b database.
	* @exception nl.cyrofen.rdbms.RdbmsException is thrown
	*/
	boolean isG2BDatabase(String strDatabase) throws RdbmsException;
	/**
	* Determine the type of the database.
	*
	* @param strDatabase for what database the check is performed.
	* @return Return the type of the database, see DBTYPE_X constants in Rdbms.
	* @exception nl.cyrofen.rdbms.RdbmsException is thrown
	*/
	int		getDatabaseType(String strDatabase) throws RdbmsException;
	/**
	 * Function which handles an InParam object, and returns it as an
	 * java.sql.Array object.
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#getResultSet(String, List)
	 * @param param  an InParam object to translate
	 * @return Array with the descriptor of param as type name 
	 * 		   and the value or array of param as elements
	 * @exception   nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	 Array 	handleArrayParam(InParam param) throws RdbmsException;
	/**
	 * Executes a select query without parameters.
	 *
	 * @param stSQL	the query statement.
	 * @return	returns true and each value before the result is fetched with getXX().
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	boolean 	execute(String stSQL)  throws RdbmsException;
	/**
	 * Executes SQL statement (for example, {? = call function(arg1, ..., argn)}).
	 * A single result set is returned, executing the query.
	 *
	 * @param stSQL		the SQL statement.
	 * @param list	here the values are passed with, can be null.
	 * @return 	returns true and each value before the result is fetched with getXX()
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	boolean 	execute(String stSQL, List list) throws RdbmsException;
	/**
	 * Returns the result set without parameters the values are fetched with getXX().
	 * If the result generated by the execute statement does not produce a result
	 * set null is returned.
	 *
	 * @param stSQL		statement
	 * @return		resultSet
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	ResultSet getResultSet(String stSQL)  throws RdbmsException;
	/**
	 * Returns a resultset based on a statement with parameters, where not all
	 * parameters are mandatory.
	 *
	 * @param stSQL   the sql-statement that will be executed
	 * @param list   with parameters which will be substituted in the sql-statement;
	 *               the parameters must first be instanciated with InParam-objects
	 *               (this wil make handling parameters and possible problems with null-objects
	 *               much easier).
	 * @return ResultSet from the execution of stSQL
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	ResultSet getResultSet(String stSQL, List list) throws RdbmsException;
	/**
	 * Releases the resultSet-object.
	 *
	 * @param rs  the ResultSet to release
   * @exception nl.cyrofen.rdbms.RdbmsException is thrown                     
	 */
	void release(ResultSet rs)  throws RdbmsException;
	/**
	 * Releases the result-variable.
	 *
	 * @param stName  the name of the result-variable
   * @exception nl.cyrofen.rdbms.RdbmsException is thrown                                  
	 */
	void release(String stName)  throws RdbmsException;
/*=======================================================*
*                      Prefix methods                    *
*=======================================================*/
	/**
	* Returns the prefix for the table <code>stTable</code>.
	* 
	* @param stTable	table for what the prefix is to be determined.
	* @return  SQL (<em>g2b_</em>)
	* @exception nl.cyrofen.rdbms.RdbmsException is thrown
	*/
	String getTablePrefix(String stTable) throws RdbmsException;
	/**
	* Returns the prefix for the table <code>stTable</code>. For all
	* Rdbms databases other than Oracle, this is the same value as 
	* <code>getTablePrefix(stTable)</code>. For Oracle databases, this is
	* the preceding string <code>&&DATABASE.&lt;name&gt;</code>.
	* 
	* @param stTable	table for what the prefix is to be determined.
	* @return  SQL (<em>&&DATABASE.g2b_</em>)
	* @exception nl.cyrofen.rdbms.RdbmsException is thrown
	*/
	String getDatabaseTablePrefix(String stTable) throws RdbmsException;
	/**
	 * Returns the prefix for the constraint <code>stType</code>.
	 * 
	 * @param stType   the type of the prefix-constraint
	 * @return  SQL (<em>gem_</em>)
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	String getConstraintPrefix(String stType) throws RdbmsException;
	/**
	* Returns the prefix for the constraint <code>stType</code>. For all
	* Rdbms databases other than Oracle, this is the same value as 
	* <code>getConstraintPrefix(stTable)</code>. For Oracle databases, this is
	* the preceding string <code>&&DATABASE_&lt;name&gt;</code>.
	* 
	* @param stType     set the stType for the prefix
	* @return  SQL (<em>&&DATABASE._gem_</em>)
	* @exception nl.cyrofen.rdbms.RdbmsException is thrown
	*/
	String getDatabaseConstraintPrefix(String stType) throws RdbmsException;
	/*=======================================================*
	*                    Connect-info                        *
	*=======================================================*/
	/**
	* Sets the connectinformation for the RdbmsObject.
	*
	* @param stName   name of the connection
	* @param stType			type of the connection: see PREFIXES
	* @param stConnectInfo	Connection information depending on RDBMS
	*													<table>
	*														<tr><th>type</th><th>return</th></tr>
	*														<tr><td>ORACLE</td><td>adres,port,database</td></tr>
	*													<table>
  * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	*/
	void setConnectInfo(String stName, String stType, String stConnectInfo) throws RdbmsException;
	/*=======================================================*
	*                      Functions                         *
	*=======================================================*/
	/**
	 * Change the database on the currently connnected server.
	 *
	 * @param stDatabase database name which needs to be opened.
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	void changeDatabase(String stDatabase) throws RdbmsException;
	/**
	 * Returns the current database when the conncection_info is changed.
	 *
	 * @return  SQL (<em>database</em>)
	 */
	String	getCurrentDatabase();
	/**
	* Sets the LogSink for logging performed by the current
	* Rdbms-session
	*/
	void setLogSink(LogSink logsink);
	/**
	 * Returns the date-sql-abbreviation for the database
	 *
	 * @param date   the SQL-expression for the column of type date
	 * @return  SQL (<em>to_char(date)</em>)
	 */
	String sqlDateToDay(String date);
	/**
	 * Returns the date-sql-abbreviation for the database
	 *
	 * @param date   the sql-expression of the column with type 'date'
	 * @return  SQL (<em>to_char(date)</em>)
	 */
	String sqlDateToWeekDay(String date);
	/**
	 * Returns the date-sql-abbreviation for the database 
	 *
	 * @param date   the Sql expression of the column with type 'date'
	 * @return  SQL (<em>to_char(date)</em>)
	 */
	String sqlDateToWeek(String date);
	/**
	 * Returns the date-sql-abbreviation for the database 
	 *
	 * @param date   the Sql expression of the column with type 'date'
	 * @return  SQL (<em>to_char(date)</em>)
	 */
	String sqlDateToMonth(String date);
	/**
	 * Returns the date-sql-abbreviation for the database 
	 *
	 * @param date   the sql expression of the column with type 'date'
	 * @return  SQL (<em>to_char(date)</em>)
	 */
	String sqlDateToYear(String date);
	/**
	 * Returns the date-sql-abbreviation for the database
	 * 
	 * @param date   the sql expression of the column with type 'date'
	 * @return  SQL (<em>to_char(date)</em>)
	 */
	String sqlDateToHour(String date);
	/**
	 * Returns the sql-expression for the amount of days between date2 and date1 
	 * (date2 - date1)
	 *
	 * @param date1    the sql expression of the column with type 'date'
	 * @param date2      the sql expression of the column with type 'date'
	 * @return  SQL (<em>(date2 - date1)</em>)
	 */
	String sqlDateDifferenceDays(String date1, String date2);
	/**
	 * Returns the sql-expression for a date which should be converted to a character
	 *
	 * @param date	the sql-expression of the column with type 'date'
	 * @return  SQL (<em>to_char(&lt;date>)</em>)
	 */
	String sqlDateToChar(String date);
	/**
	 * Returns the sql-expression for a number which should be converted to a character
	 *
	 * @param columnName   name of the column what needs to be converted
	 * @return  SQL (<em>to_char(&lt;columnName>)</em>)
	 */
	String toChar(String columnName);
	/**
	 * Returns the date-sql-string with the appropriate db-server
	 * 
	 * @param date the sql representation of the date
	 * @return  SQL (<em>to_date(c,'hh24:mi')</em>)
	 */
	String toDateHourMin(String date);
	/**
	 * Returns the sql-expression with the appropriate date format for the server-type
	 *
	 * @param date  the sql-expression of the column with type 'date'
	 * @return SQL (<em>to_char(date,'hh24:mi')</em>)
	 */
	String sqlDateToHourMin(String date);
	/**
	 * Returns the date-sql-string with the appropriate format for the database-server
	 *
	 * @param date	sql-expression of the column with type 'date'
	 */
	String sqlDateToWeekDayName(String date);
	/**
	 * Returns the date-sql-string with the weekday-name and hour-minutes
	 * of the date, in the appropriate format for the database-server.
	 *
	 * @param date	the sql-expression of the column with type 'date'
	 */
	String sqlDateToWeekDayNameHourMin(String date);
	/**
	 * Returns the sql-expression for the number of months between
	 * sysdate and the date
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#sqlMonthsBeforeSysdate
	 * @param date   the sql-expression of the column with type 'date'
	 * @return  SQL (<em>months_between(sysdate,date)</em>)
	 */
	String sqlMonthsBeforeSysdate(String date);
	/**
	 * Returns the sql-number of months between two dates
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#sqlMonthsBetween
	 * @param la   the SQL-syntax for the first string containing date information
	 * @param lb   the SQL-syntax for the second string containing date information
	 * @return  the amount of months between la and lb
	 */
	String sqlMonthsBetween(String la, String lb);
	/**
	 * Truncates the date to the new format
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#sqlTruncDate
	 * @param date string-representation of the date
	 * @param format new format to truncate the date
	 * @return  SQL (<em>truncated date</em>)
	 */
	String sqlTruncDate(String date, String format);
	/**
	 * Returns the sql-command which points to the current system-date.   
	 * Directly applicable in the query-string
	 * @return SQL (<em>sysdate</em>)
   */
	String sqlSysdate();
	/**
	 * Returns a String corresponding with the number of the weekday
	 * 
	 * @param day    the corresponding int of the weekday
	 * @return  day as String.
	 */
	String getDays(int day);
	/**
	 * Returns the appropriate 'concatenate'-operator (as String) 
	 * for the database.
	 * 
	 * @return  concatenate-operator as String (for Oracle this is ||).
	 */
	String getConcatenate();
	/**
	* Sets the SQL-autocommit-flag for this database.
	*
	* @param autocommit autocommit-flag
	* @exception nl.cyrofen.rdbms.RdbmsException is thrown
	*/
	void setAutoCommit(boolean autocommit) throws RdbmsException;
	/**
	 * Commits the performed queries when not in transaction mode. 
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown when the commit fails
	 */
	void commitQuery() throws RdbmsException;
	/**
	 * This string is separate from the connect info that setConnectInfo takes.
	 */
	String getDatabaseUrl();
	/**
	 * Changes the language of the server.
	 * This is used to convert specific month info to the correct language.
	 * 
	 * @see nl.cyrofen.rdbms.Oracle#changeLanguage
	 * @param language a String with the from the client applied language
	 * @param rdbms    an Rdbms-implementation for the particular database-type
	 */
	void changeLanguage(String language, Rdbms rdbms);
	/*=======================================================*
	*                      GEM-server methods               *
	*=======================================================*/
	/**
	 * Checks whether the G2B-database is available.
	 * 
	 * @param stType	The type of the database, needed for the getTablePrefix-function
	 * @return  false if not available, true otherwise
	 */
	boolean isAvailableG2b(String stType);
  /**
  * Checks whether the G2B-database has been filled with objects.
  *
  * @param stType	The type of the database, needed for the getTablePrefix-function
  * @return true if the database has been filled, otherwise false
  */
	boolean isFilledG2b(String stType);
	/**
  * Checks whether the EAdmin database has been filled with a partner and loginuser.
  *
  * @param stType	The type of the database, needed for the getTablePrefix-function
  * @return true if the database has been filled, otherwise false
  */
	boolean isFilledEAdmin(String stType);
	/**
	 * Check the status of the database.
	 * 
	 * @param dbName   the database
	 * @return the database-status
	 */
	int getDBStatus(String dbName);
	/**
	 * Returns the status of the gemdatabase.
	 * 
	 * @param eprise   the eprise
	 * @param gemdb    the gem-database
	 * @return the status of the gemdatabase
	*/
	int getGemdbStatus(String eprise, String gemdb);
	/**
	 * Returns the (upper-case) databases which match the eprise for this database.  
	 * @see nl.cyrofen.rdbms.Rdbms#getGemdbsOfEprise
	 * @param eprise      eprise that's looked for gem-databases
	 * @return List       List of gem-databases
	 */
	List getGemdbsOfEprise(String eprise);
	/**
	 * Commit the changes of this transaction to the database.
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	void commitTransaction() throws RdbmsException;
	/**
	 * Rollbacks the changes of this transaction to the database.
	 * 
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	void rollbackTransaction() throws RdbmsException;
	/**
	 * Returns the preparedStatement existing of stword, and preparing
	 * 1 or more values. Set methods need to set these things like:<br>
	 * <code>ps.setInt(1, 10);</code><br>
	 * 
	 * @param stWord   The query, including ?'s for variables, who needs to be filled
	 * @return pstmt   The corresponding preparedstatement
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	PreparedStatement getPreparedStatement(String stWord) throws RdbmsException;
	/**
	 * Returns a SQL-expression that yields 01.01.1970 when the parameter date
	 * is NULL, and the date itself otherwise.
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#decode1970
	 * @param date a field representing a date
	 * @return SQL-expression for determining 1970 or date
	 */
	String decode1970(String date);
	/**
	 * Returns the join-statement to the database
	 */
	String getJoin();
	/**
	 * Takes a statement text and a parameter list, like execute(String, List). executeBatch is
	 * given a statement text in the same way.
	 */
	void addBatch(String stSQL, List list) throws RdbmsException;
	/**
	 * Executes the batch for the statement.
	 * @param stSQL
	 * @throws RdbmsException
	 */
	void executeBatch(String stSQL) throws RdbmsException;
	/**
	 * Creates a RDBMS-specific string literal for use as a String constant in SQL. This means that single quotes ('') etc
	 * are properly escaped.
	 * 
	 * @param stSource The string to be converted.
	 * @return The SQL literal string.
	 */
	String createStringLiteral(String stSource);
	/**
	 * Creates SQL code fragment to use a string in a comparison (like). This means that embedded wildcard characters ('%' and '_')
	 * are properly escaped.
	 * 
	 * @param stSupplied The string that will be compared.
	 * @return The SQL literal string.
	 */
	String getStringCompare(String stSupplied);
	/**
	 * @return The SQL code for the escape character (without the brackets).
	 */
	String getWildcardEscapeCharacter();
	/**
	 * Declared to throw RdbmsException, so callers must handle a failed check separately from a
	 * false result.
	 */
	boolean isEpriseDb(String serverName) throws RdbmsException;
}
