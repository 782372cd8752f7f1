package nl.cyrofen.rdbms;

import java.sql.Date;
import java.sql.Types;
import java.util.List;

/**
 *  Class used for building query with optional arrays or string parameters.
 *  If you use arrays as parameters, you need to specify the name of the
 *  database array type as the descriptor String.
 *  If you use a TYPE as a parameter in a call to a stored procedure,
 *  you also need to specify the name of the type <em>in all capitals</em>
 *  as a String.
 */
public class InParam {
    /**
     * At most one of d_value, d_intArray and d_strArray is set, depending on which constructor
     * ran.
     */
    private Object d_value = null;
    private int []d_intArray = null;
    private String []d_strArray = null;
    /**
     * This is the caller's type object for the value constructors, and an Integer holding
     * Types.ARRAY for the array constructors.
     */
    private Object d_type;
    /**
     * Defaults to "", so the two-argument constructor never leaves it null. The three-argument
     * constructor overwrites it with whatever is passed, including null.
     */
    private String d_descriptor = "";

  /**
   * Creates an InParam object with a value, type and descriptor
   * to pass to a method with an optional Array parameter.
   * @param p_value  an object or a TYPE (for example a list) used to fill the
   *  				 column in the database
   * @param p_type   the type of the variable represented as int or String
   *               (in that case the type is a name of a type in the
   *               database). Valid types are: Integer, String, Date or PLSQL-TYPE
   * @param p_descriptor the descriptor name
   * @exception nl.cyrofen.rdbms.RdbmsException is thrown
   * @see nl.cyrofen.rdbms.InParam
   */
    public InParam(Object p_value, Object p_type, String p_descriptor) throws RdbmsException {
       // The List check in the two-argument constructor runs before the descriptor is stored, so
       // an invalid pair never gets a descriptor.
       this(p_value, p_type);
       d_descriptor = p_descriptor;
    }

  /**
   * Creates an InParam object with an array of int-parameters and a descriptor
   * to pass to a method with an optional Array parameter.
   * @param p_intArray  An array of int values used to fill the column in the database.
   * Only values of type ARRAY can be assigned with this method
   * @param p_descriptor the descriptor name of the array type in the database.
   * @exception nl.cyrofen.rdbms.RdbmsException is thrown
   * @see nl.cyrofen.rdbms.InParam
   */
    public InParam(int[] p_intArray, String p_descriptor) throws RdbmsException {
       d_intArray = p_intArray;
       // Stored as a type code here, but getSQLType classifies by the Java class of the type
       // object. Passing this object to getSQLType gives Types.INTEGER, not Types.ARRAY.
       d_type = new Integer(Types.ARRAY);
       d_descriptor = p_descriptor;
    }

  /**
   * Creates an InParam object with an array of String-parameters and a descriptor
   * to pass to a method with an optional Array parameter.
   * @param p_strArray  An array of String values to put in a column in a table.
   * Only values of type ARRAY can be assigned with this method
   * @param p_descriptor the descriptor name of the array type in the database.
   * @exception nl.cyrofen.rdbms.RdbmsException is thrown
   * @see nl.cyrofen.rdbms.InParam
   */
    public InParam(String[] p_strArray, String p_descriptor) throws RdbmsException {
       d_strArray = p_strArray;
       d_type = new Integer(Types.ARRAY);
       d_descriptor = p_descriptor;
    }

  /**
   * Creates an InParam object with a value and type to pass to a method with
   * an optional Array parameter.
   * @param p_value  an object or a TYPE (for example, a list) to put in the
   *  			   column in the database.
   * @param p_type   the type of the variable represented as int or String
   *               (in that case the type is a name of a type in the
   *               database). Valid types are: Integer, String, Date or PLSQL-TYPE
   * @exception nl.cyrofen.rdbms.RdbmsException is thrown when the type is a List
   *            but the value is not
   * @see nl.cyrofen.rdbms.InParam
   */
    public InParam(Object p_value, Object p_type) throws RdbmsException {
  	   // ARRAY is chosen only when p_type itself is a List. The value must then also be a List,
  	   // and a null value fails this check too.
  	   if (getSQLType(p_type) == Types.ARRAY && (! (p_value instanceof List))) {
   	     throw new RdbmsException("Parameters of type 'Types.ARRAY' should be instance of java.util.List");
         }
       d_value = p_value;
       d_type = p_type;
    }

    /**
     * Classifies by the runtime class of p_type, not by its value. A null or unknown type gives
     * Types.OTHER.
     */
    static int getSQLType(Object p_type) {
       if (p_type instanceof String) return Types.VARCHAR;
       if (p_type instanceof Integer) return Types.INTEGER;
       // java.sql.Date extends java.util.Date, so the next check would also catch it. Both map to
       // DATE.
       if (p_type instanceof Date) return Types.DATE; 
       if (p_type instanceof java.util.Date) return Types.DATE;
       if (p_type instanceof List) return Types.ARRAY;
       return Types.OTHER;
    }

  /**
   * Returns the value of the InParam.
   * @return  Object of the InParam
   * @see nl.cyrofen.rdbms.InParam#getValue
   */
    public Object getValue() {
       return d_value;
    }

  /**
   * Returns the int-array of the InParam.
   * @return  int-array of the InParam
   * @see nl.cyrofen.rdbms.InParam#getValue
   */
    public int [] getIntArray() {
       return d_intArray;
    }

  /**
   * Returns the String-array of the InParam.
   * @return String-array-value of the InParam
   * @see nl.cyrofen.rdbms.InParam#getValue
   */
    public String[] getStrArray() {
       return d_strArray;
    }

  /**
   * Returns the type of the InParam
   * @return  type of the InParam
   */
    public Object getType() {
       return d_type;
    }

  /**
   * Returns the descriptor-name.
   * @return  String which contains the descriptor-name.
   */
    public String getDescriptor() {
       return d_descriptor;
    }

  /**
   * Checks whether all the variables of the InParam are null.
   * @return  a boolean true if all the variables of the InParam are null,
   *          false otherwise.
   */
    public boolean isNull() {
       // Type and descriptor are ignored here, so a parameter built with a null value counts as
       // null whatever its type.
       return getValue() == null && getIntArray() == null && getStrArray() == null;
    }
}
