/* Stand-in for Oracle's thin JDBC driver (see OracleDriver): its type codes. */
package oracle.jdbc.driver;

public class OracleTypes
{
  public static final int CURSOR = -10;
}
