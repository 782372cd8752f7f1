/*
 * Generates CREATE statements for a GemDb model by walking it as a visitor. visit(GemDb) visits
 * every table, then every index, then every view, then every procedure. Each visit builds one SQL
 * string from the element and from dialect text supplied by the ExtRdbms, then passes it to the
 * handle*Execute method for its kind. Foreign keys and non-inline primary keys are sent as
 * separate alter table statements, guarded by the dialect's existence checks. m_bPkInline, fixed
 * at construction, chooses between that and a constraint inside create table.
 */
package nl.cyrofen.cea.gem;

import java.util.Iterator;

import nl.cyrofen.util.IniProperties;

public class CreationVisitor extends AbstractVisitor {
    
    /**
     * When true, the primary key is declared inside the create table statement. When false, it is
     * added afterwards by a guarded alter table passed to handleIndexExecute.
     */
    private boolean m_bPkInline = false;
    
    public CreationVisitor(ExtRdbms dbs, boolean pkInline) throws GemException {
        super(dbs);
        m_bPkInline  = pkInline;
    }

    public CreationVisitor(ExtRdbms dbs, boolean  pkInline, QueryStorage storage)
            throws GemException {
        super(dbs, storage);
        m_bPkInline = pkInline;
        
    }

    public CreationVisitor(ExtRdbms dbs, boolean  pkInline, QueryStorage tablestorage,
            QueryStorage indexstorage, QueryStorage constraintstorage,
            QueryStorage viewstorage, QueryStorage procstorage)
            throws GemException {
        super(dbs, tablestorage, indexstorage, constraintstorage, viewstorage,
                procstorage);
        m_bPkInline = pkInline;
        
    }

    public final void visit(GemDb db) throws GemException {
        // Runs before any element is visited, so the prefix state is in place before the table and
        // index statements are built; those statements embed d_strPreTableFull and
        // d_strPreConstFull.
        setPrefixType(db.prefixType());
        setPrefixes(d_dbs);
        // Tables are handed on first, then indexes, views and procedures, each kind in the order
        // the GemDb iterators yield them.
        Iterator currentTab = db.tablenames();
        while (currentTab.hasNext()) {
            String tableName = (String) currentTab.next();
            GemTable table = db.getTable(tableName);
            table.accept(this);
        }
        
        Iterator currentInd= db.getIndex();
        while (currentInd.hasNext()) {
            GemIndex ind = (GemIndex)currentInd.next();
            ind.accept(this);
        }
        
        Iterator currentViews= db.viewnames();
        while(currentViews.hasNext()){
            String viewName= (String)currentViews.next();
            GemView g= db.getView(viewName);
            g.accept(this);
        }
        
        Iterator currentSP= db.procedures();
        while(currentSP.hasNext()) {
            GemProcedure p= (GemProcedure)currentSP.next();
            p.accept(this);
        }
        
        
    }

    public final void visit(GemTable table) throws GemException {
        // columnDeclarations stays null until the first column, so the list gets no leading comma.
        // constraints starts empty, so a table without a primary key adds nothing to create table.
        String columnDeclarations = null;
        String constraints = "";
        String fkconstraint = null;
        boolean done = false;

        String tableName = table.getName();
        String tableAlias = table.getAlias();
        Iterator currentColumn = table.columnnames();
        while (currentColumn.hasNext()) {
            String columnName = (String) currentColumn.next();
            GemColumn column = table.getColumn(columnName);
            String columnAlias = null;
            String refTable = column.getReferenceTable();
            String refColumn = column.getReferenceColumn();
            boolean isPrimary = column.isReferenced();
            boolean hasReference = (refTable != null && refColumn != null);
            boolean cascadeDelete = column.isCascadeDelete();

            String columnDeclaration = " " + columnName + " "
                    + column.getType();

            // Each declaration starts with a space and they are joined with ", ". For example,
            // columns id INTEGER and name VARCHAR(20) give " id INTEGER,  name VARCHAR(20)".
            columnDeclarations = (columnDeclarations == null) ? columnDeclaration
                    : columnDeclarations + ", " + columnDeclaration;
            if (hasReference == true) {
                // Each foreign key is emitted as its own statement as soon as its column is seen.
                // handleConstraintExecute therefore receives it before handleTableExecute receives
                // this table's create table.
                String fkName = nameForeignKey(tableAlias, column.getAlias(), column
                        .getRefTabAlias(), column.getRefColAlias());
                // The ifFKConstraintExists(name, false) prefix and the endIf suffix make the alter
                // run only when no such foreign key exists yet. The cascade clause is appended
                // only for cascade-delete columns.
                fkconstraint = d_dbs.ifFKConstraintExists(fkName, false)
                        + "alter table " + d_strPreTableFull + tableName
                        + " add constraint " + fkName + " foreign key "
                        + "(" + columnName + ")" + " references "
                        + d_strPreTableFull + refTable + "(" + refColumn + ")"
                			+ (cascadeDelete ? d_dbs.getCascadeDeleteClause() : "")
                        + d_dbs.endIf();
                handleConstraintExecute(fkconstraint);
            }

            // only the first referenced column yields the primary key constraint
            if (isPrimary == true && done == false) {
                // The key column list comes from the "primary" entry of the "Table.<name>" section
                // of IniProperties, not from the flagged column. That column only supplies the
                // alias used in the constraint name.
                String primaryKeyColumns = new IniProperties("Table." + tableName,
                        SqlGenerator.STR_CLASSNAME).getProperty("primary");
	            columnAlias = column.getAlias();
	            if ( m_bPkInline ) {
	                // Kept for the end, where it is appended after the column list.
	                constraints = "constraint " + namePrimaryKey(tableAlias,columnAlias) + " primary key "
	                    + "(" + primaryKeyColumns + ") "
	                    + d_dbs.getPkIndexClause();
	            } else {
	                // Guarded like the foreign keys, so a primary key that already exists is left
	                // as it is.
	                String constraint = d_dbs.ifPKConstraintExists(namePrimaryKey(tableAlias,columnAlias),false) + "alter table "
	                        + d_strPreTableFull + tableName + " add constraint " + namePrimaryKey(tableAlias,columnAlias) + " primary key "
	                        + "(" + primaryKeyColumns + ")" + d_dbs.endIf();
	                handleIndexExecute(constraint);
	            }
	
	            // done stops any later referenced column from producing a second primary key.
	            done = true;
            }
        }

        String tableDeclarations = null;
        if ( m_bPkInline ) {
            // The separating comma is added only when a primary key constraint was built, so a
            // table without one gets a plain column list.
            tableDeclarations = "create table " + d_strPreTableFull
                    + tableName + " (" + columnDeclarations + (constraints.length() > 0 ? "," + constraints : "")
                    + ")";
        } else {
            tableDeclarations = "create table " + d_strPreTableFull
                    + tableName + " (" + columnDeclarations + ")";
        }
        handleTableExecute(tableDeclarations);
    }
    
