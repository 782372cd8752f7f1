/*
 * Gives concrete JDBC back ends a shared base for connecting, running SQL, caching prepared
 * statements and inspecting schemas. A subclass supplies only the connection string, the database
 * switch, the table test and a WildString. Calls must follow an order: setNameType stores the
 * server name and type and loads the table prefixes, openConnection then stores the credentials
 * and opens the one Connection, and the query methods work on that Connection. Statements obtained
 * through getStatement are kept in a synchronized map keyed by trimmed SQL text, so execute,
 * addBatch, executeBatch and handlePreparedStatement reuse one statement per text until
 * release(String) or closeConnection closes it. Parameters are either bound by setParameters or
 * written into the SQL text by buildQuery. The schema probes join table prefixes with fixed table
 * names to build bit flags and to read status rows.
 */
package nl.cyrofen.rdbms;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.NullLogger;
import nl.cyrofen.util.IniProperties;

public abstract class AbstractRdbms implements Rdbms {
    /**
     * Compared exactly with getClass().toString() of a parameter in setParameters, so only lists
     * whose runtime class prints this way, such as those from Arrays.asList, are bound as arrays;
     * an ArrayList or Vector does not match and reaches the invalid-parameter error.
     */
    private static final String ARRAYLIST_CLASS = "class java.util.Arrays$ArrayList";

    /**
     * Null before openConnection and again after closeConnection; checkConnection and
     * openConnection both test this.
     */
    protected Connection d_connection = null;

    /**
     * Set only by changeDatabase(String) after the subclass switch succeeds; getGemdbsOfEprise
     * switches databases without touching it.
     */
    protected String d_strDatabase = null;

    /**
     * Maps trimmed SQL text to its cached PreparedStatement; while release(String) runs, a key can
     * briefly map to null, which getStatement reports as an error.
     */
    private Map d_hPrepStmt = Collections.synchronizedMap(new HashMap());

    private String d_strUsername = null;

    private String d_strPassword = null;

    private String d_strServerName = null;

    private String d_strServerType = null;

    /**
     * Starts empty, so getTablePrefix throws for every type until setNameType has run readPrefix.
     */
    protected Properties d_pPrefix = new Properties();

    /**
     * Shared, default-zone calendar used by buildQuery for Date and Timestamp parameters; every
     * use is inside a synchronized block on it because setTime and add change its state.
     */
    private static java.util.Calendar s_calendar = java.util.Calendar
            .getInstance();

    private static final boolean B_TRACE = false;

    /**
     * Base name of the connection settings; getConnectionProperties reads "conn" and then "conn."
     * plus the server type.
     */
    private static final String STR_CONN_PROPS = "conn";

    /**
     * Prepares a new statement on every call and does not store it in d_hPrepStmt, so the caller
     * owns it and must close it.
     */
    public PreparedStatement getPreparedStatement(String sql)
            throws RdbmsException {
        try {
            return d_connection.prepareStatement(sql);
        }

        catch (SQLException e) {
            throw new RdbmsException("Can't prepare statement, reason: " + e);
        }
    }

    public Connection getConnection() {
        return d_connection;
    }

    public void commitTransaction() throws RdbmsException {
        try {
            d_connection.commit();
        }

        catch (SQLException e) {
            throw new RdbmsException("Error while commit transaction");
        }
    }

    public void rollbackTransaction() throws RdbmsException {
        try {
            d_connection.rollback();
        }

        catch (SQLException e) {
            throw new RdbmsException("Error while rollback transaction");
        }
    }

    /**
     * Requires setNameType to have stored a type first; the lower-cased value makes "Oracle" and
     * "oracle" compare equal.
     */
    public String getServerType() {
        return d_strServerType.toLowerCase();
    }

    protected static final boolean isNullOrEmpty(String str) {
        return (str == null) ? true : str.length() == 0;
    }

    /**
     * Starts a new list when messages is null, otherwise joins with ", ":
     * addMessage(addMessage(null, "a"), "b") gives "a, b".
     */
    protected static final String addMessage(String messages, String newMsgPart) {
        return (messages == null) ? newMsgPart : messages + ", " + newMsgPart;
    }

