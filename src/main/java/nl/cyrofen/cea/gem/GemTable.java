/*
 * Describes a table by name and alias. Both must be present, and the alias must be non-empty and
 * no longer than GemDb.INT_MAX_ALIAS_LENGTH. Columns are kept in insertion order for iteration and
 * by name for lookup, and indexes can be attached.
 */
package nl.cyrofen.cea.gem;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GemTable
{
  String d_strName = null;
  String d_strAlias = null;
  List d_vColumns = new Vector();
  Map d_htColumns = new Hashtable();

  public GemTable(String strName, String strAlias)
    throws GemException
    { d_strName = strName;
      d_strAlias = strAlias;

      if (d_strName == null)
        throw(new GemException("name of table not specified (" + d_strName + ")"));

      if (d_strAlias == null)
        throw(new GemException("alias of table (" + d_strName+ ") not specified"));

      if (d_strAlias.length() <= 0)
        throw(new GemException("alias of table (" + d_strName+ ") is empty"));

      if (d_strAlias.length() > GemDb.INT_MAX_ALIAS_LENGTH)
        throw(new GemException("alias '" + d_strAlias + "' of table '" + d_strName + "'" +
          " is longer than " + GemDb.INT_MAX_ALIAS_LENGTH + " characters"));
    }

  public String getName()
   { return(d_strName);
   }

  public String getAlias()
    throws GemException
    { return(d_strAlias);
    }

  /**
   * Adding the same column name twice lists it twice, so countColumn counts it twice, while
   * getColumn returns the last column added. Hashtable throws a NullPointerException on a null
   * name or column.
   */
  public void add(String strColumn, GemColumn gemcolumn)
    { d_vColumns.add(strColumn);
      d_htColumns.put(strColumn, gemcolumn);
    }

  public Iterator columnnames()
    { return(d_vColumns.iterator());
    }

  public GemColumn getColumn(String strColumn)
    { return((GemColumn) d_htColumns.get(strColumn));
    }

  public int countColumn()
    { return(d_vColumns.size());
    }

  public void accept( Visitor vVisitor ) throws GemException
    { vVisitor.visit(this);
    }

  private List d_vIndex = new Vector();

  public void add( GemIndex gemIndex )
    { d_vIndex.add(gemIndex);
    }

}