    public final void visit(GemIndex index) throws GemException {
        String indexName = index.getName();
        String tableName = index.getTable();
        String columns = index.getColumnsString();
        String unique = index.getUniqueString();
        // For example, d_strPreConstFull "X" and index name "ORD" give "XI_ORD". DropVisitor
        // builds the same name, so its drop matches.
        String indexDeclaration = d_strPreConstFull + "I" + "_" + indexName;
        // getUniqueString is placed between "create" and "index". The statement is guarded to run
        // only when no index of that name exists.
        String createIndex = d_dbs.ifIndexExists(indexDeclaration,false) + "create "
                + unique + " index " + indexDeclaration + " on "
                + d_strPreTableFull + tableName + " (" + columns + ")"
                + d_dbs.endIf();
        handleIndexExecute(createIndex);
    }

    public final void visit(GemView view) throws GemException {
        String viewName= view.getName();
        String body =view.getBody();
        // Views are qualified with the dialect's generic schema name rather than the table prefix,
        // and carry no existence guard.
        String dec= d_dbs.getCreateView()+" view "+ d_dbs.getGenericSchemaName()+viewName+" as "+body;
        handleViewExecute(dec);
    }
    
    public final void visit(GemProcedure proc) throws GemException {
        String pname = proc.getName();
        String type = d_dbs.getStoredType(proc.getType());
        String body = proc.getBody();
        String returns = proc.getReturns();
        String ret;
        if(returns==null)
            ret="";
        else
            ret = d_dbs.getReturn(returns);
        String params=null;
        Iterator currentParam = proc.parameternames();
        while(currentParam.hasNext()){
            String paramName=(String)currentParam.next();
            GemParameter gParam= proc.getParameter(paramName);
            // Each parameter becomes " name type". With no parameters, param stays empty and no
            // parentheses are written.
            String a1=" "+paramName+" "+ gParam.getType();
            params=(params==null)?a1: params+", "+a1;
        }
        String param=null;
        if(params==null)
            param="";
        else
           param= "("+params+")";
        
        String varDec="";
        Iterator var = proc.locals();
        while(var.hasNext()){
            String varName = (String)var.next();
            String vDec = varName+" "+proc.getLocal(varName);
            // The dialect's local-declaration keyword precedes only the first local; the separator
            // follows every local. With keyword D and separator S, locals a T1 and b T2 give D + "
            // a T1" + S + "b T2" + S.
            varDec=(varDec.length()==0)?d_dbs.getLocalDeclare()+" "+vDec+ d_dbs.getLocalSeperator(): varDec+vDec+ d_dbs.getLocalSeperator();
        }
        // The parts appear in this order: create keyword, stored type, schema-qualified name,
        // parameter list, return clause, AS, locals, begin keyword, body and end keyword.
        String create = d_dbs.getCreateSp()+" "+type+" "+d_dbs.getGenericSchemaName()+pname+" "+param+" "+ret +" "+" AS "+varDec+" "+d_dbs.getBegin()+
		        			" "+body+" "+d_dbs.getEnd();
        handleProcedureExecute(create);
        
    }

}
