/*
 * Pairs a table name with one row of insert data, stored as given without validation, and passes
 * itself to a visitor through accept.
 */
package nl.cyrofen.cea.gem;

public class GemRecord
{
  String d_strTable = null;
  String d_strData = null;

  public GemRecord( String strTable, String strData )
    throws GemException
    { d_strTable = strTable;
      d_strData = strData;
    }

  public String getTable()
   { return(d_strTable);
   }

  public String getData()
    { return(d_strData);
    }

  public void accept( Visitor vVisitor ) throws GemException
    { vVisitor.visit(this);
    }
}