    /**
     * Separates a never-opened connection, a closed one, and a driver error while asking isClosed,
     * each with its own message.
     */
    protected void checkConnection() throws RdbmsException {
        if (d_connection == null)
            throw new RdbmsException("Connection not established yet");
        try {
            if (d_connection.isClosed())
                throw new RdbmsException("Connection has already been closed");
        } catch (SQLException ex) {
            throw new RdbmsException("Unable to verify Connection: " + ex);
        }
    }

    /**
     * Both fields are stored before they are checked, and both problems are reported in one
     * exception, e.g. "no server name provided, no server type provided"; prefixes are read only
     * when both values are present.
     */
    protected void setNameType(String strServerName, String strServerType)
            throws RdbmsException {
        d_strServerName = strServerName;
        d_strServerType = strServerType;
        String messages = null;
        if (isNullOrEmpty(d_strServerName))
            messages = addMessage(messages, "no server name provided");
        if (isNullOrEmpty(d_strServerType))
            messages = addMessage(messages, "no server type provided");
        if (messages != null)
            throw new RdbmsException(messages);
        readPrefix(d_strServerType);
    }

    /**
     * Replaces d_pPrefix and collects every key of Rdbms.PREFIXES that has no entry into one
     * message; a key with an empty value counts as present.
     */
    protected void readPrefix(String strServerType) throws RdbmsException {
        d_pPrefix = new IniProperties("prefix." + strServerType, getClass());
        String toThrow = null;
        for (int i = 0; i < Rdbms.PREFIXES.length; i++)
            if (d_pPrefix.getProperty(Rdbms.PREFIXES[i]) == null)
                toThrow = addMessage(toThrow, "no prefix for '"
                        + Rdbms.PREFIXES[i] + "'");
        if (toThrow != null)
            throw new RdbmsException("prefix settings on " + strServerType
                    + " incomplete: " + toThrow);
    }

    /**
     * Unknown keys throw rather than return null; both branches of the return give the stored
     * value, and an empty string is a valid prefix that leaves table names unprefixed.
     */
    public String getTablePrefix(String tableType) throws RdbmsException {
        String returnValue = d_pPrefix.getProperty(tableType);
        if (returnValue == null)
            throw new RdbmsException("Unknown prefix type '" + tableType
                    + "' specified");
        return (returnValue.equals("")) ? "" : returnValue;
    }

    /**
     * This and the two constraint methods below all end in getTablePrefix, so database and
     * constraint prefixes equal the table prefix unless a subclass overrides them.
     */
    public String getDatabaseTablePrefix(String tableType)
            throws RdbmsException {
        return getTablePrefix(tableType);
    }

    public String getConstraintPrefix(String tableType) throws RdbmsException {
        return getTablePrefix(tableType);
    }

    public String getDatabaseConstraintPrefix(String tableType)
            throws RdbmsException {
        return getConstraintPrefix(tableType);
    }

    /**
     * The username must be non-empty, but the password only non-null, so an empty password is
     * accepted.
     */
    private void setUserInfo(String strUsername, String strPassword)
            throws RdbmsException {

        d_strUsername = strUsername;
        d_strPassword = strPassword;
        String messages = null;
        if (isNullOrEmpty(d_strUsername))
            messages = addMessage(messages, "no username provided");
        if (null == d_strPassword)
            messages = addMessage(messages, "no password provided");
        if (messages != null)
            throw new RdbmsException(messages);
    }

    /**
     * Refuses to replace a held connection; the credentials are stored before
     * getConnectionProperties runs because that method copies them into the driver properties.
     */
    public void openConnection(String strUsername, String strPassword)
            throws RdbmsException {
        if (d_connection != null)
            throw new RdbmsException("Connection already established");
        setUserInfo(strUsername, strPassword);
        String conStr = getConnectionString();
        Properties pConnect = getConnectionProperties();
        try {
            d_connection = DriverManager.getConnection(conStr, pConnect);
        } catch (SQLException e) {
            // The message carries the connection string followed by every message in the
            // SQLException chain.
            throw new RdbmsException(exceptionText("RDBMS error (" + conStr
                    + ")", e));
        }
    }
    protected Properties getConnectionProperties() {
        return (getConnectionProperties(d_strServerType));
    }

