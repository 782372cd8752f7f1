/*
 * Supplies the Sybase-specific SQL pieces of the ExtRdbms contract on top of the Sybase base
 * class. Most methods return fixed keywords or empty strings, so no return clause, block
 * delimiters, index clause or statement terminator is produced for this database. The ifXxxExists
 * builders return a one-line "if [not] exists (select ...)" guard that ends in
 * ExtRdbms.STR_NEWLINE, ready to prefix the statement it protects.
 */
package nl.cyrofen.cea.gem;

import java.util.StringTokenizer;

import nl.cyrofen.rdbms.Sybase;

/**
* Class  for Rdbms dependend specificities of SyBase 
*/
public class ExtSybase extends Sybase implements ExtRdbms
{
    private static final String STR_RETURN      = "";
    private static final String STR_DECLARE     = "declare ";
    private static final String STR_SEPERATOR   = ", ";
    private static final String STR_BEGIN       = "";
    private static final String STR_END         = "";
    private static final String STR_CREATE      = "CREATE";
    private static final String STR_IDX_CLAUSE  = "";
    private static final String STR_END_STMT    = "";
    private static final String STR_DATABASE_ROLE = "auditor";

    public ExtSybase( )
    {  
    }

    /**
     * Maps a stored-object kind to the keyword used to create it: procedures and functions both
     * become "PROCEDURE", while the package kind and any unknown value give null.
     */
    public final String getStoredType( int iType)
    {
        switch( iType)
        {
        case ExtRdbms.INT_TYPE_PACKAGE:
            return null;
        case ExtRdbms.INT_TYPE_PROCEDURE:
            return "PROCEDURE";
        case ExtRdbms.INT_TYPE_FUNCTION:
            return "PROCEDURE";
        }
        return null;
    }

    public final String getCreateSp( )
    {
        return STR_CREATE;
    }

    public final String getCreateView( )
    {
        return STR_CREATE;
    }


    public final String getPkIndexClause( )
    {
        return STR_IDX_CLAUSE;
    }

    public final String getSchemaRole()
    {
        return STR_DATABASE_ROLE;
    }

    public final String getGenericSchemaName()
    {
        return "";
    }

    /**
     * Always returns the empty STR_RETURN, whatever strType is.
     */
    public final String getReturn(String strType )
    {
        return STR_RETURN;
    }

    public final String getLocalDeclare( )
    {
        return STR_DECLARE;
    }

    public final String getLocalSeperator( )
    {
        return STR_SEPERATOR;
    }


    public final String getBegin( )
    {
        return STR_BEGIN;
    }

    public final String getEnd( )
    {
        return STR_END;
    }


    public final String getEndStmt( )
    {
        return STR_END_STMT;
    }


    /**
     * Example: ("ix_a", false) gives "if not exists (select * from sysindexes where name='ix_a')"
     * followed by STR_NEWLINE; the name is pasted in as it stands.
     */
    public String ifIndexExists(String strIndexName, boolean bExists )
    {
        String      strRuntime = "";

        if( bExists )
            strRuntime += "if";
        else
            strRuntime += "if not";
        strRuntime += " exists (select * from sysindexes where name='"
                            + strIndexName + "')" + ExtRdbms.STR_NEWLINE;
        return strRuntime;
    }



    public String ifPKConstraintExists(String strConstraintName, boolean bExists )
    {
        String      strRuntime = "";

        if( bExists )
            strRuntime += "if";
        else
            strRuntime += "if not";
        strRuntime += " exists (select * from sysindexes where name='"
                            + strConstraintName + "')" + ExtRdbms.STR_NEWLINE;
        return strRuntime;
    }

    /**
     * Same shape as the index check, but the name is looked up in sysobjects.
     */
    public String ifFKConstraintExists(String strConstraintName, boolean bExists )
    {
        String      strRuntime = "";

        if( bExists )
            strRuntime += "if";
        else
            strRuntime += "if not";
        strRuntime += " exists (select * from sysobjects where name='"
                            + strConstraintName + "')" + ExtRdbms.STR_NEWLINE;
        return strRuntime;
    }



    /**
     * Pairs comma-separated columns with values by position into a where clause, e.g. ("t",
     * "id,name", "1,'x'", true) gives "if exists ( select * from t where id=1 and name='x')" plus
     * STR_NEWLINE. Empty strColumns gives no where clause.
     */
    public String ifRecordExists(   String strTable,
                                    String strColumns,
                                    String strValues,
                                    boolean bExists )
    {
        String      strRuntime = "";
        String      strClause = "where ";
        StringTokenizer strTokColumns;
        StringTokenizer strTokValues;

        strTokColumns = new StringTokenizer( strColumns, ",");
        strTokValues = new StringTokenizer( strValues, ",");
        // The column tokens drive the loop, so extra values are ignored and too few values make
        // nextToken throw NoSuchElementException; a value that holds a comma is split in two.
        while (strTokColumns.hasMoreTokens())
        {
            strRuntime += strClause 
                        + strTokColumns.nextToken() + "=" + strTokValues.nextToken();
            strClause = " and ";
        }
        if (bExists)
            strRuntime = "if exists " + "(" + " select * from " + strTable + " " +strRuntime + ")" + ExtRdbms.STR_NEWLINE;
        else
            strRuntime = "if not exists " + "(" + " select * from " + strTable + " " +strRuntime + ")" + ExtRdbms.STR_NEWLINE;

        return strRuntime;
    }


    /**
     * Closes a guard with the same empty STR_END_STMT that getEndStmt returns.
     */
    public String endIf(          )
    {
        return STR_END_STMT;
    }

    /**
     * Hands the statement back unchanged.
     */
    public String checkForSliding( String strStatement )
    {
        return strStatement;
    }

    public String getCascadeDeleteClause()
    {
        return "";
    }

}
