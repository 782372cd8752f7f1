/*
 * Describes a stored package, procedure or function. Its type string becomes one of three codes,
 * and construction fails for an unknown type, a missing name, a missing body, or a function
 * without a return type. Parameters are kept both in declaration order and by name, and each local
 * declaration maps a name to its creation text.
 */
package nl.cyrofen.cea.gem;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GemProcedure
{
  static final int iPACKAGE = 101;
  static final int iPROCEDURE = 102;
  static final int iFUNCTION = 103;

  int d_iType = 0;
  String d_strName = null;
  String d_strReturns = null;
  String d_strBody = null;
  List d_vParameters = new Vector();
  Map d_htParameters = new Hashtable();

  Map d_htLocals = new Hashtable();

  public GemProcedure(String strName, String strType, String strReturns, String strBody)
    throws GemException
  {
    // The type is checked before the name, so a null name with a bad type reports the type error,
    // with "null" shown as the name.
    if (strType == null)
    { throw(new GemException("no type defined for " + strName));
    }
    else if (strType.equals("function"))
      d_iType = iFUNCTION;
    else if (strType.equals("procedure"))
      d_iType = iPROCEDURE;
    else if (strType.equals("package"))
      d_iType = iPACKAGE;
    else
    { throw(new GemException("illegal type '" + strType + "' for procedure '" + strName + "'"));
    }

    d_strName = strName;
    d_strReturns = strReturns;
    d_strBody = strBody;

    // check name
    if (d_strName == null)
      throw(new GemException("name of procedure not specified "));

    // check returns
    if ((d_iType == iFUNCTION) && (d_strReturns == null))
      throw(new GemException("no returntype defined for function " + d_strName));

    // check body
    if (d_strBody == null)
      throw(new GemException("body of procedure '" + strName + "' not specified "));
  }

  public String getName()
    { return(d_strName);
    }

  public int getType()
    { return(d_iType);
    }

  public String getReturns()
    { return(d_strReturns);
    }

  public String getBody()
    { return(d_strBody);
    }

  public Iterator locals()
    { return(d_htLocals.keySet().iterator());
    }

  public String getLocal(String strName)
    { return((String) d_htLocals.get(strName));
    }

  public void addLocal(String strName, String strCreate)
    { d_htLocals.put(strName, strCreate);
    }

  /**
   * The name goes into both the ordered list and the map. A repeated name appears twice in
   * parameternames(), while the map keeps only the last parameter. Hashtable rejects null keys and
   * values with a NullPointerException.
   */
  public void addParameter(String strName, GemParameter gem)
    { d_vParameters.add(strName);
      d_htParameters.put(strName, gem) ;
    }

  public Iterator parameternames()
    { return(d_vParameters.iterator());
    }

  /**
   * Hashtable order is unspecified; use parameternames() for declaration order.
   */
  public Iterator parameters()
    { return(d_htParameters.values().iterator());
    }

  public GemParameter getParameter(String strName)
    { return((GemParameter) d_htParameters.get(strName));
    }

  public void accept (Visitor vVisitor) throws GemException
    { vVisitor.visit(this);
    }
}