    /**
     * The type-specific settings are merged over the base "conn" settings with putAll, so their
     * keys win; a null type uses the base settings alone.
     */
    protected Properties getConnectionProperties(String serverType) {
        IniProperties result = new IniProperties(STR_CONN_PROPS, getClass());
        if (serverType != null)
            result.putAll(new IniProperties(STR_CONN_PROPS + "." + serverType,
                    this.getClass()));
        // User and password are put last, so they override any same-named keys read from the
        // settings.
        result.put("user", d_strUsername);
        result.put("password", d_strPassword);
        return result;
    }

    protected abstract String getConnectionString();

    /**
     * Uses a one-off Statement that is closed after success and on failure; the result is true
     * when the first result is a ResultSet.
     */
    public boolean execute(String sql) throws RdbmsException {
        boolean bResult = false;
        checkConnection();
        Statement stmt = null;
        try {
            stmt = d_connection.createStatement();
            bResult = stmt.execute(sql);
            stmt.close();

        } catch (SQLException e) {
            closeStatementWithoutException(stmt);
            throw new RdbmsException(exceptionText(
                    "unable to execute sql:\n" + sql, e));
        }
        return bResult;
    }

    /**
     * Close errors are swallowed here so the caller's original SQL error is the one that is
     * thrown.
     */
    private static void closeStatementWithoutException(Statement stmt) {
        try {
            if (stmt != null)
                stmt.close();
        } catch (SQLException se) {
            System.out.println("Statement already closed");
        }
    }

    /**
     * Null parameters run plain SQL; SQL without '?' is treated as a procedure name and called
     * through a CallableStatement; SQL with '?' goes to the cached prepared statement. For sql
     * "proc" and parameters ["a", 5] the call text is "{ call proc(?,5)}" with "a" bound to
     * position 1.
     */
    public boolean execute(String sql, List parameters) throws RdbmsException {
        boolean bResult = false;
        if (parameters == null) {
            return execute(sql);
        }

        if (sql.indexOf("?") < 0) {
            String strQuery = "";
            CallableStatement callstmt = null;
            try {
                strQuery = "{ call " + buildQuery(sql, parameters, true) + "}";
                callstmt = d_connection.prepareCall(strQuery);
                // Counts only String parameters, because buildQuery turned only those into '?'
                // placeholders; nulls, integers and dates were written into the text.
                int index = 1;
                for (int i = 0; i < parameters.size(); i++) {
                    Object pObj = parameters.get(i);
                    if (pObj instanceof String)
                        callstmt.setString(index++, (String) pObj);
                }
                bResult = callstmt.execute();
                callstmt.close();

            } catch (SQLException e) {
                closeStatementWithoutException(callstmt);
                throw new RdbmsException(exceptionText(
                        "unable to execute sql: \n" + strQuery, e));
            }
        } else {
            // The cached statement is not closed here; it stays open for the next call with the
            // same text until release(String) or closeConnection.
            checkConnection();
            try {
                PreparedStatement preparedstmt = setParameters(
                        getStatement(sql), parameters);
                bResult = preparedstmt.execute();
            } catch (SQLException e) {
                throw new RdbmsException(exceptionText(
                        "unable to execute sql: ", e));
            }
        }
        return bResult;
    }

    /**
     * Binds one row onto the cached statement for this SQL and queues it; executeBatch must then
     * be called with the same text after trimming so getStatement returns the same statement.
     */
    public void addBatch(String sql, List parameters) throws RdbmsException {
        checkConnection();
        try {
            PreparedStatement preparedstmt = setParameters(getStatement(sql),
                    parameters);
            preparedstmt.addBatch();
        } catch (SQLException e) {
            throw new RdbmsException(exceptionText("unable to add Batch: ", e));
        }
    }

    /**
     * Without earlier addBatch calls for this text, getStatement prepares a new statement with an
     * empty batch; the update counts are discarded.
     */
    public void executeBatch(String sql) throws RdbmsException {
        checkConnection();
        try {
            getStatement(sql).executeBatch();
        }

        catch (SQLException e) {
            throw new RdbmsException(exceptionText("unable to execute sql: ", e));
        }
    }

