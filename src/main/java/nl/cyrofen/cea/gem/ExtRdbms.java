/*
 * Declares the dialect hooks the visitors use to build statements. These cover keywords for views
 * and stored procedures and their parts, schema naming, and existence-check prefixes that endIf
 * closes.
 */
package nl.cyrofen.cea.gem;

import nl.cyrofen.rdbms.Rdbms;

public interface ExtRdbms extends Rdbms {
    
    /**
     * Codes for kinds of stored program, passed to getStoredType to get the dialect keyword.
     */
    int INT_TYPE_PACKAGE= 101;
    int INT_TYPE_PROCEDURE= 102;
    int INT_TYPE_FUNCTION= 103;
    
    String STR_NEWLINE= System.getProperty("line.separator");
    
    String getCreateSp();
    String getCreateView();
    String getPkIndexClause();
    String getStoredType(int type);
    String getSchemaRole();
    String getGenericSchemaName();
    String getReturn(String ret);
    String getEndStmt();
    String getLocalDeclare();
    String getLocalSeperator();
    String getBegin();
    String getEnd();
    String ifIndexExists(String indexDeclaration, boolean bExists);
    String ifPKConstraintExists(String constraint, boolean bExists);
    String ifFKConstraintExists(String constraint, boolean bExists);
    String ifRecordExists(String table, String column, String value, boolean bExists);
    String endIf();
    String checkForSliding(String stmt);
    String getCascadeDeleteClause();
    
}
