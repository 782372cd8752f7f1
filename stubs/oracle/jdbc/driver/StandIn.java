/* Part of the Oracle stand-in (see OracleDriver): wraps the H2 connection and
 * its statements, and carries out what the project sends that H2 rejects:
 * ALTER SESSION, the ANY TABLE privileges, a primary key added on nullable
 * columns (made NOT NULL first), packaged procedure calls (handed to
 * the Java routines of Routines), the two shapes of anonymous PL/SQL block the
 * code has, and Oracle's data dictionary as views over INFORMATION_SCHEMA. */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StandIn implements InvocationHandler
{
  static final String[] DICTIONARY = {
    "CREATE VIEW IF NOT EXISTS PUBLIC.ALL_USERS AS SELECT SCHEMA_NAME USERNAME FROM INFORMATION_SCHEMA.SCHEMATA",
    "CREATE VIEW IF NOT EXISTS PUBLIC.ALL_TABLES AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
      + " WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA'",
    // views first, so that a loop dropping every object drops them before their tables
    "CREATE VIEW IF NOT EXISTS PUBLIC.ALL_OBJECTS AS SELECT * FROM (SELECT TABLE_SCHEMA OWNER, TABLE_NAME OBJECT_NAME,"
      + " CASE TABLE_TYPE WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END OBJECT_TYPE FROM INFORMATION_SCHEMA.TABLES"
      + " WHERE TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'PUBLIC') UNION ALL"
      + " SELECT SEQUENCE_SCHEMA, SEQUENCE_NAME, 'SEQUENCE' FROM INFORMATION_SCHEMA.SEQUENCES) ORDER BY OBJECT_TYPE DESC",
    "CREATE VIEW IF NOT EXISTS PUBLIC.ALL_CONSTRAINTS AS SELECT CONSTRAINT_SCHEMA OWNER, CONSTRAINT_NAME,"
      + " CASE CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 'P' WHEN 'FOREIGN KEY' THEN 'R' WHEN 'UNIQUE' THEN 'U' ELSE 'C' END"
      + " CONSTRAINT_TYPE, TABLE_NAME, 'ENABLED' STATUS FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS",
    "CREATE VIEW IF NOT EXISTS PUBLIC.ALL_INDEXES AS SELECT INDEX_SCHEMA OWNER, INDEX_NAME, TABLE_NAME FROM INFORMATION_SCHEMA.INDEXES",
  };

  static final Pattern SET_SCHEMA = Pattern.compile("(?is)\\s*ALTER\\s+SESSION\\s+SET\\s+CURRENT_SCHEMA\\s*=\\s*(\\w+)\\s*");
  static final Pattern ACCEPTED = Pattern.compile("(?is)\\s*(ALTER\\s+SESSION\\s+SET\\s.*"
    + "|(GRANT|REVOKE)\\s+(ALTER|UPDATE)\\s+ANY\\s+TABLE\\s+(TO|FROM)\\s+\\w+\\s*)");
  static final Pattern CALL = Pattern.compile("(?is)\\s*\\{\\s*call\\s+([\\w.$#]+)\\s*(?:\\((.*)\\))?\\s*\\}\\s*");
  /** alter table <t> add constraint <name> primary key (<cols>): Oracle makes the key's columns NOT NULL */
  static final Pattern ADD_PRIMARY_KEY = Pattern.compile("(?is)\\s*alter\\s+table\\s+(\\S+)\\s+add\\s+constraint\\s+\\S+"
    + "\\s+primary\\s+key\\s*\\((.*)\\)\\s*");
  static final Pattern BLOCK = Pattern.compile("(?is)\\s*(DECLARE|BEGIN)\\s.*");
  /** DECLARE n number; BEGIN select count(*) into n from ...; if (n > 0|= 0) then <statement>; end if; END; */
  static final Pattern IF_COUNT = Pattern.compile("(?is)\\s*DECLARE\\s+(\\w+)\\s+number\\s*\\(\\s*\\d+\\s*\\)\\s*;"
    + "\\s*BEGIN\\s+select\\s+count\\s*\\(\\s*\\*\\s*\\)\\s+into\\s+\\1\\s+(from\\s.*?)\\s*;"
    + "\\s*if\\s*\\(\\s*\\1\\s*(>|=)\\s*0\\s*\\)\\s*then\\s+(?:execute\\s+immediate\\s+'(.*)'|(.*?)\\s*;\\s*--')\\s*;"
    + "\\s*end\\s+if\\s*;\\s*END\\s*;\\s*");
  /** DECLARE CURSOR c IS <query>; r c%ROWTYPE; v VARCHAR2(n) := ''; BEGIN OPEN c; LOOP FETCH c INTO r;
   *  EXIT WHEN c%NOTFOUND; v := <expression>; EXECUTE IMMEDIATE v; END LOOP; CLOSE c; END; */
  static final Pattern CURSOR_LOOP = Pattern.compile("(?is)\\s*DECLARE\\s+CURSOR\\s+(\\w+)\\s+IS\\s+(.*?)\\s*;"
    + "\\s*(\\w+)\\s+\\1\\s*%\\s*ROWTYPE\\s*;\\s*(\\w+)\\s+VARCHAR2\\s*\\(\\s*\\d+\\s*\\)\\s*:=\\s*''\\s*;"
    + "\\s*BEGIN\\s+OPEN\\s+\\1\\s*;\\s*LOOP\\s+FETCH\\s+\\1\\s+INTO\\s+\\3\\s*;\\s*EXIT\\s+WHEN\\s+\\1\\s*%\\s*NOTFOUND\\s*;"
    + "\\s*\\4\\s*:=\\s*(.*?)\\s*;\\s*EXECUTE\\s+IMMEDIATE\\s+\\4\\s*;\\s*END\\s+LOOP\\s*;\\s*CLOSE\\s+\\1\\s*;\\s*END\\s*;\\s*");

  static OracleConnection open(Connection h2, String url, String sid, String user) throws SQLException
  {
    Statement statement = h2.createStatement();
    try {
      statement.execute("CREATE VIEW IF NOT EXISTS PUBLIC.GLOBAL_NAME AS SELECT '" + sid + "' GLOBAL_NAME FROM DUAL");
      for (int i = 0; i < DICTIONARY.length; i++) {
        statement.execute(DICTIONARY[i]);
      }
      // unqualified names not found in the current schema are looked up in the dictionary
      statement.execute("SET SCHEMA_SEARCH_PATH PUBLIC");
      // as in Oracle, a user starts in the schema of the same name
      ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = UPPER('"
        + user.replace("'", "''") + "')");
      rs.next();
      if (rs.getInt(1) > 0) {
        h2.setSchema(user.toUpperCase());
      }
    } finally {
      statement.close();
    }
    return (OracleConnection) proxy(OracleConnection.class, new StandIn(h2, h2, url));
  }

  private StandIn(Connection h2, Object target, String sql)
  {
    d_h2 = h2;
    d_target = target;
    d_sql = sql;
  }

  private static Object proxy(Class type, InvocationHandler handler)
  {
    return Proxy.newProxyInstance(StandIn.class.getClassLoader(), new Class[] { type }, handler);
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();
    if (d_target == null) {
      return invokeDeferred(method, args);
    }
    if (name.equals("setDefaultRowPrefetch")) {
      return null;
    }
    if (name.equals("createStatement")) {
      return proxy(Statement.class, new StandIn(d_h2, forward(method, args), null));
    }
    if (name.equals("getMetaData")) {
      return proxy(DatabaseMetaData.class, new StandIn(d_h2, forward(method, args), d_sql));
    }
    if (name.equals("getURL") && d_target instanceof DatabaseMetaData) {
      return d_sql;
    }
    if (args != null && args.length > 0 && args[0] instanceof String) {
      String sql = (String) args[0];
      if (name.startsWith("prepare") && isProcedural(sql)) {
        return proxy(CallableStatement.class, new StandIn(d_h2, null, sql));
      }
      if (name.startsWith("execute") || name.equals("addBatch")) {
        if (isProcedural(sql)) {
          if (name.equals("executeQuery")) {
            throw new SQLException("not a query: " + sql);
          }
          run(d_h2, sql, new HashMap());
          return noResult(method);
        }
        args[0] = translate(sql);
        if (args[0] == null) {
          return noResult(method);
        }
      } else if (name.startsWith("prepare") || name.equals("nativeSQL")) {
        String translated = translate(sql);
        args[0] = translated == null ? "SELECT 0 FROM DUAL WHERE 1 = 0" : translated;
      }
    }
    return forward(method, args);
  }

  private Object forward(Method method, Object[] args) throws Throwable
  {
    try {
      return method.invoke(d_target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /** A call or a PL/SQL block, prepared: keeps its parameters and runs on execute. */
  private Object invokeDeferred(Method method, Object[] args) throws SQLException
  {
    String name = method.getName();
    if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
      d_params.put(args[0], name.equals("setNull") ? null : args[1]);
      return null;
    }
    if ((name.equals("execute") || name.equals("executeUpdate")) && args == null) {
      run(d_h2, d_sql, d_params);
      return noResult(method);
    }
    if (name.equals("clearParameters")) {
      d_params.clear();
      return null;
    }
    if (name.equals("close")) {
      d_closed = true;
      return null;
    }
    if (name.equals("isClosed")) {
      return Boolean.valueOf(d_closed);
    }
    if (name.equals("getUpdateCount")) {
      return Integer.valueOf(-1);
    }
    if (name.equals("getMoreResults")) {
      return Boolean.FALSE;
    }
    if (name.equals("getResultSet")) {
      return null;
    }
    throw new SQLFeatureNotSupportedException(name + " is not supported by the Oracle stand-in for: " + d_sql);
  }

  private static Object noResult(Method method)
  {
    Class type = method.getReturnType();
    if (type == boolean.class) {
      return Boolean.FALSE;
    }
    if (type == int.class) {
      return Integer.valueOf(0);
    }
    if (type == long.class) {
      return Long.valueOf(0);
    }
    return null;
  }

  static boolean isProcedural(String sql)
  {
    return CALL.matcher(sql).matches() || BLOCK.matcher(sql).matches();
  }

  /** @return the statement (or statements) as H2 takes it, or null for one that is accepted and does nothing */
  static String translate(String sql)
  {
    Matcher m = SET_SCHEMA.matcher(sql);
    if (m.matches()) {
      return "SET SCHEMA " + m.group(1);
    }
    if (ACCEPTED.matcher(sql).matches()) {
      return null;
    }
    m = ADD_PRIMARY_KEY.matcher(sql);
    if (m.matches()) {
      // H2 runs the statements of one text in order, the key last
      String[] columns = m.group(2).split(",");
      StringBuffer statements = new StringBuffer();
      for (int i = 0; i < columns.length; i++) {
        statements.append("ALTER TABLE " + m.group(1) + " ALTER COLUMN " + columns[i].trim() + " SET NOT NULL; ");
      }
      return statements.append(sql).toString();
    }
    return sql;
  }

  /** Executes one statement of any kind the stand-in carries. */
  static void execute(Connection h2, String sql) throws SQLException
  {
    if (isProcedural(sql)) {
      run(h2, sql, new HashMap());
      return;
    }
    String translated = translate(sql);
    if (translated != null) {
      Statement statement = h2.createStatement();
      try {
        statement.execute(translated);
      } finally {
        statement.close();
      }
    }
  }

  /** Runs a packaged procedure call or an anonymous PL/SQL block. */
  static void run(Connection h2, String sql, Map params) throws SQLException
  {
    Matcher m = CALL.matcher(sql);
    if (m.matches()) {
      Routines.call(h2, m.group(1), arguments(h2, m.group(2), params));
      return;
    }
    String block = bind(sql, params);
    m = IF_COUNT.matcher(block);
    if (m.matches()) {
      int count = ((Number) queryAll(h2, "SELECT COUNT(*) " + m.group(2)).get(0)).intValue();
      if (m.group(3).equals(">") ? count > 0 : count == 0) {
        execute(h2, m.group(4) != null ? m.group(4).replace("''", "'") : m.group(5));
      }
      return;
    }
    m = CURSOR_LOOP.matcher(block);
    if (m.matches()) {
      List statements = queryAll(h2, "SELECT " + m.group(5) + " FROM (" + m.group(2) + ") " + m.group(3));
      for (int i = 0; i < statements.size(); i++) {
        execute(h2, (String) statements.get(i));
      }
      return;
    }
    throw new SQLException("the Oracle stand-in does not carry this PL/SQL block: " + sql);
  }

  /** @return the first column of every row of the query */
  private static List queryAll(Connection h2, String query) throws SQLException
  {
    List result = new ArrayList();
    Statement statement = h2.createStatement();
    try {
      ResultSet rs = statement.executeQuery(query);
      while (rs.next()) {
        result.add(rs.getObject(1));
      }
    } finally {
      statement.close();
    }
    return result;
  }

  /** The arguments of a call: bound parameters for '?', the others evaluated by H2. */
  private static Object[] arguments(Connection h2, String list, Map params) throws SQLException
  {
    List result = new ArrayList();
    if (list != null && list.trim().length() > 0) {
      int bound = 0;
      List parts = split(list);
      for (int i = 0; i < parts.size(); i++) {
        String part = ((String) parts.get(i)).trim();
        if (part.equals("?")) {
          Object value = params.get(Integer.valueOf(++bound));
          result.add(value instanceof Array ? ((Array) value).getArray() : value);
        } else {
          result.add(queryAll(h2, "SELECT " + part + " FROM DUAL").get(0));
        }
      }
    }
    return result.toArray();
  }

  /** Splits at the commas outside quotes and parentheses. */
  private static List split(String list)
  {
    List parts = new ArrayList();
    int depth = 0;
    boolean quoted = false;
    int start = 0;
    for (int i = 0; i < list.length(); i++) {
      char c = list.charAt(i);
      if (c == '\'') {
        quoted = !quoted;
      } else if (!quoted && c == '(') {
        depth++;
      } else if (!quoted && c == ')') {
        depth--;
      } else if (!quoted && depth == 0 && c == ',') {
        parts.add(list.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(list.substring(start));
    return parts;
  }

  /** Puts the bound parameters into the text as literals. */
  private static String bind(String sql, Map params) throws SQLException
  {
    StringBuffer result = new StringBuffer();
    boolean quoted = false;
    int bound = 0;
    for (int i = 0; i < sql.length(); i++) {
      char c = sql.charAt(i);
      if (c == '\'') {
        quoted = !quoted;
      }
      if (c == '?' && !quoted) {
        result.append(literal(params.get(Integer.valueOf(++bound))));
      } else {
        result.append(c);
      }
    }
    return result.toString();
  }

  private static String literal(Object value) throws SQLException
  {
    if (value == null) {
      return "NULL";
    }
    if (value instanceof Number) {
      return value.toString();
    }
    if (value instanceof java.util.Date) {
      return "TIMESTAMP '" + new Timestamp(((java.util.Date) value).getTime()) + "'";
    }
    if (value instanceof String) {
      return "'" + ((String) value).replace("'", "''") + "'";
    }
    throw new SQLException("the Oracle stand-in cannot put a " + value.getClass().getName() + " into a PL/SQL block");
  }

  private final Connection d_h2;
  private final Object d_target;
  /** the statement of a prepared call or block; the Oracle URL for a connection and its metadata */
  private final String d_sql;
  private final Map d_params = new HashMap();
  private boolean d_closed = false;
}