    /**
     * The created Statement is left open; release(ResultSet) closes it because it is not in the
     * cache.
     */
    public ResultSet getResultSet(String sql) throws RdbmsException {
        checkConnection();
        try {
            return d_connection.createStatement().executeQuery(sql);
        }

        catch (SQLException e) {
            throw new RdbmsException("Error executing SQL-query:\n" + sql
                    + "\n" + e.toString(), e);
        }
    }

    /**
     * Subclasses get the literal form, in which a String is quoted with single quotes doubled:
     * O'Brien becomes 'O''Brien'.
     */
    protected final String buildQuery(String sql, List parameters)
            throws RdbmsException {
        return buildQuery(sql, parameters, false);
    }

    /**
     * An empty list leaves sql unchanged with no parentheses; otherwise the values are appended as
     * "(v1,v2,...)". Types other than null, String, Integer, Calendar, Timestamp and Date, such as
     * Long, raise an exception.
     */
    private String buildQuery(String sql, List parameters, boolean bindStrings)
            throws RdbmsException {
        StringBuffer query = new StringBuffer(sql);
        if (!parameters.isEmpty()) {
            String dlm = "(";
            for (int i = 0; i < parameters.size(); i++) {
                Object pObj = parameters.get(i);
                if (pObj == null)
                    query.append(dlm + "NULL");
                else if (pObj instanceof String)
                    query.append(dlm + (bindStrings ? "?" : "'"
                            + ((String) pObj).replaceAll("'", "''") + "'"));
                else if (pObj instanceof Integer)
                    query.append(dlm + pObj.toString());
                else if (pObj instanceof java.util.Calendar
                        || pObj instanceof java.util.GregorianCalendar)
                    query.append(dlm + toDate((java.util.Calendar) pObj));
                else if (pObj instanceof java.sql.Timestamp) {
                    // Timestamp is tested before java.util.Date because it is a subclass and would
                    // otherwise skip the rounding below.
                    synchronized (s_calendar) {

                        java.sql.Timestamp timestamp = (java.sql.Timestamp) pObj;
                        s_calendar.setTime(timestamp);
                        // Any nonzero nanos push the time forward one second: 10:15:30.250 becomes
                        // 10:15:31.250 in the calendar before formatting, while whole seconds are
                        // left unchanged.
                        if (timestamp.getNanos() > 0) {
                            s_calendar.add(java.util.Calendar.SECOND, 1);
                        }
                        query.append(dlm + toDate(s_calendar));
                    }
                } else if (pObj instanceof java.util.Date) {
                    synchronized (s_calendar) {
                        s_calendar.setTime((java.util.Date) pObj);
                        query.append(dlm + toDate(s_calendar));
                    }
                }
                else
                    throw new RdbmsException("Invalid parameter Class '"
                            + pObj.getClass().getName() + "' for "
                            + pObj.toString());
                dlm = ",";
            }
            query.append(")");
        }
        return query.toString();
    }

    /**
     * Trimming lets " SELECT 1 " and "SELECT 1" share one entry; a statement is prepared once per
     * text and returned from the cache afterwards, so callers must not close it themselves.
     */
    private PreparedStatement getStatement(String sql) throws RdbmsException {
        String sqlLocal = sql.trim();
        PreparedStatement stmt = null;
        try {
            if (d_hPrepStmt.containsKey(sqlLocal)) {
                stmt = (PreparedStatement) d_hPrepStmt.get(sqlLocal);
                if (stmt == null)
                    throw new RdbmsException("error retreiving statement "
                            + sqlLocal);
            } else {
                stmt = d_connection.prepareStatement(sqlLocal);
                if (stmt == null)
                    throw new RdbmsException("error storing statement "
                            + sqlLocal);
                d_hPrepStmt.put(sqlLocal, stmt);
            }
        } catch (SQLException e) {
            throw new RdbmsException(exceptionText(
                    "error getting prepared statement:\n", e));
        }
        return stmt;
    }

