/*
 * Holds a view's name and defining body, rejects either one when it is null or empty, and passes
 * itself to a visitor through accept.
 */
package nl.cyrofen.cea.gem;

public class GemView
{
  String d_strName = null;
  String d_strBody = null;

  private static final String STR_ERR = "view not properly defined: ";
  public GemView(String strName, String strBody)
    throws GemException
    { d_strName = strName;
      d_strBody = strBody;

      check(d_strName, "name");
      check(d_strBody, "view");
    }

  /**
   * Runs after both fields are set, so every message shows the name and the body, for example
   * "view not properly defined: empty view on V/".
   */
  private void check(String strName, String strItem)
    throws GemException
    { if (strName == null)
      { throw(new GemException(STR_ERR + "no " + strItem + " on " + d_strName + "/" + d_strBody));
      }
      else if (strName.length() == 0)
      { throw(new GemException(STR_ERR + "empty " + strItem + " on " + d_strName + "/" + d_strBody));
      }
    }

  public String getName()
   { return(d_strName);
   }

  public String getBody()
    { return(d_strBody);
    }

  public void accept( Visitor vVisitor ) throws GemException
    { vVisitor.visit(this);
    }
}
