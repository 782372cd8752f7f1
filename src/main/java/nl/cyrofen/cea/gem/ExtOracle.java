/*
 * Supplies the Oracle wording for each ExtRdbms hook on top of the Oracle base class. The
 * existence checks return the head of an anonymous PL/SQL block that counts matching rows in a
 * data dictionary view and opens an execute immediate string literal. endIf closes that literal,
 * the if and the block, so a caller places its statement between the two. Schema-qualified names
 * and the role name fall back to SQL*Plus substitution variables when no database name is set.
 */
package nl.cyrofen.cea.gem;

import java.util.StringTokenizer;

import nl.cyrofen.rdbms.Oracle;

public class ExtOracle extends Oracle implements ExtRdbms {
    
    private static final String STR_RETURN = "RETURN";
    private static final String STR_DECLARE = "";
    private static final String STR_SEPERATOR = "; ";
    private static final String STR_BEGIN = "BEGIN";
    private static final String STR_END = "END; ";
    private static final String STR_CREATE_OR_REPLACE = "CREATE OR REPLACE";
    private static final String STR_IDX_CLAUSE = "USING INDEX";
    private static final String STR_END_STMT = ";";
    
    /**
     * Maps the ExtRdbms type codes to Oracle keywords; any other code yields null.
     */
    public final String getStoredType(int type) {
        String clause = null;
        switch (type) {
        case ExtRdbms.INT_TYPE_PACKAGE:
            clause = "PACKAGE";
            break;
        case ExtRdbms.INT_TYPE_PROCEDURE:
            clause = "PROCEDURE";
            break;
        case ExtRdbms.INT_TYPE_FUNCTION:
            clause = "FUNCTION";
            break;
        default:
            clause = null;
            break;
        }
        return clause;
    }
    
    public final String getCreateSp() {
        return STR_CREATE_OR_REPLACE;
    }
    
    public final String getCreateView() {
        return "CREATE OR REPLACE FORCE";
    }
    
    public final String getPkIndexClause() {
        return STR_IDX_CLAUSE;
    }
    
    public final String getSchemaRole() {
        // For example, database SALES gives CEA_SALES_ROLE. With no database, &&DATABASE is left
        // for SQL*Plus to fill in, and its trailing period ends the variable name.
        return "CEA_" + (d_strDatabase == null ? "&&DATABASE." : d_strDatabase) + "_ROLE";
    }
    
    public final String getGenericSchemaName() {
        // With no database, two periods are needed: the first ends the substitution variable and
        // the second separates schema from object. With a database it gives, for example,
        // "SALES.".
        return d_strDatabase == null ? "&&DATABASE.." : d_strDatabase + ".";
    }
    
    public final String getReturn(String returns) {
        return STR_RETURN+" "+returns;
    }
    
    public final String getLocalDeclare(){
        return STR_DECLARE;
    }
    
    public final String getLocalSeperator(){
        return STR_SEPERATOR;
    }
    
    public final String getBegin(){
        return STR_BEGIN;
    }
    
    public final String getEnd(){
        return STR_END;
    }

    public final String getEndStmt(){
        return STR_END_STMT;
    }
    
    /**
     * bExists true runs the wrapped statement only when the index is present, as the drops use it.
     * False runs it only when the index is absent, as the creates use it. The name is compared in
     * upper case.
     */
    public String ifIndexExists(String indexDeclaration,boolean bExists){
        String bit;
        if (bExists){
           bit= " if ( icount > 0) then";
        } else {
            bit=" if ( icount = 0) then";
        }
        // The statement that follows sits inside a quoted literal, so any single quote in it must
        // be doubled for the block to parse.
        String oracle = "DECLARE" +STR_NEWLINE+ " icount number(1);" +STR_NEWLINE+
        	"BEGIN" +STR_NEWLINE+ " select count(*) " +STR_NEWLINE+ " into icount "+STR_NEWLINE +
        	" from all_indexes " +STR_NEWLINE+
        	" where index_name=upper('"+indexDeclaration+"');"+STR_NEWLINE+
        	bit+STR_NEWLINE+"execute immediate '"+STR_DECLARE;
        
        return oracle;
    }
    
