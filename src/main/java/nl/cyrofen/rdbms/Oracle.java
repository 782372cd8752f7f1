package nl.cyrofen.rdbms;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * The class Oracle contains implementations of the interface
 * nl.cyrofen.rdbms.Rdbms which are specific for the RDBMS ORACLE.
 * <p>
 * The database URL needs to have values for the server address,
 * the server port and the server instance; connections use the thin driver.
 * </p>
 * 
 * @see nl.cyrofen.rdbms.Rdbms
 */
public class Oracle extends AbstractRdbms implements Rdbms {
	/**
	 * The Oracle thin-driver URL prefix; getConnectionString appends host:port:instance to it.
	 */
	public static final String JDBC_PREFIX = "jdbc:oracle:thin:@";

	private static final String SQL_ISNULL = "nvl";
	private static final String SQL_TODATE = "to_date";
	private static final String SQL_TERMINATOR = "/";
	private static final String SQL_DATEMASK = "YYYY-MM-DD HH24:MI:SS";
	private static final String SQL_SYSDATE = "sysdate";
	/**
	 * Index 0 is Monday, so getDays accepts 0 to 6 only.
	 */
	private static final String[] DAYSARR = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };
	private static final String SQL_CONCAT = "||";
	private static final String SQL_JOIN = "(+)";
	/**
	 * The trailing period ends the substitution variable name. The prefix methods then add their
	 * own separator after it.
	 */
	protected static final String STR_DEFAULT_DATABASE = "&&DATABASE.";

	String d_strServerAddress = null;
	String d_strServerPort = null;
	String d_strServerInstance = null;

	/**
	 * Sets the server address, port and instance of the Rdbms-database-connection object.
	 * <p>
	 * The connectInfo may contain the server address, server port and
	 * server instance, separated by commas, to build the server URL<br>
	 * For example:<br>
	 * String nameDatabase = "sXXxx";<br>
	 * String typeDatabase = Rdbms.STR_EPR;<br>
	 * String connectInfoDatabase = "dbhost.example,1521,ORCL";<br>
	 * </p>
	 * 
	 * @param strName   the name of the database
	 * @param strType   the type of the database
	 * @param strConnectInfo   the connectinfo of the database: 
	 * 						 a string with the server address, server port 
	 * 						 and the server instance 
	 * @exception  nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	public void setConnectInfo(String strName, String strType, String strConnectInfo) throws RdbmsException {
		// The name and type are stored before the connect info is parsed, so they stay set even
		// when the parse below throws.
		super.setNameType(strName, strType);
		// StringTokenizer skips empty fields. "host,,ORCL" yields address "host" and port "ORCL",
		// then fails with "no server instance". Tokens after the third are ignored.
		StringTokenizer st = new StringTokenizer(strConnectInfo, ",");
		// On a repeated call, a field whose token is absent keeps the value from the earlier call.
		if (st.hasMoreTokens()) {
			d_strServerAddress = st.nextToken().trim();
		}
		if (st.hasMoreTokens()) {
			d_strServerPort = st.nextToken().trim();
		}
		if (st.hasMoreTokens()) {
			d_strServerInstance = st.nextToken().trim();
		}
		// All missing parts are gathered with addMessage, so one exception reports every missing
		// part at once.
		String stResult = null;
		if (isNullOrEmpty(d_strServerAddress)) {
			stResult = addMessage(stResult, "no server address");
		}
		if (isNullOrEmpty(d_strServerPort)) {
			stResult = addMessage(stResult, "no server port");
		}
		if (isNullOrEmpty(d_strServerInstance)) {
			stResult = addMessage(stResult, "no server instance");
		}
		if (stResult != null) {
			throw new RdbmsException(stResult);
		}
	}
	
	/**
	 * Calculates the connection-string needed to construct the database-url.
	 * 
	 * @see nl.cyrofen.rdbms.AbstractRdbms#getConnectionString
	 * @return  a String containing the protocol and the connection-information
	 * 			for the connection to the database that is specified in 
   *          its setConnectInfo.
	 */
	protected String getConnectionString() {
		// Example: the connect info "dbhost.example,1521,ORCL" gives
		// "jdbc:oracle:thin:@dbhost.example:1521:ORCL". A part never set appears as "null".
		return JDBC_PREFIX + d_strServerAddress + ":" + d_strServerPort + ":" + d_strServerInstance;
	}
	
	/**
	 * Initializes the prefixes in the property-object d_pPrefix
	 * with the Oracle-specific prefixes.
	 * 
	 * @param stType
	 *            the type of the database (not used)
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	 * @see nl.cyrofen.rdbms.AbstractRdbms#readPrefix
	 */
	protected void readPrefix(String stType) throws RdbmsException {
		// stType is ignored: every database type gets the same full prefix table.
		for (int i = 0; i < STR_ORACLE_PREFIXES.length; i++) {
			d_pPrefix.setProperty(STR_ORACLE_PREFIXES[i][0], STR_ORACLE_PREFIXES[i][1]);
		}
	}

	/**
	 * Keys are the Rdbms STR_ constants. EPR and EADMIN tables have no prefix, and the secure type
	 * uses "s".
	 */
	protected static final String[][] STR_ORACLE_PREFIXES = 
		{ 
			{ STR_GEM, "gem_" }, 
			{ STR_EPR, "" }, 
			{ STR_G2B, "g2b_" }, 
			{ STR_EVC, "evc_" }, 
			{ STR_EADMIN, "" }, 
			{ STR_SECURE, "s" } 
		};

	/**
	 * This method provides the terminator for stored procedures and
	 * functions for the database.
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#getTerminator
	 * @return  a forward slash that is the terminator of a sql-statement
	 */
	public String getTerminator() {
		return SQL_TERMINATOR;
	}
	/**
	 * Returns the function which corresponds with the database-function ISNULL.
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#isNull
	 * @return String containing the database-function
	 */
	public final String isNull() {
		return SQL_ISNULL;
	}
	/**
	 * Returns a note which can be used in SQL to convert the date/time 
	 * in the Calendar-variable to a date in the table-field.
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#toDate
	 * @param calendar   Calendar variable containing the date/time
	 * @return  a String containing the the func toDate(datestring, format)
	 * 			using calendar's date/time.
	 */
	public final String toDate(Calendar calendar) {
		// Calendar.MONTH is zero-based, hence the +1. No field is zero-padded, so single-digit
		// values appear as one digit.
		String date = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND);
		return SQL_TODATE + "('" + date + "','" + SQL_DATEMASK + "')";
	}
	/**
	 * Returns the toDate-function for the database with the mask
	 * for hours and minutes
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#toDateHourMin
	 * @param sqlTime   the time
	 * @return  a String with the toDate-function
	 */
	public String toDateHourMin(String sqlTime) {
		// sqlTime is inserted without quotes. The caller must pass a SQL expression or an already
		// quoted literal.
		return SQL_TODATE + "(" + sqlTime + ",'" + "hh24:mi" + "')";
	}
	/**
	 * Change the database.
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#changeDatabase
	 * @param connection    the connection on which the schema is changed
	 * @param strDatabase   the name of the database
	 * @exception  nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	public void changeDatabase(Connection connection, String strDatabase) throws RdbmsException {
		// Null and empty names are rejected before any statement is created.
		if (isNullOrEmpty(strDatabase)) {
			throw new RdbmsException("incorrect database : " + strDatabase);
		}
		Statement statement = null;
		try {
			statement = connection.createStatement();
			// Changes only the default schema used for unqualified names in this session. The
			// login user stays the same.
			statement.executeUpdate("ALTER SESSION SET CURRENT_SCHEMA=" + strDatabase);
			// The name is recorded only after the ALTER succeeds, so a failure leaves the previous
			// value in place.
			d_strDatabase = strDatabase;
		} catch (SQLException e) {
			try {	if (statement != null) {	statement.close();	} } catch (SQLException e2) {	d_log.message("Statement already closed");	}
			throw new RdbmsException(exceptionText("unable to establish connection: ", e));
		}
		// Runs only on the success path, because the catch above always throws. A failure to close
		// is logged and the schema change stays in effect.
		try {
			if(statement!=null)	{	statement.close();	}
		} catch (SQLException e)	{
			try {	statement.close();	} catch (SQLException e2)	{	d_log.message("Statement already closed");	}
			d_log.printStackTrace(e);
		}
		statement = null;
	}
	/* not JAVADoc
	 * @see nl.cyrofen.rdbms.Rdbms#getAllDatabases
	 */
	public List getAllDatabases() throws RdbmsException {
		checkConnection();
		ResultSet resultset = null;
		try {
			// In the JDBC getSchemas result, column 1 holds the schema name.
			resultset = d_connection.getMetaData().getSchemas();
			List result = new Vector();
			// With no schemas the method returns an empty list, not null.
			while (resultset.next()) {
				result.add(resultset.getString(1));
			}
			resultset.close();
			return result;
		} catch (SQLException e) {
			try	{	if (resultset != null) {	resultset.close();	}	} catch (SQLException e2)	{	d_log.warning("ResultSet could not be closed correctly");	}
			throw new RdbmsException("unable to determine databases: " + e);
		}
	}
	/**
	 * Check if the database-table exists
	 * 
	 * @see nl.cyrofen.rdbms.AbstractRdbms#isTable
	 * @param stDatabasename   the name of the database
	 * @param stTablename   the name of the database-table
	 * @exception	java.sql.SQLException
	 */
	protected final boolean isTable(DatabaseMetaData databasemetadata, String stDatabasename, String stTablename) throws SQLException 	{
		ResultSet resultset = null;
		boolean result = false;
		try	{
			// Oracle stores unquoted identifiers in upper case, hence toUpperCase. The schema and
			// table arguments are LIKE-style patterns, so '_' and '%' in a name act as wildcards.
			// A null type filter matches all table types.
			resultset = databasemetadata.getTables(null, stDatabasename.toUpperCase(), stTablename.toUpperCase(), null);
			// Only the existence of a first row matters.
			result = resultset.next();
			resultset.close();
		}	catch (SQLException sqlexception)	{
			try {	if (resultset != null) {	resultset.close();	}	} catch (SQLException e) {	d_log.message("Statement already closed");	}	
			throw sqlexception;
		} 
		return result;
	}

	/**
	 * Function which handles an InParam object, and returns it as an
	 * java.sql.Array object.
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#handleArrayParam
	 * @see nl.cyrofen.rdbms.Rdbms#getResultSet(String, List)
	 * @param param  an InParam object to translate
	 * @return java.sql.Array object with descriptor from InParam as name, and list or array
	 *         as object-array
	 * @exception   nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	public Array handleArrayParam(InParam param) throws RdbmsException {
		Array result = null;
		try {
			// The descriptor name is resolved on the live connection. An unknown name makes this
			// throw SQLException, which is reported below.
			ArrayDescriptor arrayDescriptor = ArrayDescriptor.createDescriptor(param.getDescriptor(), d_connection);
			Object value = param.getValue();
			int []intArray = param.getIntArray();
			String []strArray = param.getStrArray();
			// Precedence is value, then int array, then String array. The value is cast to List,
			// so any other object throws ClassCastException.
			if (value != null) {
			   result = new ARRAY(arrayDescriptor, d_connection, ((List)value).toArray());
			} else if (intArray != null) { 
			   result = new ARRAY(arrayDescriptor, d_connection,  intArray);
			} else if (strArray != null) { 
			   result = new ARRAY(arrayDescriptor, d_connection,  strArray);
			} else {
			   // This is not a SQLException, so it passes the catch below unchanged.
			   throw new RdbmsException("handleArrayParam::null-objects encountered ");
			}
		 } catch(SQLException e)	{
			throw new RdbmsException("Descriptor does not name known array type: " + e);
		}
		return result;
	}
	/**
	 * Executes a SQL-statement which returns a SQL-resultset.
	 * Without a parameter list the statement is executed as a plain query.
	 * A statement containing '?' is executed as a prepared statement with
	 * the list as parameters. Otherwise the statement is called as a function
	 * returning a cursor:<br>
	 * 	"{ ? = call " + query built from stSQL and list + "}"
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#getResultSet(String, List)
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	 * @param stSQL   the sql-statement to execute
	 * @param list          a list containing the parameters. The parameters
	 *           			needed for a stored-procedure, are given as a list
	 *           			with objects. NULL's are represented with InParam.isNull
	 *           			(See nl.cyrofen.rdbms.InParam) 
	 * @return  the ResultSet to the sql-statement
	 */
	public ResultSet getResultSet(String stSQL, List list) throws RdbmsException {
		checkConnection();
		CallableStatement callableStmt = null;
		try {
			// Three paths: no list runs a plain query, a '?' in the text runs a prepared
			// statement, and anything else calls a function that returns a cursor.
			if (list == null) {
				return getResultSet(stSQL);
			}
			// Any '?' in the text selects this path, including one inside a string literal.
			if (stSQL.indexOf("?") >= 0) {
				return handlePreparedStatement(stSQL, list);           
			}
			String stCall = "{ ? = call " + buildQuery(stSQL, list) + "}";
			callableStmt = d_connection.prepareCall(stCall);

			// Parameter 1 is the leading "?" of "{ ? = call ...}", the function's return value.
			callableStmt.registerOutParameter(1, OracleTypes.CURSOR);
			callableStmt.execute();
			ResultSet rs = (ResultSet)callableStmt.getObject(1);
			// the cursor is read after the return: the statement closes with it
			callableStmt.closeOnCompletion();
			return rs;
		} catch (SQLException sqlexception) {
			// The statement is closed only on failure. The SQLException is kept as the cause of
			// the thrown RdbmsException.
			try {	if (callableStmt != null) {	callableStmt.close();	} } catch (SQLException e) {	d_log.message("Statement already closed");	}
			throw (RdbmsException) new RdbmsException("Error executing SQL-query:\n" + stSQL + "\n" + sqlexception.toString()).initCause(sqlexception);
		}
	}
	/**
	 * Returns the prefix, used to indicate the database/table which
	 * the operation will be performed on.
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#getDatabaseTablePrefix
	 * @step 1    as d_strDatabase contains the name of the database,
	 *            the prefix is d_strDatabase + "." + the prefix for the tablename
	 *            as used by the super.getTablePrefix
	 * @step 2    when d_strDatabase is null, use STR_DEFAULT_DATABASE: "&&DATABASE."
	 *            as a variable replacement
	 * @see nl.cyrofen.rdbms.AbstractRdbms#getTablePrefix
	 * @param strType
	 *            a String corresponding to the database, like STR_G2B
	 * @return String containing the (database)-prefix to the table
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	public String getDatabaseTablePrefix(String strType) throws RdbmsException {
		// With no database set and a table prefix of "g2b_", this gives "&&DATABASE..g2b_". With
		// database "X" it gives "X.g2b_".
		String prefix =
                d_strDatabase == null ? STR_DEFAULT_DATABASE + "." + super.getTablePrefix(strType) 
		        : d_strDatabase + "." + super.getTablePrefix(strType);
		return prefix;
	}
	/**
	 * Returns the prefix, used to indicate the database/constraints which
	 * the operation will be performed on.
	 * @see nl.cyrofen.rdbms.Rdbms#getDatabaseConstraintPrefix
	 * @step 1    as d_strDatabase contains the name of the database,
	 *            the prefix is d_strDatabase + "_" + the prefix for the 
	 *            constraint-name as used by the super.getConstraintPrefix             
	 * @step 2    when d_strDatabase is null, use STR_DEFAULT_DATABASE: "&&DATABASE."
	 *            as a variable replacement
	 * @see nl.cyrofen.rdbms.AbstractRdbms#getConstraintPrefix
	 * @param  strType     set the strType for the prefix
	 * @return String      containing the prefix of the database-table constraint
	 * @exception  nl.cyrofen.rdbms.RdbmsException is thrown
	 */
	public String getDatabaseConstraintPrefix(String strType) throws RdbmsException {
		// With no database set and a constraint prefix of "gem_", this gives "&&DATABASE._gem_".
		// With database "X" it gives "X_gem_".
		String result =
                d_strDatabase == null ? STR_DEFAULT_DATABASE + "_" + super.getConstraintPrefix(strType) 
		        : d_strDatabase + "_" + super.getConstraintPrefix(strType);
		return result;
	}
	/**
	 * Returns the format of a date in the format convertable to a string.
	 * 
	 * @param date   String containing the date to be converted
   * @param format String with the format in which to convert the date
	 * @return  String containing the SQL converting the date-field to char,
	 *          using the function 'to_char'
	 */
	protected String sqlDateTo(String date, String format) {
		// The format is quoted here and the date is not, so date must be a SQL expression.
		return "to_char(" + date + ",'" + format + "')";
	}
	/**
	 * @see nl.cyrofen.rdbms.Rdbms#sqlDateToChar
	 * @param   date the Sql-date
	 * @return  String containing the SQL converting the date to a character string
	 *          using the function 'to_char'
	 */
	public String sqlDateToChar(String date) {
		return sqlDateTo(date, SQL_DATEMASK);
	}
	/**
	 * Returns the date containing the hour and minute
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#sqlDateToHourMin
	 * @param   date the Sql-date containing hour and minute
	 * @return  String containing the SQL converting the date to hour and minute
	 *          using the function 'to_char'
	 */
	public String sqlDateToHourMin(String date) {
		return sqlDateTo(date, "hh24:mi");
	}
	/**
	 * Returns the date converted to the weekday (int) 
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#sqlDateToWeekDay
	 * @param   date the Sql-date containing weekday
	 * @return  String containing the SQL converting the date to a weekday
	 *          using the 'D' mask
	 */
	public String sqlDateToWeekDay(String date) {
		// In Oracle, which day counts as 1 for the 'D' mask depends on the session territory
		// setting.
		return sqlDateTo(date, "D");
	}
	/**
	 * Returns the date converted to the weekdayname (String) using oracle's sql-kw: Dy
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#sqlDateToWeekDayName
	 * @param   date the Sql-date
	 * @return  String containing the SQL converting the date to a weekday
	 *          using 'Dy' mask
	 */
	public String sqlDateToWeekDayName(String date) {
		// 'Dy' gives the abbreviated day name in the session language, which changeLanguage sets.
		return sqlDateTo(date, "Dy");
	}
	/**
	 * Returns the sql-string which will convert a date to a String containing
	 * weekday-name and hour-minutes
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#sqlDateToWeekDayNameHourMin
	 * @param   date the Sql-string
	 * @return  SQL (<em>to_char(date)</em>)
	 */
	public String sqlDateToWeekDayNameHourMin(String date){
		return sqlDateTo(date, "Dy/" + "hh24:mi");	
	}
	/**
	 * Returns the date converted to day (int) 
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#sqlDateToDay
	 * @param   date the Sql-date
	 * @return  String containing the SQL converting the date to a day
	 *          using the function 'to_char' with sql-mask "DD" 
	 */
	public String sqlDateToDay(String date) {
		return sqlDateTo(date, "DD");
	}
	/**
	 * Returns the date converted to the number of the week (int) 
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#sqlDateToWeek
	 * @param   date the Sql-date
	 * @return  String containing the SQL converting the date to a weeknumber
	 *          using the function 'to_char' with sql-mask "IW" 
	 */
	public String sqlDateToWeek(String date) {
		// 'IW' is the ISO week number, from 1 to 53.
		return sqlDateTo(date, "IW");
	}
	/**
	 * Returns the date converted to month (int) 
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#sqlDateToMonth
	 * @param   date the Sql-date
	 * @return  String containing the SQL converting the date to a monthnumber
	 *          using the function 'to_char' with sql-mask "MM" 
	 */
	public String sqlDateToMonth(String date) {
		return sqlDateTo(date, "MM");
	}
	/**
	 * Returns the date converted to year (int) 
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#sqlDateToYear
	 * @param   date the Sql-date
	 * @return  String containing the SQL converting the date to a year
	 *          using the function 'to_char' with sql-mask "YYYY" 
	 */
	public String sqlDateToYear(String date) {
		return sqlDateTo(date, "YYYY");
	}
  /**
   * @see nl.cyrofen.rdbms.Rdbms#sqlDateToHour
   * @param   date the Sql-date 
   * @return  SQL-string with the date-hour containing the SQL:
   * to_char(date,'HH24')
   */
	public String sqlDateToHour(String date) {
		return sqlDateTo(date, "HH24");
	}
	/**
	 * Returns the number of days between the dates date1 and date2.
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#sqlDateDifferenceDays
	 * @param   date1
	 * @param   date2
	 * @return  String with the SQL subtracting date1 from date2.
	 */
	public String sqlDateDifferenceDays(String date1, String date2) {
		// Oracle date subtraction yields days, with time of day as a fraction.
		return "(" + date2 + "-" + date1 + ")";
	}
	/**
	 * Returns the number of months between sysdate  (the current system date) 
	 * and the date
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#sqlMonthsBeforeSysdate
	 * @param   date
	 * @return  the amount of months between sysdate and the date.
	 */
	public String sqlMonthsBeforeSysdate(String date) {
		return "months_between("+SQL_SYSDATE+","+date+")";
	}
	/**
	 * Returns a SQL-statement with the corresponding function 'sysdate' 
	 * for the database-connection.
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#sqlSysdate
	 * @return  a String with the sysdate-function (return the current date)
	 */
	public String sqlSysdate() {
		return SQL_SYSDATE;
	}
	/**
	 * Returns a number converted to a String to be used as SQL
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#toChar
	 * @param   columnName  the name of the database-column
	 * @return  String containing the to_char function
	 */
	public String toChar(String columnName) {
		return "to_char(" + columnName + ")";
	}
	/**
	 * Returns the concatenate operator String for the database.
	 * The concatenate operator is used to append Strings in SQL statements.
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#getConcatenate
	 * @return  concatenate-operator for Oracle (||)           
	 */
	public String getConcatenate() {
		return SQL_CONCAT;
	}
	/**
	 * Returns a String corresponding 
	 * with the number of the week-day (Mon...Wed...Sun)
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#getDays
	 * @param  day   int corresponding with weekday 0 = Mon
	 * @return String containing the weekday depending upon the value of day
	 */
	public String getDays(int day) {
		// Any day outside 0 to 6 throws ArrayIndexOutOfBoundsException.
		return DAYSARR[day];
	}
	/**
	 * A Hashtable rejects null keys, so LAN.get(null) throws NullPointerException.
	 */
	private static final Map LAN = new Hashtable();

	static {
		LAN.put("american", "AMERICAN");

	}
	/**
	* Changes the language of the server session.
	* The language is used to convert specific month info to the correct language.
	* Only "american" is mapped, to AMERICAN.
	* 
	* @see nl.cyrofen.rdbms.Rdbms#changeLanguage
	* @step 1   alter the session to contain the correct nls_language
	* @param   language  a String with the from the client applied language
	* @param   rdbms    an Rdbms-implementation for the particular database-type
	*/
	public void changeLanguage(String language, Rdbms rdbms) {
		try {       
			// Runs on the Rdbms passed in, not on this object's connection. Failures are only
			// logged, so the caller carries on with the old language.
			rdbms.execute("alter session set nls_language = '" + (String) LAN.get(language) + "'");
		} catch (RdbmsException rdbmsexception) {	d_log.printStackTrace(rdbmsexception);	}
	}
	/**
	 * Calculates the month-difference between two SQL-date-strings
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#sqlMonthsBetween
	 * @param la    SQL-date needing month-diff for
	 * @param lb    SQL-date
	 * @return the difference in months between la and lb
	 */
	public String sqlMonthsBetween(String la, String lb) {
		return "months_between("+la +","+lb +")";
	}
	/**
	 * Truncates the date with the new format
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#sqlTruncDate
	 * @param date   the sql-date
	 * @param format the new format applied to the date
	 * @return  a String containing the sql for truncation of a date
	 */
	public String sqlTruncDate(String date, String format) {
		return "trunc("+date+",'"+format+"')";
	}
	/**
	 * Returns a SQL-expression that yields 01.01.1970 when the parameter date
	 * is NULL, and the date itself otherwise.
	 * 
	 * @see nl.cyrofen.rdbms.Rdbms#decode1970
	 * @param date   a sql-date-field
	 * @return  the expression for determining 1970 or date
	 */
	public String decode1970(String date) {
		// DECODE treats NULL as equal to NULL, which a plain '=' comparison does not.
		return "DECODE(" + date + ",NULL,TO_DATE('01.01.1970','dd.mm.yyyy')," + date + ")";
	}
	/**
	 * Returns the join-statement to the database
	 * @see nl.cyrofen.rdbms.Rdbms#getJoin
	 * @return  (+) used in statements for outer joins
	 */
	public String getJoin() {
		return SQL_JOIN;
	}
	/**
	 * Opens the connection of the Rdbms-database-connection object.
	 * The server address, server port and server instance should have
	 * been set in the setConnectInfo-method to calculate the connection-string.
	 * This connection-string in combination with the userName and user-password
	 * will be used to connect to the database. For Oracle the extra step is
	 * taken to set the default number of rows to prefetch from the database.
	 *  
	 * @see nl.cyrofen.rdbms.Rdbms#openConnection
	 * @param userName  the user wanting to open the connection
	 * @param pwd the password of the user
	 * @step 1	super.openConnection()
	 * @step 2	Set default row prefetch to 100
	 * @exception nl.cyrofen.rdbms.RdbmsException is thrown
	 * @see nl.cyrofen.rdbms.AbstractRdbms#openConnection
	 */
	public void openConnection(String userName, String pwd)	throws RdbmsException{
		// The connection must exist before the prefetch can be set, so the superclass opens it
		// first.
		super.openConnection(userName,pwd);
		try	{
			((OracleConnection)d_connection).setDefaultRowPrefetch(100);
		}	catch (SQLException sqlexception) {	
			throw new RdbmsException(sqlexception.getMessage());
		}
	}
	/**
	 * Creates a Oracle-specific WildString object.
	 */
	WildString createWildString() {
    return new WildString.Oracle();
	}
}
