package nl.cyrofen.cea.gem;

import java.util.Iterator;

/**
 * This Visitor generates the statements to modify the table data desc part for the specified Rdbms.
 * Each column is changed with an "alter table ... MODIFY" statement.
 */
public class UpdateVisitor extends AbstractVisitor
{


    /**
     * Constructor.
     * 
     * @param dbs the database to execute the statement on.
     * @param crttable storage for the table statements.
     * @param crtindex storage for the index statements.
     * @param crtconstr storage for the constraint statements.
     * @param crtview storage for the view statements.
     * @param crtproc storage for the procedure statements.
     */
    public UpdateVisitor (ExtRdbms dbs, QueryStorage crttable, QueryStorage crtindex
		,QueryStorage crtconstr, QueryStorage crtview, QueryStorage crtproc) throws GemException
    {
        super(dbs, crttable, crtindex, crtconstr, crtview, crtproc);
    }

    /**
     * Visitor method for GEM database. triggers the table loop and adds some
     * general statements.
     * 
     * @param db GemDb as passed by the accept method in GemDb.
     */
    public void visit(GemDb db) throws GemException
    {
		//here some general statements
		handleTableExecute("set serveroutput on\nWHENEVER SQLERROR EXIT SQL.SQLCODE;");
        // Prefixes must be set before the table loop, because visit(GemTable) reads
        // d_strPreTableFull.
        this.setPrefixType(db.prefixType());
        this.setPrefixes(d_dbs);
        Iterator i = db.tablenames();
        while (i.hasNext())
        {
            GemTable table = db.getTable((String)i.next());

            /* Handle the incoming table */
            table.accept(this);

        }
    }

    /**
     * Visitor method for a table. Adds a statement modifying each column of the table.
     * 
     * @param table GemTable as passed by the accept method in GemTable.
     */
    public void visit(GemTable table) throws GemException
    {
		String strTblname = table.getName();

		//this one is for columns
		Iterator i = table.columnnames();
		StringBuffer statement;
		while (i.hasNext())
		{
			String strColName = (String)i.next();
			GemColumn column = table.getColumn(strColName);
			// One PL/SQL block per column; running the ALTER through execute immediate lets its
			// error be trapped. E.g. table EMP, column NAME, type VARCHAR2(40) gives "alter table
			// <prefix>EMP MODIFY (NAME VARCHAR2(40))".
			statement=new StringBuffer();
				statement.append("declare\n");
				statement.append("sqlstm varchar2(2000) := 'alter table ");
				statement.append(d_strPreTableFull);statement.append(strTblname);
				statement.append(" MODIFY"); 
				statement.append(" (").append(strColName).append(" ").append(column.getType());
				statement.append(")';\n");
				statement.append("begin\n\tbegin\n");
				statement.append("\t\texecute immediate sqlstm;\n");	
				statement.append("\t\texception\n\t\t\twhen others then\n");
				// these errors are reported but not raised
				statement.append("\t\t\t\tif sqlcode in (-1442,-1439,-1451,-02272)");
				statement.append("\t\t\t\tthen\n");
				statement.append("\t\t\t\t\tdbms_output.put_line('Exception passed:");
				statement.append("'||SUBSTR(SQLERRM,1,250));\n");
				statement.append("\t\t\t\telse\n"); 
				statement.append("\t\t\t\t\tdbms_output.put_line('Exception faild:");
				statement.append(" '||SUBSTR(SQLERRM,1,250));\n");
				// Any other error is re-raised, and the WHENEVER SQLERROR line written first makes
				// the script exit with that code.
				statement.append("\t\t\t\t\traise;\n");
				statement.append("\t\t\t\tend if;\n");
				statement.append("\tend;\n");
				statement.append("end;");
			handleTableExecute(statement.toString());
		}
    }

}
