/*
 * Applies one action word, such as drop, to every table of a schema model. It visits the indexes
 * first, then issues "<action> table <prefix><name>" for each table in reverse declaration order.
 */
package nl.cyrofen.cea.gem;

import java.util.Iterator;

public class OnTableVisitor extends AbstractVisitor
{
  private String d_strAction = null;

  public OnTableVisitor(String strAction, ExtRdbms dbs)
      throws GemException
    { super(dbs);
      d_strAction = strAction;
    }

  public OnTableVisitor(String strAction, ExtRdbms dbs, QueryStorage qsDeletes)
      throws GemException
    { super(dbs, qsDeletes);
      d_strAction = strAction;
    }

  public final void visit(GemDb gemdb)
      throws GemException
    { setPrefixType(gemdb.prefixType());

      setPrefixes(d_dbs);

      // index
      for (Iterator it = gemdb.getIndex(); it.hasNext(); )
        ((GemIndex) it.next()).accept(this);

      // table
      onTablesRec(d_dbs, gemdb.tablenames());
    }

  // handles the tables in reverse order
  protected final void onTablesRec(ExtRdbms dbs, Iterator it)
      throws GemException
    { if (it.hasNext())
      { String strTable = (String) it.next();

        // The recursion runs before the statement is built, so tables A, B and C yield statements
        // for C, B, then A. The recursion depth equals the table count.
        onTablesRec(dbs, it);

        String strStmt = "" + d_strAction +
          " table " + d_strPreTableFull + strTable;

        handleTableExecute(strStmt);
      }
    }

}
