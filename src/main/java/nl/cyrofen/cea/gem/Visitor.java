package nl.cyrofen.cea.gem;

/**
 * This interface defines the functionality that every Visitor must implement.
 */
public interface Visitor
{
    /**
     * Visitor method for GEM database
     * 
     * @param db GemDb as passed by the accept method in GemDb.
     */
    public abstract void visit(GemDb db) throws GemException;

    /**
     * Visitor method for a table.
     * 
     * @param table GemTable as passed by the accept method in GemTable.
     */
    public abstract void visit(GemTable table) throws GemException;

    /**
     * Visitor method for a column.
     * 
     * @param column GemColumn as passed by the accept method in GemColumn.
     */
    public abstract void visit(GemColumn column) throws GemException;

    /**
     * Visitor method for an index.
     * 
     * @param index GemIndex as passed by the accept method in GemIndex.
     */
    public abstract void visit(GemIndex index) throws GemException;

    /**
     * Visitor method for a view.
     * 
     * @param view GemView as passed by the accept method in GemView.
     */
    public abstract void visit(GemView view) throws GemException;

    /**
     * Visitor method for a prodecure.
     * 
     * @param procedure GemProcedure as passed by the accept method in GemProcedure.
     */
    public abstract void visit(GemProcedure procedure) throws GemException;

    /**
     * Visitor method for a column as a parameter.
     * 
     * @param parameter GemParameter as passed by the accept method in GemParameter.
     */
    public abstract void visit(GemParameter parameter) throws GemException;

    /**
     * Visitor method for a record.
     * 
     * @param record GemRecord as passed by the accept method in GemRecord.
     */
    public abstract void visit(GemRecord record) throws GemException;

    /**
     * Visitor method for a steering block
     * 
     * @param block GemBlock as passed by the accept method in GemBlock.
     */
    public abstract void visit(GemBlock block) throws GemException;

}
