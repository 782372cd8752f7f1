/*
 * Collects generated SQL statements in order. It later either writes them as formatted text, each
 * followed by a terminator line, or executes them one by one on a JDBC statement or the database
 * layer.
 */
package nl.cyrofen.cea.gem;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import nl.cyrofen.rdbms.RdbmsException;

public class QueryStorage
{
  List d_vQueries = null;

  public QueryStorage()
    { d_vQueries = new Vector();
    }

  public void add(String strQuery)
    { if (strQuery != null)
        d_vQueries.add(strQuery);
    }

  /**
   * Copies every query, in order, into qsTo and leaves this storage unchanged.
   */
  public void moveTo(QueryStorage qsTo)
    { for (Iterator it = d_vQueries.iterator(); it.hasNext(); )
        qsTo.add((String) it.next());
    }

  public int size()
    { return(d_vQueries.size());
    }

  public void write(OutputStream outQueries, final String strTerm)
    { PrintWriter writeQueries = new PrintWriter(outQueries);
      write(writeQueries, strTerm);
      writeQueries.flush();
    }

  public void write(PrintWriter writeQueries, final String strTerm)
    { for (Iterator it = d_vQueries.iterator(); it.hasNext(); )
      { StringTokenizer st = null;
        String strQuery = (String) it.next();
        int iStart = strQuery.indexOf("(");
        int iEnd = strQuery.lastIndexOf(")");

        String strPre = null;
        String strPost = null;
        // Example: "create table T (a int, b int, constraint pk primary key (a, b))" splits into
        // "create table T (", the comma-separated items between the first "(" and the last ")",
        // and ")".
        if ((iStart >= 0) && (iEnd >= 0))
        { strPre = strQuery.substring(0, iStart + 1);
          strPost = strQuery.substring(iEnd);
          String strTokens = strQuery.substring(iStart + 1, iEnd);
          st = new StringTokenizer(strTokens, ",");
        }
        else
        { st = new StringTokenizer(strQuery, ",");
        }

        if (strPre != null)
          writeQueries.println(strPre);

        writeQueries.print(st.nextToken().trim());

        // Each item goes on its own line until one starts with "constraint "; from then on items
        // are joined with bare commas. The example therefore prints "a int", "b int", then
        // "constraint pk primary key (a,b)".
        boolean bWhere = false;
        while (st.hasMoreTokens())
        { String strToken = st.nextToken().trim();

          if (! bWhere)
          { bWhere = (strToken.indexOf("constraint ") == 0);
            writeQueries.println(",");
            writeQueries.print(strToken);
          }
          else
          { writeQueries.print(",");
            writeQueries.print(strToken);
          }
        }

        writeQueries.println("");

        if (strPost != null)
          writeQueries.println(strPost);

        writeQueries.println(strTerm);
      }
    }

  /**
   * Runs the queries in stored order. The first SQLException stops the loop, and the earlier
   * statements have already been executed.
   */
  public void execute(Statement stmt)
      throws SQLException
    { for (Iterator it = d_vQueries.iterator(); it.hasNext(); )
      { Object objQuery = it.next();
        String strQuery = objQuery.toString();
        stmt.execute(strQuery);
      }
    }

  public void execute(ExtRdbms dbs)
      throws RdbmsException
    { for (Iterator it = d_vQueries.iterator(); it.hasNext(); )
      { String strQuery = (String) it.next();
        dbs.execute(strQuery);
      }
    }
}
