/*
 * Generates conditional insert statements for the seed records of each block in a schema model.
 * Visiting the database stores the model, sets the prefixes and visits every block. Each record
 * becomes one statement, built from its table's column list and passed to the insert handler.
 */
package nl.cyrofen.cea.gem;

import java.util.Iterator;

public class InsertVisitor extends AbstractVisitor
{
  /**
   * Static, so all instances share it; visit(GemBlock) reads the tables from it and needs
   * visit(GemDb) to have run first.
   */
  private static GemDb m_gemdb = null;

  public InsertVisitor(ExtRdbms dbs) throws GemException
    { super(dbs);
    }

  public InsertVisitor(ExtRdbms dbs, QueryStorage qsQueries) throws GemException
    { super(dbs, qsQueries);
    }

  public final void visit(GemDb gemdb) throws GemException
    { m_gemdb = gemdb;

      setPrefixType(m_gemdb.prefixType());

      setPrefixes(d_dbs);

      for (Iterator it = gemdb.blocknames(); it.hasNext(); )
        m_gemdb.getBlock((String) it.next()).accept(this);
    }

  public final void visit(GemBlock gemblock) throws GemException
    { gemblock.getName();

      for (Iterator it = gemblock.recordnames(); it.hasNext(); )
      { GemRecord gemrecord = gemblock.getRecord((String) it.next());

        String strTable = gemrecord.getTable();
        String strValue = gemrecord.getData();
        String strCommaCol = "";
        String strCommaSep = "";
        String strWhere = "";
        String strAnd = "";

        // For a table T with columns id and name where only id is referenced, this loop yields
        // "id,name" and "id". Every record's table must exist in the model.
        GemTable gemtable = m_gemdb.getTable(strTable);
        for (Iterator itTable = gemtable.columnnames(); itTable.hasNext(); )
        { String strColumn = (String) itTable.next();

          strCommaCol += strCommaSep + strColumn;
          strCommaSep = ",";

          if (gemtable.getColumn(strColumn).isReferenced())
          { strWhere += strAnd + strColumn;
            strAnd = ",";
          }
        }

        String strInsert = 
            d_dbs.ifRecordExists(d_strPreTableFull + strTable, strWhere, strValue, false) +
            "insert into " + d_strPreTableFull + strTable + "(" +
              strCommaCol + ")" +
              " values" + " (" + strValue + ")" +
            d_dbs.getEndStmt() + ExtRdbms.STR_NEWLINE +
            "--" + d_dbs.endIf();

        handleInsertExecute(strInsert);
      }
    }
}