    public String ifPKConstraintExists(String constraint,boolean bExists){
        String bit;
        if (bExists){
           bit= " if ( icount > 0) then";
        } else {
            bit=" if ( icount = 0) then";
        }
        // Same block as ifIndexExists, but counted in all_constraints and limited to primary key
        // constraints by type P.
        String oracle = "DECLARE" +STR_NEWLINE+ " icount number(1);" +STR_NEWLINE+
        	"BEGIN" +STR_NEWLINE+ " select count(*) " +STR_NEWLINE+ " into icount "+STR_NEWLINE +
        	" from all_constraints " +STR_NEWLINE+
        	" where constraint_name=upper('"+constraint+"')"+STR_NEWLINE+
        	" and constraint_type='P';"+STR_NEWLINE+
        	bit+STR_NEWLINE+"execute immediate '"+STR_DECLARE;
        
        return oracle;
    }

    public String ifFKConstraintExists(String constraint,boolean bExists){
    	String bit;
    	if (bExists){
    		bit= " if ( icount > 0) then";
    	} else {
    		bit=" if ( icount = 0) then";
    	}
    	// Foreign key constraints have type R in all_constraints.
    	String oracle = "DECLARE" +STR_NEWLINE+ " icount number(1);" +STR_NEWLINE+
    	"BEGIN" +STR_NEWLINE+ " select count(*) " +STR_NEWLINE+ " into icount "+STR_NEWLINE +
    	" from all_constraints " +STR_NEWLINE+
    	" where constraint_name=upper('"+constraint+"')"+STR_NEWLINE+
    	" and constraint_type='R';"+STR_NEWLINE+
    	bit+STR_NEWLINE+"execute immediate '"+STR_DECLARE;

    	return oracle;
    }
        
    
    public String ifRecordExists(String table, String columns, String values,boolean bExists){
        String bit;
        String where="";
        String and="where ";
        // Columns and values are split on commas and paired by position. For example, columns
        // "A,B" and values "1,'x'" give "where A=1" and "and B='x'" on separate lines. A value
        // containing a comma is split too, and fewer values than columns throws
        // NoSuchElementException.
        StringTokenizer col = new StringTokenizer(columns, ",");
        StringTokenizer val = new StringTokenizer(values, ",");
        while(col.hasMoreTokens()){
        	where=STR_DECLARE+where+and+col.nextToken()+"="+ val.nextToken()+STR_NEWLINE;
            and="and ";
        }
        
        if (bExists){
           bit= " if ( icount > 0) then";
        } else {
            bit=" if ( icount = 0) then";
        }
        // Unlike the other checks, this block ends after the if line and opens no execute
        // immediate literal.
        String oracle = "DECLARE" +STR_NEWLINE+ " icount number(10);" +STR_NEWLINE+
        	"BEGIN" +STR_NEWLINE+ " select count(*) " +STR_NEWLINE+ " into icount "+STR_NEWLINE +
            " from "+table+" " +STR_NEWLINE+
            where+";"+STR_NEWLINE+
        	bit+STR_NEWLINE+
        	STR_DECLARE;
        
        return oracle;
    }
    
    public String endIf(){
        // Closes the literal opened by an if*Exists prefix, then the if, then the PL/SQL block.
        return "';" +STR_NEWLINE+
        		"end if;" +STR_NEWLINE+
        		"END; ";
    }
    
    private static final String EOL = System.getProperty("line.separator");

    public String checkForSliding(String stmt) {
    	// Wraps stmt so that it executes only when the first SQL*Plus substitution parameter, &&1,
    	// is 0.
    	String start = "DECLARE sliding number(1) := &&1 ;" + EOL
    	+ "BEGIN" + EOL 
    	+ "  if (sliding = 0) then" + EOL
    	+ "    execute immediate '";
    	String end = "';" + EOL
    	+ "  end if;" + EOL
    	+ "END;";
		return start + stmt + end;
	}
    public String getCascadeDeleteClause() {
    	return " on delete cascade";
    }
}
