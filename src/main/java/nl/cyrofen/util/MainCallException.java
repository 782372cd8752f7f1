/*
 * Unchecked exception that carries an integer status code next to its message; code() returns the
 * value chosen at construction. When no code is passed, the code is OK (0).
 */
package nl.cyrofen.util;

public class MainCallException extends RuntimeException
{
    public static final int     OK                      = 0;
    /**
     * Every code after OK is an offset from USAGE, so DATABASEFULL, for example, is 43 + 14 = 57.
     */
    public static final int     USAGE                   = 43;
    public static final int     MAPPERCFGINCORRECT      = USAGE + 1;
    public static final int     INVALIDCHUNKS           = USAGE + 2;
    public static final int     COULDNOTOPENLOG         = USAGE + 3;
    public static final int     SUBMAPPERNOTFOUND       = USAGE + 4;
    public static final int     CHUNKFILEERROR           = USAGE + 5;
    public static final int     SUBMAPPERNOMSGFILE      = USAGE + 6;
    public static final int     SUBMAPPERERROR          = USAGE + 7;
    public static final int     BCPERROR                = USAGE + 8;
    public static final int     POSTPROCESSINGERROR     = USAGE + 9;
    public static final int     POLICYERROR             = USAGE + 10;
    public static final int     AGGREGATIONERROR        = USAGE + 11;
    public static final int     ACTIVATEERROR           = USAGE + 12;
    public static final int     NOMAPPEDEVENTS          = USAGE + 13;
    public static final int     DATABASEFULL            = USAGE + 14;
    public static final int     NOLOGDATATOMAP          = USAGE + 15;
    /**
     * Offset 16 is UNEXPECTEDEXCEPTION, declared last, so despite the declaration order the codes
     * still run from 43 to 62 without gaps.
     */
    public static final int     INSUFFICIENTDISKSPACE   = USAGE + 17;
    public static final int     EXCERPTFAILURE          = USAGE + 18;
    public static final int     INVALIDGENSUBINI        = USAGE + 19;
    public static final int     UNEXPECTEDEXCEPTION     = USAGE + 16;
    private int d_code;

    public MainCallException()
    {
        super();
        d_code = OK;
    }
    
    /**
     * Sets only the message, so code() returns OK for this exception.
     */
    public MainCallException(String message)
    {
        super (message);
        d_code = OK;
    }
    
    public MainCallException(String message, int code)
    {
        super (message);
        d_code = code;
    }
    
    public int code()
    {
        return d_code;
    }
}
