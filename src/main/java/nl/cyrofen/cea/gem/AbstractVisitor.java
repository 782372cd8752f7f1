package nl.cyrofen.cea.gem;

import nl.cyrofen.rdbms.RdbmsException;

/**
 * Base of the visitors that generate the SQL of a GEM database. Each statement
 * goes into the storage of its kind; a visitor made without storage executes
 * its statements on the database instead.
 */
public abstract class AbstractVisitor extends Prefix implements Visitor
{
    protected ExtRdbms d_dbs;

    private QueryStorage d_qsTable = null;
    private QueryStorage d_qsIndex = null;
    private QueryStorage d_qsConstraint = null;
    private QueryStorage d_qsView = null;
    private QueryStorage d_qsProcedure = null;

    /**
     * @param dbs the database to execute the statements on.
     */
    public AbstractVisitor(ExtRdbms dbs)
    {
        d_dbs = dbs;
    }

    /**
     * @param dbs the database the statements are generated for.
     * @param storage the storage for the statements of every kind.
     */
    public AbstractVisitor(ExtRdbms dbs, QueryStorage storage)
    {
        this(dbs, storage, storage, storage, storage, storage);
    }

    public AbstractVisitor(ExtRdbms dbs, QueryStorage table, QueryStorage index,
            QueryStorage constraint, QueryStorage view, QueryStorage procedure)
    {
        d_dbs = dbs;
        d_qsTable = table;
        d_qsIndex = index;
        d_qsConstraint = constraint;
        d_qsView = view;
        d_qsProcedure = procedure;
    }

    protected void handleTableExecute(String sql) throws GemException
    {
        handleExecute(sql, d_qsTable);
    }

    protected void handleIndexExecute(String sql) throws GemException
    {
        handleExecute(sql, d_qsIndex);
    }

    protected void handleConstraintExecute(String sql) throws GemException
    {
        handleExecute(sql, d_qsConstraint);
    }

    protected void handleViewExecute(String sql) throws GemException
    {
        handleExecute(sql, d_qsView);
    }

    protected void handleProcedureExecute(String sql) throws GemException
    {
        handleExecute(sql, d_qsProcedure);
    }

    protected void handleInsertExecute(String sql) throws GemException
    {
        handleExecute(sql, d_qsTable);
    }

    /**
     * Puts the statement into the storage, or executes it on the database
     * when there is no storage.
     */
    protected void handleExecute(String sql, QueryStorage storage) throws GemException
    {
        if (storage != null) {
            storage.add(sql);
        } else {
            try {
                d_dbs.execute(sql);
            } catch (RdbmsException e) {
                throw new GemException("" + e);
            }
        }
    }

    /**
     * Name of the primary key constraint of a table; built like the index
     * names, a table alias and a column alias take at most 4 characters each.
     */
    protected String namePrimaryKey(String tableAlias, String columnAlias)
    {
        return d_strPreConstFull + "PK_" + tableAlias + "_" + columnAlias;
    }

    /**
     * Name of the foreign key constraint of a column. A column references
     * one table only, so its table and column aliases name the constraint.
     */
    protected String nameForeignKey(String tableAlias, String columnAlias,
            String refTableAlias, String refColumnAlias)
    {
        return d_strPreConstFull + "FK_" + tableAlias + "_" + columnAlias;
    }

    public void visit(GemDb db) throws GemException {}
    public void visit(GemTable table) throws GemException {}
    public void visit(GemColumn column) throws GemException {}
    public void visit(GemIndex index) throws GemException {}
    public void visit(GemView view) throws GemException {}
    public void visit(GemProcedure procedure) throws GemException {}
    public void visit(GemParameter parameter) throws GemException {}
    public void visit(GemRecord record) throws GemException {}
    public void visit(GemBlock block) throws GemException {}
}
