/*
 * Generates grant statements for a schema model. Visiting the database visits each table, view and
 * procedure in turn; each builds one grant to the schema role and passes it to the matching
 * handler. After all objects are done, the grant of the schema role to CEA_DB_OWNER goes to all
 * three handlers.
 */
package nl.cyrofen.cea.gem;

import java.util.Iterator;

public class GrantVisitor extends AbstractVisitor
{
  private static final String STR_CEA_DB_OWNER = "CEA_DB_OWNER";
  
  static final String STR_VIEW_GRANT = "select";
  static final String STR_PROCEDURE_GRANT = "execute";
  static final String STR_ALL_TABLE_GRANT = "select,insert,update,delete";

  public GrantVisitor(ExtRdbms dbs) throws GemException
    { super(dbs);
    }

  public GrantVisitor(ExtRdbms dbs, QueryStorage tablestorage, QueryStorage viewstorage,
        QueryStorage procstorage)
    throws GemException
    { super(dbs, tablestorage, null, null, viewstorage, procstorage);
    }

  /**
   * Prefixes must be set before the tables are visited, because table grants use the full table
   * prefix.
   */
  public final void visit(GemDb gemdb) throws GemException
    { setPrefixType(gemdb.prefixType());

      setPrefixes(d_dbs);

      String strGrant = "grant " + d_dbs.getSchemaRole() + " to " + STR_CEA_DB_OWNER;

      // table
      for (Iterator it = gemdb.tablenames(); it.hasNext(); )
        gemdb.getTable((String) it.next()).accept(this);

      // view
      for (Iterator it = gemdb.viewnames(); it.hasNext(); )
        gemdb.getView((String) it.next()).accept(this);

      // procedure
      for (Iterator it = gemdb.procedures(); it.hasNext(); )
        ((GemProcedure) it.next()).accept(this);

      handleTableExecute(strGrant);
      handleViewExecute(strGrant);
      handleProcedureExecute(strGrant);
    }

  public final void visit(GemTable gemtable)
      throws GemException
    { String strTable = gemtable.getName();
      gemtable.getAlias();

      // With role R, full prefix "P." and table T, this gives "grant select,insert,update,delete
      // on P.T to R".
      String strGrant = "grant " + STR_ALL_TABLE_GRANT + " on " +
        d_strPreTableFull + strTable + " to " + d_dbs.getSchemaRole();
      handleTableExecute(strGrant);
    }

  public void visit(GemView gemview) throws GemException
  { String strView = gemview.getName();

    // Views and procedures are granted by their bare name, without the table prefix.
    String strGrant = "grant " + STR_VIEW_GRANT + " on " +
      strView + " to " +
      d_dbs.getSchemaRole() + "";
    handleViewExecute(strGrant);
  }

  public void visit(GemProcedure gemprocedure) throws GemException
  { String strProcedure = gemprocedure.getName();

    String strGrant = "grant " + STR_PROCEDURE_GRANT + " on " +
        strProcedure + " to " +
      d_dbs.getSchemaRole() + "";
    handleProcedureExecute(strGrant);
  }

}