    /**
     * Positions are list index plus one. InParam values are unwrapped first: a null InParam is
     * bound with setNull using the SQL type from InParam.getSQLType, and Types.OTHER is rejected.
     */
    private PreparedStatement setParameters(PreparedStatement ps, List arrParam)
            throws RdbmsException {
        try {

            for (int i = 0; i < arrParam.size(); i++) {
                Object oParam = arrParam.get(i);
                if (oParam instanceof InParam) {
                    InParam param = (InParam) oParam;
                    if (param.isNull()) {
                        int param_type = InParam.getSQLType(param.getType());
                        if (param_type != Types.OTHER) {
                            ps.setNull(i + 1, param_type);
                        } else {
                            throw new RdbmsException("Invalid parameter Class "
                                    + "'" + param.getType().getClass().getName()
                                    + "'" + " for "
                                    + param.getType().toString());
                        }
                        continue;
                    }
                    // getType must return an Integer here, since the cast throws
                    // ClassCastException otherwise; array types are converted by handleArrayParam,
                    // others use the wrapped value.
                    if (((Integer) param.getType()).intValue() == Types.ARRAY) {
                        oParam = handleArrayParam(param);
                    } else
                        oParam = param.getValue();

                }

                // java.sql.Date is tested before java.util.Date because it is a subclass; a
                // java.sql.Timestamp reaches the java.util.Date branch and is rebuilt from
                // getTime, keeping only millisecond precision.
                if (oParam instanceof String)
                    ps.setString(i + 1, (String) oParam);
                else if (oParam instanceof Integer)
                    ps.setInt(i + 1, ((Integer) oParam).intValue());
                else if (oParam instanceof java.sql.Date)
                    ps.setDate(i + 1, (java.sql.Date) oParam);
                else if (oParam instanceof java.util.Date)
                    ps.setTimestamp(i + 1, new java.sql.Timestamp(
                            ((java.util.Date) oParam).getTime()));
                else if (oParam instanceof java.util.Calendar
                        || oParam instanceof java.util.GregorianCalendar) {
                    // Passing the Calendar lets the driver use its time zone when writing the
                    // timestamp.
                    java.util.Calendar cal = (java.util.Calendar) oParam;
                    ps.setTimestamp(i + 1, new java.sql.Timestamp(cal.getTime()
                            .getTime()), cal);
                } else if (oParam instanceof java.sql.Array) {
                    ps.setArray(i + 1, (java.sql.Array) oParam);
                } else if (oParam.getClass().toString().equals(ARRAYLIST_CLASS)) {
                    ps.setObject(i + 1, ((List) oParam).toArray());
                } else {
                    throw new RdbmsException("Invalid parameter Class '"
                            + oParam.getClass().getName() + "' for "
                            + oParam.toString());
                }

            }
        }

        catch (SQLException e) {
            throw new RdbmsException(exceptionText("error setting parameters :\n", e));
        }
        return ps;
    }

    /**
     * An empty list runs the query as plain SQL, otherwise through the cached statement; in both
     * cases the caller hands the ResultSet to release(ResultSet), which closes only an uncached
     * statement.
     */
    protected final ResultSet handlePreparedStatement(String query,
            List parameters) throws RdbmsException {
        ResultSet ret = null;
        if (parameters.isEmpty())
            ret = getResultSet(query);
        else
            try {
                ret = setParameters(getStatement(query),
                        parameters).executeQuery();
            } catch (SQLException e) {
                throw new RdbmsException(exceptionText(
                        "error handling prepared statement:\n", e));
            }
        return ret;
    }

