/*
 * Holds a procedure parameter's name and type as given, without validation, and passes itself to a
 * visitor through accept.
 */
package nl.cyrofen.cea.gem;

public class GemParameter
{
  String d_strName = null;
  String d_strType = null;
  
  public GemParameter(String strName, String strType)
    throws GemException
    { d_strName = strName;
      d_strType = strType;
    }

  public String getName()
    { return(d_strName);
    }

  public String getType()
    { return(d_strType);
    }

  public void accept (Visitor vVisitor) throws GemException
    { vVisitor.visit(this);
    }
}
