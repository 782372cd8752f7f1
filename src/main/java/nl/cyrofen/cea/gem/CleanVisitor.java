package nl.cyrofen.cea.gem;

import java.util.Iterator;

/**
 * This Visitor generates the statements that empty the tables of a database
 * for a reload: the foreign keys are dropped, then each table is emptied,
 * children before parents. The creation scripts put the keys back.
 */
public class CleanVisitor extends AbstractVisitor
{
    public CleanVisitor(ExtRdbms dbs, QueryStorage tablestorage, QueryStorage indexstorage,
            QueryStorage constraintstorage, QueryStorage viewstorage, QueryStorage procstorage)
            throws GemException
    {
        super(dbs, tablestorage, indexstorage, constraintstorage, viewstorage, procstorage);
    }

    public final void visit(GemDb db) throws GemException
    {
        setPrefixType(db.prefixType());
        setPrefixes(d_dbs);
        cleanTables(db, db.tablenames());
    }

    // a table is defined after the tables it refers to: clean in reverse order
    final void cleanTables(GemDb db, Iterator currentTab) throws GemException
    {
        if (currentTab.hasNext()) {
            GemTable table = db.getTable((String) currentTab.next());
            cleanTables(db, currentTab);
            table.accept(this);
        }
    }

    public final void visit(GemTable table) throws GemException
    {
        String tableName = table.getName();
        Iterator currentColumn = table.columnnames();
        while (currentColumn.hasNext()) {
            GemColumn column = table.getColumn((String) currentColumn.next());
            if (column.getReferenceTable() != null && column.getReferenceColumn() != null) {
                String fkName = nameForeignKey(table.getAlias(), column.getAlias(),
                        column.getRefTabAlias(), column.getRefColAlias());
                handleConstraintExecute(d_dbs.ifFKConstraintExists(fkName, true) + "alter table "
                        + d_strPreTableFull + tableName + " drop constraint " + fkName + d_dbs.endIf());
            }
        }
        handleTableExecute(d_dbs.checkForSliding("truncate table " + d_strPreTableFull + tableName));
    }
}
