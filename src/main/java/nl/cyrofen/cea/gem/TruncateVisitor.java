package nl.cyrofen.cea.gem;

/**
 * <p>This Visitor generates statements to "truncate" table's for the specified Rdbms.</p>
 * 
 */
public class TruncateVisitor extends OnTableVisitor
{
    /**
     *  The action for this visitor 
     */
    static final String STR_ACTION = "truncate";

    /**
     * Constructor
     *
     * @param dbs the database to execute the statement on.
     */
    public TruncateVisitor (ExtRdbms dbs) throws GemException
    {
        // All statement building is inherited; this class only supplies the action word
        // "truncate".
        super(STR_ACTION, dbs);
    }

    /**
     * Constructor
     * 
     * @param dbs the database to execute the statement on.
     * @param storage the storage for the generated statements.
     */
    public TruncateVisitor (ExtRdbms dbs, QueryStorage storage) throws GemException
    {
        super(STR_ACTION, dbs, storage);
    }
 
}