    /**
     * The statement is fetched before the result set is closed, since a closed ResultSet may no
     * longer return it; errors are printed and never thrown.
     */
    public void release(ResultSet rs) throws RdbmsException {
        if (rs != null) {
            Statement stmt = null;
            try {
                stmt = rs.getStatement();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                rs.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // cached prepared statements stay open for reuse
            if (stmt != null) {
                // containsValue compares statements with equals against every cached value, so
                // only statements outside the cache are closed here.
                if (!d_hPrepStmt.containsValue(stmt)) {
                    try {
                        stmt.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    public void release(String sql) throws RdbmsException {
        try {
            String sqlLocal = sql.trim();
            if (d_hPrepStmt.containsKey(sqlLocal)) {
                // Swapping the value for null removes the statement from use while the key
                // remains, then it is closed and the key removed; SQL that is not cached is
                // ignored.
                PreparedStatement stmt = (PreparedStatement) d_hPrepStmt.put(
                        sqlLocal, null);
                if (stmt == null)
                    throw new RdbmsException("error releasing statement "
                            + sql);
                stmt.close();
                d_hPrepStmt.remove(sqlLocal);
            }
        }

        catch (SQLException e) {
            throw new RdbmsException(exceptionText(
                    "error releasing  prepared statement:\n", e));
        }
    }

    public abstract void changeDatabase(Connection connect, String strDatabase)
            throws RdbmsException;

    /**
     * d_strDatabase is assigned only after the subclass switch returns, so a failed switch leaves
     * the previous name in place.
     */
    public void changeDatabase(String strDatabase) throws RdbmsException {
        if (isNullOrEmpty(strDatabase))
            throw new RdbmsException("incorrect database : " + strDatabase);
        checkConnection();
        changeDatabase(d_connection, strDatabase);
        d_strDatabase = strDatabase;
    }

    public String getCurrentDatabase() {
        return d_strDatabase;
    }

    /**
     * Every cached statement is released before the connection is closed; a null connection is
     * reported as already closed.
     */
    public void closeConnection() throws RdbmsException {
        if (d_connection == null)
            throw new RdbmsException("connection already closed");
        // iterate over a copy, release() removes the entry from the map
        for (Iterator iKey = new Vector(d_hPrepStmt.keySet()).iterator(); iKey.hasNext();) {
            try {
                String key = (String) iKey.next();
                release(key);
            } catch (ConcurrentModificationException e) {
                System.out
                        .println("Could not remove statement from Prepared-Statements list");
            }
        }
        try {
            // The field is cleared before close, so even when close fails the object no longer
            // holds a connection and openConnection can be called again.
            Connection connect = d_connection;
            d_connection = null;
            connect.close();
        } catch (SQLException e) {
            throw new RdbmsException(exceptionText(
                    "unable to close connection: ", e));
        }
    }

    /**
     * Walks the getNextException chain and adds one line per message, e.g.
     * "prefix\nfirst\nsecond".
     */
    public static final String exceptionText(String exceptionString,
            SQLException exception) {
        StringBuffer message = new StringBuffer(exceptionString);
        while (exception != null) {
            message.append("\n" + exception.getMessage());
            exception = exception.getNextException();
        }
        return message.toString();
    }

    /**
     * Starts as a NullLogger and setLogSink ignores null, so d_log is never null.
     */
    protected LogSink d_log = new NullLogger();

    public final void setLogSink(LogSink log) {
        if (log != null)
            d_log = log;
    }

    protected abstract boolean isTable(java.sql.DatabaseMetaData dbm,
            String schema, String tableName) throws SQLException;

    /**
     * Sets one flag per marker table found, so a schema with both the epr MetaDBInstance table and
     * the sec event table yields DBTYPE_EPR | DBTYPE_GEM; an unconfigured prefix throws from
     * getTablePrefix.
     */
    public int getDatabaseType(String schema) throws RdbmsException {
        checkConnection();
        int type = DBTYPE_NONE;
        try {
            DatabaseMetaData dbm = d_connection.getMetaData();
            if (isTable(dbm, schema, getTablePrefix("epr") + "MetaDBInstance"))
                type |= DBTYPE_EPR;
            if (isTable(dbm, schema, getTablePrefix("g2b") + "beat_history"))
                type |= DBTYPE_BEAT;
            if (isTable(dbm, schema, getTablePrefix("g2b") + "history"))
                type |= DBTYPE_G2B;
            if (isTable(dbm, schema, getTablePrefix("sec") + "event"))
                type |= DBTYPE_GEM;
            if (isTable(dbm, schema, getTablePrefix("ead") + "userid"))
                type |= DBTYPE_EADMIN;
        } catch (SQLException e) {
            throw new RdbmsException("Error determining database type : " + e);
        }

        return type;
    }


    /**
     * True only when every bit of dbType is set; each call scans the metadata again through
     * getDatabaseType.
     */
    protected final boolean isDatabaseType(String schema, int dbType)
            throws RdbmsException {
        return (dbType == (getDatabaseType(schema) & dbType));
    }

    public final boolean isGemDatabase(String schema) throws RdbmsException {
        return isDatabaseType(schema, DBTYPE_GEM);
    }

    public final boolean isG2BDatabase(String schema) throws RdbmsException {
        return isDatabaseType(schema, DBTYPE_G2B);
    }

    /**
     * The statement is not cached; when its ResultSet goes to release(ResultSet), the statement is
     * closed there too.
     */
    public PreparedStatement prepareStatement(String querystring)
            throws RdbmsException {
        checkConnection();
        PreparedStatement statement = null;
        try {
            statement = d_connection.prepareStatement(querystring);
        } catch (SQLException e) {
            throw new RdbmsException("Error executing SQL-query:\n"
                    + querystring + "\n" + e.toString());
        }
        return statement;
    }

    public void setAutoCommit(boolean value) throws RdbmsException {
        try {
            d_connection.setAutoCommit(value);
        } catch (SQLException e) {
            throw new RdbmsException("Error setting AutoCommit in " + value
                    + " :" + e.toString());
        }
    }

    /**
     * Same commit as commitTransaction, but the error is also logged and its text kept in the
     * message.
     */
    public void commitQuery() throws RdbmsException {
        try {
            d_connection.commit();
        } catch (SQLException e) {
            d_log.printStackTrace(e);
            e.printStackTrace();
            throw new RdbmsException("Error committing: " + e.toString());
        }
    }

    /**
     * Returns "Unknown" when the metadata cannot be read.
     */
    public String getDatabaseUrl() {
        String url = "";

        try {
            url = d_connection.getMetaData().getURL();
        } catch (SQLException e) {
            d_log.printStackTrace(e);
            url = "Unknown";
        }
        return url;
    }

    /**
     * Status stays 1 when dbName is null, no schema holds a matching row, or an error occurs.
     * Schemas come from getAllDatabases; a schema whose type check fails keeps DBTYPE_NONE and is
     * skipped. The first row whose DBIName equals dbName exactly supplies the status.
     */
    public int getDBStatus(String dbName) {
        int status = 1;
        String schema = "";

        try {
            if (dbName != null) {
                List vDatabases = getAllDatabases();

                for (int i = 0; i < vDatabases.size(); i++) {
                    schema = (String) vDatabases.get(i);
                    int type = DBTYPE_NONE;
                    try {
                        type = getDatabaseType(schema);
                    } catch (RdbmsException e) {
                        e.printStackTrace();
                    }
                    // only schemas holding a MetaDBInstance table
                    if (DBTYPE_EPR == (type & DBTYPE_EPR)) {
                        // Each prepared statement here is uncached, so release(rs) closes it along
                        // with the result set on both the found and not-found paths.
                        PreparedStatement ps = prepareStatement("SELECT DBiStatus FROM "
                                + schema + ".MetaDBInstance " + " WHERE DBIName=?");
                        ps.setString(1, dbName);
                        ResultSet rs = ps.executeQuery();
                        if (rs.next()) {
                            status = rs.getInt(1);
                            release(rs);
                            return status;
                        }
                        release(rs);
                    }
                }
            }
        } catch (RdbmsException e) {
            e.printStackTrace();
            d_log.printStackTrace(e);
        } catch (SQLException e) {
            e.printStackTrace();
            d_log.printStackTrace(e);
        }
        return status;
    }


    /**
     * With an eprise schema only that schema is queried and names match case-insensitively through
     * UPPER; with a null eprise the search falls back to getDBStatus across all schemas with
     * exact-case matching.
     */
    public int getGemdbStatus(String eprise, String gemdb) {
        int status = 1;
        if (eprise == null)
            status = this.getDBStatus(gemdb);

        else
            try {
                PreparedStatement ps = prepareStatement("SELECT DBiStatus FROM "
                        + eprise + ".MetaDBInstance "
                        + " WHERE UPPER(DBIName)=UPPER(?)");
                ps.setString(1, gemdb);
                ResultSet rs = ps.executeQuery();
                if (rs.next())
                    status = rs.getInt(1);
                release(rs);
            } catch (RdbmsException e) {
                e.printStackTrace();
                d_log.printStackTrace(e);
            } catch (SQLException e) {
                e.printStackTrace();
                d_log.printStackTrace(e);
            }
        return status;
    }

    /**
     * True when the query on the g2b years table runs at all, even with no rows; the stack trace
     * prints only when the query succeeded and release then failed.
     */
    public boolean isAvailableG2b(String dbName) {
        boolean retValue = false;
        try {
            String prefix = getTablePrefix("g2b");
            ResultSet rs = getResultSet("SELECT * from " + dbName + "."
                    + prefix + "years");
            retValue = (rs != null);
            release(rs);
        } catch (RdbmsException e) {
            if (retValue)
                e.printStackTrace();
            retValue = false;
        }
        return retValue;
    }

    /**
     * True only when the g2b years table has at least one row; a failing query or next() gives
     * false.
     */
    public boolean isFilledG2b(String dbName) {
        boolean retValue = false;
        try {
            String prefix = getTablePrefix("g2b");
            ResultSet rs = getResultSet("SELECT * from " + dbName + "."
                    + prefix + "years");
            retValue = rs.next();
            release(rs);
        } catch (SQLException e) {
            if (retValue)
                e.printStackTrace();
            retValue = false;
        } catch (RdbmsException e) {
            e.printStackTrace();
            retValue = false;
        }
        return retValue;
    }

    /**
     * Same test as isFilledG2b, on the ead userid table.
     */
    public boolean isFilledEAdmin(String dbName) {
        boolean retValue = false;
        try {
            String prefix = getTablePrefix("ead");
            ResultSet rs = getResultSet("SELECT * from " + dbName + "."
                    + prefix + "userid");
            retValue = rs.next();
            release(rs);
        } catch (SQLException e) {
            if (retValue)
                e.printStackTrace();
            retValue = false;
        } catch (RdbmsException e) {
            e.printStackTrace();
            retValue = false;
        }
        return retValue;
    }

    /**
     * Switches the connection through the subclass without updating d_strDatabase, then collects
     * every DBINAME; errors are logged and the names read so far are returned.
     */
    public List getGemdbsOfEprise(String epriseName) {
        List vGEMDatabases = new Vector();
        ResultSet rs = null;
        try {
            checkConnection();
            changeDatabase(d_connection, epriseName);
            rs = getResultSet("SELECT DBINAME FROM " + epriseName
                    + ".MetaDBInstance ");
            while (rs.next())
                vGEMDatabases.add(rs.getString(1));
        } catch (SQLException e) {
            e.printStackTrace();
            d_log.printStackTrace(e);
        } catch (RdbmsException e) {
            e.printStackTrace();
            d_log.printStackTrace(e);
        }
        try {
            // release ignores null, so this also runs when the query never produced a result set.
            release(rs);
        } catch (RdbmsException e) {
            e.printStackTrace();
        }
        return vGEMDatabases;
    }

    public final String toDate(java.util.Date date) {
        // a calendar of its own: the shared one keeps its time zone for buildQuery
        java.util.Calendar calendar = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        return toDate(calendar);
    }

    /**
     * Formats from milliseconds in UTC; unlike buildQuery, nanos are not rounded up to the next
     * second.
     */
    public final String toDate(java.sql.Timestamp date) {
        java.util.Calendar calendar = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        return toDate(calendar);
    }

    /**
     * This and getStringCompare share one WildString and differ only in the flag passed to
     * getString.
     */
    public final String createStringLiteral(String value) {
        return getWildString().getString(false, value);
    }

    public final String getStringCompare(String value) {
        return getWildString().getString(true, value);
    }

    /**
     * Created on first use by getWildString and reused for the life of the object.
     */
    WildString d_ws = null;

    private WildString getWildString() {
        if (d_ws == null)
            d_ws = createWildString();
        return d_ws;
    }

    /**
     * Called on first use; a null result leads to another call on the next use.
     */
    abstract WildString createWildString();

    public String getWildcardEscapeCharacter() {
        return getWildString().getUserEscapeCharacter();
    }

    /**
     * Checks only the epr MetaDBInstance marker, the same test that sets DBTYPE_EPR in
     * getDatabaseType, without probing the other tables.
     */
    public boolean isEpriseDb(String dbName) throws RdbmsException {
        try {
            return isTable(d_connection.getMetaData(), dbName, getTablePrefix("epr")
                    + "MetaDBInstance");
        } catch (SQLException e) {
            throw new RdbmsException("Error determining database type : " + e);
        }
    }
}
