/*
 * Generates and passes on DROP statements for a GemDb model, walking it in the reverse of
 * CreationVisitor: procedures, then views, then indexes, then tables, and within each kind the
 * last element first. Each table visit first drops the table's foreign key constraints, and its
 * primary key constraint when m_bPkInline is set, then sends drop table. Failures raised while
 * handing on a statement are printed rather than thrown, so the remaining objects are still
 * processed.
 */
package nl.cyrofen.cea.gem;

import java.util.Iterator;

public class DropVisitor extends AbstractVisitor {
    
    /**
     * Here it only decides whether a drop constraint for the primary key is emitted before drop
     * table.
     */
    private boolean m_bPkInline = false;
    
    public DropVisitor(ExtRdbms dbs, boolean pkInline) throws GemException {
        super(dbs);
        m_bPkInline = pkInline;
    }

    public DropVisitor(ExtRdbms dbs, boolean pkInline,
            QueryStorage storage) throws GemException {
        super(dbs, storage);
        m_bPkInline = pkInline;
    }

    public DropVisitor(ExtRdbms dbs, boolean pkInline, QueryStorage tablestorage,
            QueryStorage indexstorage, QueryStorage constraintstorage,
            QueryStorage viewstorage, QueryStorage procstorage)
            throws GemException {
        super(dbs, tablestorage, indexstorage, constraintstorage, viewstorage,
                procstorage);
        m_bPkInline = pkInline;
    }
    
    public final void visit(GemDb db) throws GemException {
        setPrefixType(db.prefixType());
        setPrefixes(d_dbs);
        // Procedures, views and indexes are all removed before any table.
        dropProcedures(db,db.procedures());
        dropViews(db,db.viewnames());
        dropIndexes(db,db.getIndex());
        dropTables(db,db.tablenames());
    }
    
    // recursion drops the objects in reverse order of creation
    final void dropTables(GemDb db, Iterator currentTab) throws GemException {
        // Takes the head element, recurses for the rest, and visits the head only afterwards. With
        // tables A, B, C, the drops happen as C, B, A. The recursion depth grows by one for each
        // element.
        if (currentTab.hasNext()){
            String tableName = (String)currentTab.next();
            GemTable table = db.getTable(tableName);
            dropTables(db, currentTab);
            table.accept(this);
        }
    }
    
    /**
     * Uses the same head-then-recurse pattern as dropTables, as do dropViews and dropProcedures,
     * so each kind is dropped last element first.
     */
    final void dropIndexes(GemDb db, Iterator currentIndex) throws GemException {
        if (currentIndex.hasNext()){
            GemIndex idx = (GemIndex)currentIndex.next();
            dropIndexes(db, currentIndex);
            idx.accept(this);
        }
    }
    
    final void dropViews(GemDb db, Iterator currentV) throws GemException {
        if (currentV.hasNext()){
            String viewname = (String)currentV.next();
            GemView v = db.getView(viewname);
            dropViews(db, currentV);
            v.accept(this);
        }
    }
    
    final void dropProcedures(GemDb db, Iterator currentSP) throws GemException {
        if (currentSP.hasNext()){
            GemProcedure sp = (GemProcedure) currentSP.next();
            dropProcedures(db, currentSP);
            sp.accept(this);
        }
    }

    public final void visit(GemTable table) throws GemException {

        String tableName = table.getName();
        String tableAlias = table.getAlias();
        
        Iterator currentColumn = table.columnnames();
        while (currentColumn.hasNext()) {
            String columnName = (String) currentColumn.next();
            GemColumn column = table.getColumn(columnName);
            String refTable = column.getReferenceTable();
            String refColumn = column.getReferenceColumn();
            boolean isPrimary = column.isReferenced();
            boolean hasReference = (refTable != null && refColumn != null);
            // The foreign key name is built exactly as CreationVisitor builds it, so the drop
            // targets the constraint that was created.
            if (hasReference == true) {
                String columnAlias = column.getAlias();
                // ifFKConstraintExists(name, true) makes the statement run only when the
                // constraint is present.
                String dropConstraint = d_dbs.ifFKConstraintExists(nameForeignKey(tableAlias,columnAlias,column
                        .getRefTabAlias(), column.getRefColAlias()),true) + "alter table "
                        + d_strPreTableFull + tableName + " drop constraint "+nameForeignKey(tableAlias,columnAlias,column
                        .getRefTabAlias(), column.getRefColAlias())
                        + d_dbs.endIf();
                handleConstraintExecute(dropConstraint);
            }

            // There is no done flag here, so every referenced column yields its own drop
            // constraint, each named from that column's alias.
            if (isPrimary == true) {
                String columnAlias = column.getAlias();
                if ( m_bPkInline ) {
                    String primary = d_dbs.ifPKConstraintExists(namePrimaryKey(tableAlias,columnAlias),true)+ "alter table "
                        + d_strPreTableFull + tableName + " drop constraint "
                        + namePrimaryKey(tableAlias,columnAlias) 
                        + d_dbs.endIf();
                    handleIndexExecute(primary);
                }
            }
        }
        // Sent after all of this table's constraint statements, and carries no existence guard.
        String dropTable = "drop table " + d_strPreTableFull + tableName;
        handleTableExecute(dropTable);
    }

    public final void visit(GemIndex index) throws GemException {
        String indexName = index.getName();
        // Built the same way as in CreationVisitor, so the dropped name equals the created one.
        String indexDeclaration = d_strPreConstFull + "I" + "_" + indexName;
        String dropIndex = d_dbs.ifIndexExists(indexDeclaration,true) + "drop " + " index "
                + indexDeclaration + d_dbs.endIf();
        handleIndexExecute(dropIndex);
    }

    public final void visit(GemView view) throws GemException {
        String viewName= view.getName();
        String dec = "drop view "+viewName;
        handleViewExecute(dec);
    }

    public final void visit(GemProcedure proc) throws GemException {
        String pname = proc.getName();
        String type = d_dbs.getStoredType(proc.getType());
        // Reuses the dialect's stored type keyword; for example, a procedure P on ExtOracle gives
        // "drop PROCEDURE P".
        String drop = "drop "+type+" "+pname;
        handleProcedureExecute(drop);
    }
    
    // failures while dropping are only reported, so the remaining objects are still dropped
    protected void handleExecute(String sql, QueryStorage storage) throws GemException {
        try {
            super.handleExecute(sql,storage);
        } catch (GemException  ge){
            // The exception text goes to standard output and the method returns normally. The
            // visit that called it cannot tell a failed drop from a successful one.
            System.out.println(""+ge);
        }
    }
    
}
