/*
 * Holds the prefix type and four name prefixes, a full and a short one each for tables and
 * constraints, which visitors put in front of object names. setPrefixType must be called before
 * setPrefixes, which looks up all four prefixes from the database layer for that type.
 */
package nl.cyrofen.cea.gem;

import nl.cyrofen.rdbms.RdbmsException;

abstract public class Prefix
{
  protected String d_strPrefixType = "";
  protected String d_strPreTableFull = "";
  protected String d_strPreTableShort = "";
  protected String d_strPreConstFull = "";
  protected String d_strPreConstShort = "";

  protected final void setPrefixType(String strPrefixType)
    { d_strPrefixType = strPrefixType;
    }

  protected final void setPrefix(String strFullPreTable, String strShortPreTable,
      String strFullPreConstraint, String strShortPreConstraint)
    throws GemException
    { d_strPreTableFull = strFullPreTable;
      d_strPreTableShort = strShortPreTable;
      d_strPreConstFull = strFullPreConstraint;
      d_strPreConstShort = strShortPreConstraint;

      checkPrefix(d_strPreTableFull, "full table");
      checkPrefix(d_strPreConstFull, "full constraint");
      checkPrefix(d_strPreTableShort, "short table");
      checkPrefix(d_strPreConstShort, "short constraint");
    }

  /**
   * Only null is rejected; an empty prefix is accepted and leaves names bare.
   */
  protected final static void checkPrefix(String strPrefix, String strType)
    throws GemException
    { if (strPrefix == null)
        throw(new GemException("incorrect " + strType + " prefix: " + strPrefix));
    }

  public void setPrefixes(ExtRdbms dbs)
      throws GemException
  {
    try {
      if (dbs == null)
        throw(new GemException("ExtRdbms not initialized yet"));
      // Lookup failures from the database layer are rethrown as a GemException whose message is
      // the RdbmsException's string form.
      setPrefix(
              dbs.getDatabaseTablePrefix(d_strPrefixType),
            dbs.getTablePrefix(d_strPrefixType),
              dbs.getDatabaseConstraintPrefix(d_strPrefixType),
              dbs.getConstraintPrefix(d_strPrefixType)
            );
      }
      catch (RdbmsException e)
      { throw(new GemException("" + e));
      }
  }
}
