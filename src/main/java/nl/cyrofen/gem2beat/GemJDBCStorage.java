/*
 * Reads and writes aggregation data over JDBC through an Rdbms wrapper. It reads events, platforms
 * and group memberships from the gem- and evc-prefixed tables of one database. It writes groups,
 * combos, properties and facts to the g2b-prefixed tables of another. The constructor builds every
 * qualified table name and reusable query text and loads the highest combo index per dimension, so
 * it must finish before any other call. Cursor-style reads come as open, next and close calls per
 * dimension, with null or -1 marking the end. Bulk loading and deletion are handed to stored
 * procedures, whose trace rows are then copied to standard output. Several methods also drop,
 * clear or inspect whole schemas.
 */
package nl.cyrofen.gem2beat;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import nl.cyrofen.beatutil.Util;
import nl.cyrofen.eventcount.Platform;
import nl.cyrofen.rdbms.InParam;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;

public class GemJDBCStorage extends AbstractGemStorage implements GemStorage
{

  /**
   * One open group-name cursor per dimension, indexed by Dimension.getNr(); openGroups fills a
   * slot and closeGroups empties it.
   */
  private ResultSet[]                 d_groupResultSet    = new ResultSet[Dimension
                                                              .getDimensionCount()]                   ;
  /**
   * One open combo-index cursor per dimension, filled by openCombos and emptied by closeCombos.
   */
  private ResultSet[]                 d_comboResultSet    = new ResultSet[Dimension
                                                              .getDimensionCount()]                   ;
  /**
   * Highest combo index known per dimension, loaded from the database in the constructor and
   * raised by putCombo; the next combo gets this value plus one.
   */
  private int[]                       d_maxComboIndex     = new int[Dimension
                                                              .getDimensionCount()];
  /**
   * Scratch list shared by several methods; getComboGroups clears and refills it, so its contents
   * last only until the next such call.
   */
  private List                        d_results           = null;

  private Rdbms                       d_rdbms             = null;

  // table prefixes for the properly qualified tables,
  // including the schema for all databases
  private String                      d_gemPrefix         = null;
  private String                      d_evcPrefix         = null;
  private String                      d_g2bPrefix         = null;

  private String                      d_g2bSystem         = null;
  private String                      d_g2bHours          = null;
  private String                      d_g2bDays           = null;
  private String                      d_g2bWeeks          = null;
  private String                      d_g2bMonths         = null;
  private String                      d_g2bYears          = null;

  /**
   * Parameterised query text for isAttention; it also serves as the key passed to d_rdbms.release
   * in releaseIsAttention, which sets it to null.
   */
  private String                      d_isAttention       = null;
  /**
   * Group-lookup query texts, one per explicit dimension, kept in a static array shared by all
   * instances; each constructor overwrites every slot with queries built from its own gem prefix.
   */
  private static String[]             s_getAllGroups      = new String[Dimension
                                                              .getExplicitDimensionCount()];

  /**
   * Event cursor opened by openNewEvents and consumed row by row by getNextEvent, which releases
   * it and sets it to null at the end.
   */
  private ResultSet                   d_eventresultset;

 
  /**
   * Doubles every single quote so a value can sit inside a quoted SQL literal, for example it's
   * becomes it''s; a null input throws NullPointerException from replaceAll.
   */
  public static String modifyQuote(String input)
  {
    return input.replaceAll("'", "''");
  }

  /**
   * Table prefixes are built first because the group queries and setMaxComboIndices below both use
   * d_gemPrefix and d_g2bPrefix. An RdbmsException from this setup is rethrown as BeatException. A
   * BeatException from setMaxComboIndices or setServerName passes straight through.
   */
  public GemJDBCStorage(Rdbms p_rdbms,String p_gemDBName,String p_g2bDBName,String p_strAgent) throws BeatException
  {
    d_g2bDBName = p_g2bDBName;
    d_gemDBName = p_gemDBName;

    d_results  = new ArrayList();

    try
    {
      d_rdbms = p_rdbms;

      d_gemPrefix =  d_gemDBName + "." + d_rdbms.getTablePrefix("gem");
      d_evcPrefix =  d_gemDBName + "." + d_rdbms.getTablePrefix("evc");
      d_g2bPrefix =  d_g2bDBName + "." + d_rdbms.getTablePrefix("g2b");

      d_g2bSystem = d_g2bPrefix + "system";
      d_g2bHours  = d_g2bPrefix + "hours";
      d_g2bDays   = d_g2bPrefix + "days";
      d_g2bWeeks  = d_g2bPrefix + "weeks";
      d_g2bMonths = d_g2bPrefix + "months";
      d_g2bYears  = d_g2bPrefix + "years";

      d_isAttention =
        "SELECT count(eventix) FROM " + d_gemPrefix + "attention " +
        "WHERE eventix = ?";

	  // Builds one member-to-group-name query per explicit dimension; the single placeholder takes
	  // the member index supplied later through getGroupsForDimension.
	  for ( int i=0; i < Dimension.getExplicitDimensionCount(); i++)
	  {
        String lv_dimName = modifyQuote( Dimension.getDimensionName(i));
        s_getAllGroups[i] =
          " SELECT /*+RULE*/ grp." + lv_dimName + "groupname" +
          " FROM "  + d_gemPrefix + lv_dimName + "member mem" +
          " , "     + d_gemPrefix + lv_dimName + "group grp" +
          " WHERE " + "grp." + lv_dimName + "groupix = mem." + lv_dimName + "groupix" +
          " AND mem." + lv_dimName + "ix=?" ;
      }

      // Reads the current maximum combo index of every dimension, so putCombo can number new
      // combos without querying the database each time.
      setMaxComboIndices();

      // The agent string is used as the database name whose SYSAGENT table holds the server
      // address; without it d_strCeAServer is left unchanged.
      if ( p_strAgent != null )
      {
        setServerName( p_strAgent );
      }
    }
    catch (RdbmsException e)
    {
      throw new BeatException(
        "Unexpected RdbmsException : " + e.toString());
    }

  }

  /**
   * Writes a line to standard output made of the current date, a fixed class tag and the object's
   * string form.
   */
  public static void log(Object p_oLog)
  {
    java.util.Date d = new java.util.Date();
    System.out.println(d.toString() + "::" + "GemJDBCStorage::" + p_oLog);
  }


  /**
   * Dumps the database names, the Rdbms object and the three table prefixes through log, one line
   * each.
   */
  public void print()
  {
    log("Object properties:");
    log("d_g2bDBName   = " + d_g2bDBName);
    log("d_gemDBName   = " + d_gemDBName);
    log("d_rdbms       = " + d_rdbms);
    log("d_gemPrefix   = " + d_gemPrefix);
    log("d_evcPrefix   = " + d_evcPrefix);
    log("d_g2bPrefix   = " + d_g2bPrefix);

  }

  // PARAMETER is database name GEM
  public void setServerName(String p_strDatabase_gem ) throws BeatException
  {
    // Reads the address of the agent with AGENTIX 1 from SYSAGENT in the given database and stores
    // it in d_strCeAServer. The string unknown is stored when no such row exists. On an SQL or
    // Rdbms failure a BeatException is thrown and the field is left as it was.
    String l_strSQL = null;
    String l_hostname = null;
    ResultSet l_rs = null;

    try
    {
      l_strSQL =
        "SELECT AGENTIPADDRESS " +
        "FROM " +
        modifyQuote( p_strDatabase_gem ) + ".SYSAGENT ";

      l_strSQL +=
        "WHERE AGENTIX=1";

      l_rs = d_rdbms.getResultSet(l_strSQL, null);

      if(l_rs.next())
      {
          l_hostname = l_rs.getString(1);
      }
      else
      {
          l_hostname = "unknown";
      }
      d_rdbms.release(l_rs);
      l_rs = null;
    }
    catch (SQLException e)
    {

      throw new BeatException(
        "Can't get main_srv hostname  :" + e.toString());
    }
    catch (RdbmsException e)
    {
      throw new BeatException(
        "Can't get main_srv hostname  :" + e.toString());
    }
    d_strCeAServer = l_hostname;
  }

  /**
   * Runs the insertaggregation stored procedure with eight parameters, whose order must match the
   * procedure's signature. Afterwards the trace table is copied for this load id, on success and
   * on failure alike.
   */
  public void putGemData(int p_nUTCDiff, int p_nLoadId,
                         int p_nCopyThreshold, int p_nSummThreshold) throws
    BeatException
  {
    try
    {
      Vector l_params = new Vector();
	   // The offset is negated and then divided by Util.minuteToMillis(1), so the procedure gets
	   // the opposite sign of the caller's value; integer division drops any remainder.
	   int utcdiff=-p_nUTCDiff/Util.minuteToMillis(1);

      l_params.add(d_gemDBName);
      l_params.add(d_g2bDBName);
      l_params.add(new Integer(p_nCopyThreshold));
      l_params.add(new Integer(p_nSummThreshold));
      l_params.add(d_rdbms.getTablePrefix("gem"));
      l_params.add(d_rdbms.getTablePrefix("g2b"));
      l_params.add(new Integer(utcdiff));
      l_params.add(new Integer(p_nLoadId));

          d_rdbms.execute(
        d_g2bDBName + ".insertaggregation.main_procedure", l_params);
      d_rdbms.release(d_g2bDBName + ".insertaggregation.main_procedure");
      copyLogTrace(p_nLoadId);
    }
    catch (RdbmsException e)
    {
      // The trace is copied before rethrowing so the procedure's own messages still reach the
      // output; if this copy fails, its BeatException is the one that propagates.
      copyLogTrace(p_nLoadId);
      e.printStackTrace();
      throw new BeatException("unable to put gem data: " + e);
      
    }
    
  }

	/*************************************/
	/***************copy the storedtrace to output  *************/
	/**************************************/

  public void copyLogTrace(int p_nLoadId)
      throws BeatException {
    // Prints every trace row of the given load, ordered by timestamp and then by seq, and then
    // deletes those rows so a later copy with the same load id prints nothing twice. With no rows,
    // nothing is printed but the delete still runs.
    log("Copying contents of tracing table ...");

	  try
	  {
		  String		l_strSQL = "SELECT timestamp, message " +
									  " FROM  " + d_g2bDBName + "."+"AggrTracing"+" WHERE loadId = " +
									  p_nLoadId +
									  " ORDER BY timestamp, seq";


		  ResultSet	l_rs =  d_rdbms.getResultSet(l_strSQL);


		  String          l_strMessage = null;

          java.util.Date  l_dateTimestamp    = new java.util.Date( 0L );

          SimpleDateFormat     l_formatter = new SimpleDateFormat ("yyyyMMdd HH:mm:ss");

		  while (l_rs.next())
		  {


              l_dateTimestamp = l_rs.getTimestamp( 1 );

              long l_longTime = l_dateTimestamp.getTime();

              // The offset is looked up per row at that row's instant, so rows on either side of a
              // daylight-saving change are shifted by different amounts.
              TimeZone l_timeZone = TimeZone.getDefault();

              // Shifts each timestamp back by the local offset before formatting it in the local
              // zone. In a zone at UTC+2, a stored 14:00:00 is read as local 14:00, shifted to
              // 12:00 and printed as 12:00:00 utc.
              l_dateTimestamp = new java.util.Date( l_longTime - l_timeZone.getOffset( l_longTime ) );

              l_strMessage = l_rs.getString(2);

              System.out.println("<" +
                                 l_formatter.format(l_dateTimestamp)+
                                 " utc> "+
                                 l_strMessage);

	    }
		  d_rdbms.release(l_rs);
		  l_rs = null;
	   d_rdbms.execute(" DELETE FROM  "+ d_g2bDBName + "."+"AggrTracing"+" WHERE loadId = "+p_nLoadId);
     

	}
	catch (RdbmsException e)
	{
		throw new BeatException(
			"error copying tracing table to logfile\n" + e);
	}
	catch (SQLException e)
	{
		throw new BeatException(
			"error copying tracing table to logfile\n" + e);
	}
  }

  /* INITIALIZATION                                 */
  /**************************************************/
  public String sqlFileG2bCombo(Dimension p_dimension)
  {
    // Qualified name of a dimension's combo table: the g2b prefix, the dimension name, then combo.
    return d_g2bPrefix +
           Dimension.getDimensionName(p_dimension.getNr()) + "combo";
  }

  /**
   * Same as the public overload but takes the dimension number, so setMaxComboIndices and
   * getMaxComboIndex can work without a Dimension object.
   */
  private String sqlFileG2bCombo(int p_nr)
  {
    return d_g2bPrefix +
           Dimension.getDimensionName(p_nr) + "combo";
  }


  /**
   * Qualified name of the table that maps a dimension's combos to its groups.
   */
  public String sqlFileG2bC2g(Dimension p_dimension)
  {
    return d_g2bPrefix +
           Dimension.getDimensionName(p_dimension.getNr()) + "c2g";
  }

  /**
   * Qualified name of a dimension's group table in the g2b schema.
   */
  public String sqlFileG2bGroup(Dimension p_dimension)
  {
    return d_g2bPrefix +
           Dimension.getDimensionName(p_dimension.getNr()) + "group";
  }

  /**
   * Unqualified column name of a dimension's combo index; putFacts also sends these names for all
   * dimensions to the fact procedure.
   */
  public String sqlFieldComboIx(Dimension p_dimension)
  {
    return Dimension.getDimensionName(p_dimension.getNr()) +
           "comboix";
  }

  private String sqlFieldComboIx(int p_nr)
  {
    return Dimension.getDimensionName(p_nr) +
           "comboix";
  }


  public String sqlFieldComboName(Dimension p_dimension)
  {
    return Dimension.getDimensionName(p_dimension.getNr()) +
           "comboname";
  }

  public String sqlFieldGroupIx(Dimension p_dimension)
  {
    return Dimension.getDimensionName(p_dimension.getNr()) +
           "groupix";
  }

  public String sqlFieldGroupName(Dimension p_dimension)
  {
    return Dimension.getDimensionName(p_dimension.getNr()) +
           "groupname";
  }

  /**
   * A max over an empty table yields SQL NULL, which getInt reads as 0, so an empty combo table
   * gives 0. Negative maxima are also raised to 0, so the first combo putCombo writes gets index
   * 1.
   */
  int getMaxComboIndex(int p_nDimNr)
    throws RdbmsException, SQLException
  {
    String l_sql = "";
    ResultSet results = null;
    int result;

    l_sql = "SELECT max(" +
            modifyQuote(sqlFieldComboIx(p_nDimNr)) + ") " +
            "FROM " +
            modifyQuote(sqlFileG2bCombo(p_nDimNr));

    results = d_rdbms.getResultSet(l_sql);
    // An aggregate query without GROUP BY always returns exactly one row, so the result of next is
    // not checked.
    results.next();
    result = results.getInt(1);
    d_rdbms.release(results);
    results = null;

    if (result <= 0)
    {
      result = 0;
    }

    return result;
  }

  /**
   * Fills d_maxComboIndex for every dimension, including those beyond the explicit ones, and wraps
   * any failure as an initialisation error.
   */
  private void setMaxComboIndices()
    throws BeatException
  {
    try
    {
      for (int i = 0; i < Dimension.getDimensionCount(); i++)
      {
        d_maxComboIndex[i] = getMaxComboIndex(i);
      }
    }
    catch (RdbmsException e)
    {
      throw new BeatException("Initialisation error: " + e);
    }
    catch (SQLException e)
    {
      throw new BeatException("Initialisation error: " + e);
    }
  }

  /**********************************************************/

  public void close() throws BeatException
  {
    try
    {
      // Closes the connection held by the shared Rdbms object; no further database call on this
      // instance can work afterwards.
      d_rdbms.closeConnection();
    }
    catch (RdbmsException e)
    {
      throw new BeatException("failed to close down connection\n" + e);
    }
  }

  /**
   * Follows the getNextException chain and appends each message on its own line. A prefix P with
   * two chained exceptions A and B gives P, then a line with A's message, then a line with B's.
   */
  public String exceptionText(String p_strPrefix, SQLException p_e)
  {
    SQLException p;
    StringBuffer l_out = new StringBuffer(p_strPrefix);
    p = p_e;
    while (p != null)
    {
      l_out.append("\n" + p.getMessage());
      p = p.getNextException();
    }

    return l_out.toString();
  }

  /**********************************************************/
  /* EVENT                                          */
  /* questions to statement objects                 */
  /**************************************************/
  public void openNewEvents() throws BeatException
  {
    // Selects every event that belongs to a chunk whose chunk name is not yet in processedchunks.
    // The column order here is the order getNextEvent reads by position, so adding or moving a
    // column needs the same change there.
    try
    {
      StringBuffer strFind = new StringBuffer(
        "SELECT  /*+ RULE */ evnt.eventix,evnt.eventtimestamp,evnt.eventcount");
      strFind.append( ",evnt.platformix");

      // One member-index column per explicit dimension, in dimension-number order, which
      // getNextEvent relies on when it fills keys 0 upward.
      for ( int i=0; i < Dimension.getExplicitDimensionCount(); i++)
      {
        String lv_dimName = modifyQuote( Dimension.getDimensionName(i));
        strFind.append(
          ", evnt." + lv_dimName + "ix");
      }

      strFind.append(
         ", evnt.failure, evnt.notpolicy, evnt.severity ");

      strFind.append(
        " FROM " + d_gemPrefix + "chunkmember chkm" +
        " , " +  d_gemPrefix + "event evnt " +
        " , " +  d_gemPrefix + "chunk chnk" +
        " WHERE evnt.eventix=chkm.eventix" +
        " and   chkm.chunkix=chnk.chunkix" +
        " and   not exists (select 1 " +
        " from  " + d_g2bPrefix + "processedchunks prch" +
        " where  prch.chunkname = chnk.chunkname )" );


      Util.debug(strFind.toString());
      d_eventresultset = d_rdbms.getResultSet(strFind.toString());
      // A larger fetch size cuts round trips while getNextEvent walks what may be a large result.
      d_eventresultset.setFetchSize(5000);
    }
    catch (RdbmsException e)
    {
      throw new BeatException(
        "error opening events\n" + e);
    }
    catch (SQLException e)
    {
      throw new BeatException(
        "setting fetch size for events\n" + e);
    }
  }

  /**
   * Reads the next row by position and returns null once the cursor is exhausted, releasing it at
   * that point. openNewEvents must be called again before further reads. With two explicit
   * dimensions, columns 1 to 4 are index, timestamp, count and platform, 5 and 6 are the keys, and
   * 7 to 9 are failure, notpolicy and severity.
   */
  public Event getNextEvent() throws BeatException
  {
    Event result = new Event();
    int lv_index =0;
    try
    {
      if (d_eventresultset.next())
      {
        long l_nTime;
        result.setIndex(d_eventresultset.getInt(++lv_index));
        l_nTime = d_eventresultset.getTimestamp(++lv_index).getTime();
        // Adds the local offset so the Date's UTC value shows the stored wall-clock time. In a
        // UTC+1 zone a stored 10:00 is read as 09:00 UTC and becomes 10:00 UTC.
        result.setTimestamp(new java.util.Date(l_nTime + TimeZone.getDefault().getOffset(l_nTime)));

        result.setCount(d_eventresultset.getInt(++lv_index));
        result.setPlatformIndex(d_eventresultset.getInt(++lv_index));

        for(int i=0;i<Dimension.getExplicitDimensionCount();i++)
        {
          result.setKey(i,new Integer(d_eventresultset.getInt(++lv_index)));
        }

        result.setFailure(d_eventresultset.getInt(++lv_index));
        result.setNotPolicy(d_eventresultset.getInt(++lv_index));
        result.setSeverity(d_eventresultset.getInt(++lv_index));

      }
      else
      {
        try
        {
          d_rdbms.release(d_eventresultset);
          d_eventresultset = null;
          return null;
        }
        catch (RdbmsException e)
        {
          throw new BeatException(
            "" + e);
        }
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      throw new BeatException(
        exceptionText(
          "Initialisation error for " + result.toString(), e));
    }
    return result;
  }


  /**********************************************************/
  /* APPLICATION                                    */
  /* get the groups for an application              */
  /**************************************************/
  public Group[] getGroupsForDimension(int p_nDimNr, List p_param)
    throws BeatException
  {
    // Runs the prebuilt query for dimension p_nDimNr with the caller's bind values, normally a
    // single member index, and returns the names of all groups that member belongs to; no match
    // gives an empty array. The dimension number must be below the explicit dimension count.
    List<Group> results = new ArrayList<Group>();

    ResultSet rs = null;
    try
    {

      rs = d_rdbms.getResultSet( s_getAllGroups[p_nDimNr], p_param);

      while (rs.next())
      {
        results.add(new Group(rs.getString(1)));
      }
      d_rdbms.release(rs);
      rs = null;

    }
    catch (SQLException e)
    {
      throw new BeatException(
        exceptionText("error getting groups", e));
    }
    catch (RdbmsException e)
    {
      throw new BeatException(
        "error getting groups\n" + e);
    }

    return results.toArray(new Group[0]);
  }

  /**
   * Releases each prebuilt group query and sets its slot to null, skipping slots that are already
   * null so a repeated call does nothing. Because the array is static, this affects every
   * instance, and getGroupsForDimension needs a new constructor run afterwards.
   */
  public void  releaseGetGroupsForDimension()
    throws BeatException
  {
    try
    {
      for (int i = 0; i < Dimension.getExplicitDimensionCount(); i++)
      {
        if ( s_getAllGroups[i] != null )
        {
          d_rdbms.release (s_getAllGroups[i]);
          s_getAllGroups[i] = null;
        }
      }
    }
    catch (RdbmsException e)
    {
      throw new BeatException(
          "error releasing getAllGroups\n" + e);
    }
  }

  /**********************************************************/
  /* EVENT                                          */
  /* boolean on event                               */
  /**************************************************/
  public boolean isAttention(int p_nEventIx) throws BeatException
  {
    // Counts the attention rows for the event and returns true when there is at least one; a
    // missing row is treated as false.
    try
    {
      boolean result;
      List params = new java.util.Vector();
      params.add(new Integer(p_nEventIx));
      ResultSet rs = d_rdbms.getResultSet(d_isAttention,params);
      if (!rs.next())
      {
        result = false;
      }
      else
      {
        result = (rs.getInt(1) != 0);
      }
      d_rdbms.release(rs);
      rs = null;

      return result;
    }
    catch (SQLException e)
    {
      throw new BeatException(
        exceptionText("error determining attention", e));
    }
    catch (RdbmsException e)
    {
      throw new BeatException(
        "error determining attention\n" + e);
    }
  }

  /**
   * Releases the attention query and sets it to null; a second call does nothing because of the
   * null check.
   */
  public void releaseIsAttention() throws BeatException
  {
    try
    {
      if ( d_isAttention != null)
      {
        d_rdbms.release(d_isAttention);
        d_isAttention = null;
      }
    }
    catch( RdbmsException e)
    {
      throw new BeatException(
        "error releasing attention\n" + e);

    }
  }


  /**********************************************************/
  /* COMBO                                          */
  /* prepare questions to statement objects          */
  /**************************************************/
  public void openCombos(Dimension p_dimension)
    throws BeatException
  {
    // Opens a cursor over all combo indices of one dimension, held in d_comboResultSet until
    // closeCombos; reopening the same dimension replaces the slot.
    try
    {
      d_comboResultSet[p_dimension.getNr()] = d_rdbms.getResultSet(

        "SELECT "+ modifyQuote( sqlFieldComboIx(p_dimension)) + " " +
        "FROM "+ modifyQuote( sqlFileG2bCombo(p_dimension)) + " combo");
    }
    catch (RdbmsException e)
    {
      throw new BeatException(
        "error opening " + p_dimension.getName() + "Combos\n" +
        e);
    }
  }

  /* EXECUTIE                                       */
  public int getNextComboIndex(Dimension p_dimension) throws
    BeatException
  {
    // Advances the dimension's combo cursor and returns its index, or -1 once no rows remain.
    // openCombos must have been called for this dimension first.
    try
    {
      if (!d_comboResultSet[p_dimension.getNr()].next())
      {
        return -1;
      }
      else
      {
        return d_comboResultSet[p_dimension.getNr()].getInt(1);
      }
    }
    catch (SQLException e)
    {
      throw new BeatException(
        "error getting " + p_dimension.getName() + "Combo\n" +
        e);
    }
  }

  /**
   * Releases the dimension's combo cursor if one is open and clears the slot, so calling it twice
   * or without openCombos does nothing.
   */
  public void closeCombos(Dimension p_dimension)
    throws BeatException
  {
    try
    {
      if (d_comboResultSet[p_dimension.getNr()] != null)
      {
        d_rdbms.release(d_comboResultSet[p_dimension.getNr()]);
        d_comboResultSet[p_dimension.getNr()] = null;
      }
    }
    catch (RdbmsException e)
    {
      throw new BeatException(
        "error closing " + p_dimension.getName() + "Combo\n" +
        e);
    }
  }

  /**
   * Joins the combo-to-group mapping with the group table and returns the names of all groups in
   * combo p_comboIx. The combo index is written into the SQL as a number. The shared d_results
   * list is cleared and refilled here, then copied into the returned array.
   */
  public Group[] getComboGroups(Dimension p_dimension,
                                int p_comboIx)
    throws BeatException
  {
    try
    {
      ResultSet rs = d_rdbms.getResultSet(

        "SELECT grp." + modifyQuote( sqlFieldGroupName(p_dimension)) + " " +
        "FROM " + modifyQuote( sqlFileG2bC2g(p_dimension)) + " mem, " +
        modifyQuote( sqlFileG2bGroup(p_dimension)) + " grp " +
        "WHERE grp." + modifyQuote( sqlFieldGroupIx(p_dimension)) +
        " = mem." + modifyQuote( sqlFieldGroupIx(p_dimension)) + " " +
        "AND mem." + modifyQuote( sqlFieldComboIx(p_dimension)) +
        " = " + p_comboIx);

      d_results.clear();
      while (rs.next())
      {
        d_results.add(new Group(rs.getString(1)));
      }

      d_rdbms.release(rs);

      Group[] result = (Group[]) d_results.toArray(new Group[0]);

      return result;
    }
    catch (RdbmsException e)
    {
      throw new BeatException(
        "error getting " + p_dimension.getName() +
        "ComboGroups" + "\n" + e);
    }
    catch (SQLException e)
    {
      throw new BeatException(
        "error getting " + p_dimension.getName() +
        "ComboGroups" + "\n" + e);
    }
  }

  /**
   * Gives the combo the next index from d_maxComboIndex, inserts its name, then adds one mapping
   * row per group, and returns the new index. The in-memory counter is raised before the insert
   * and stays raised if a later statement fails.
   */
  public int putCombo(Dimension p_dimension,
                      Group[] p_groups, String p_strComboname)
    throws BeatException
  {
    String l_sql;
    try
    {
      // With a stored maximum of 7, this makes 8 the new combo's index, used in both the combo row
      // and every mapping row below.
      d_maxComboIndex[p_dimension.getNr()]++;
      /* insert the new combonaam                       */
      l_sql = "INSERT INTO " +
              modifyQuote( sqlFileG2bCombo(p_dimension)) + " (" +
              modifyQuote( sqlFieldComboIx(p_dimension)) + "," +
              modifyQuote( sqlFieldComboName(p_dimension)) + ") values(" +
              d_maxComboIndex[p_dimension.getNr()] +
              "," +
              "?)";
      List l_comboParams = new Vector();
      l_comboParams.add(p_strComboname);
      d_rdbms.execute(l_sql, l_comboParams);
      d_rdbms.release(l_sql);
      l_sql = null;

      /* fill mapping-table for the Combo                 */
      for (int i = 0; i < p_groups.length; i++)
      {
        // Copies the group's index from the group table by name. A name with no group row adds no
        // mapping. A name matching several group rows adds one mapping per row.
        l_sql = "INSERT INTO " +
                modifyQuote( sqlFileG2bC2g(p_dimension)) + " (" +
                modifyQuote( sqlFieldComboIx(p_dimension)) +
                "," +
                modifyQuote( sqlFieldGroupIx(p_dimension)) +
                ") " +
                "SELECT " + d_maxComboIndex[p_dimension.getNr()] +
                "," +
                modifyQuote( sqlFieldGroupIx(p_dimension)) +
                " FROM " + modifyQuote( sqlFileG2bGroup(p_dimension)) +
                " WHERE " +
                modifyQuote( sqlFieldGroupName(p_dimension)) + "=?";

        List l_groupParams = new Vector();
        l_groupParams.add(p_groups[i].getName());
        d_rdbms.execute(l_sql, l_groupParams);
        d_rdbms.release(l_sql);
      }
    }
    catch (RdbmsException e)
    {
      log("putCombo()::error adding " + p_dimension.getName() + "Combo" + "\n" + e);
      throw new BeatException(
        "error adding " + p_dimension.getName() + "Combo" + "\n" + e);
    }
    return d_maxComboIndex[p_dimension.getNr()];
  }


  /**********************************************************/
  /* GROUP                                          */
  /* prepare questions to statement objects         */
  /**************************************************/
  public void openGroups(Dimension p_dimension)
    throws BeatException
  {
    // Opens a cursor over all group names of one dimension, held in d_groupResultSet until
    // closeGroups.
    try
    {
      d_groupResultSet[p_dimension.getNr()] = d_rdbms.getResultSet(

        "SELECT " + modifyQuote( sqlFieldGroupName(p_dimension)) + " " +
        "FROM " + modifyQuote( sqlFileG2bGroup(p_dimension)));
    }
    catch (RdbmsException e)
    {
      throw new BeatException(
        "error opening " + p_dimension.getName() + "Groups" + "\n" +
        e);
    }
  }

  /* EXECUTIE                                       */
  public String getNextGroupName(Dimension p_dimension)
    throws
    BeatException
  {
    // Advances the dimension's group cursor and returns the next name, or null once it is
    // exhausted; openGroups must come first.
    try
    {
      if (!d_groupResultSet[p_dimension.getNr()].next())
      {
        return null;
      }
      else
      {
        return d_groupResultSet[p_dimension.getNr()].getString(1);
      }
    }
    catch (SQLException e)
    {
      throw new BeatException(
        "error getting " + p_dimension.getName() + "Group" + "\n" +
        e);
    }
  }

  /**
   * Releases the dimension's group cursor and clears its slot; unlike closeCombos there is no null
   * check, so it is meant to follow exactly one openGroups.
   */
  public void closeGroups(Dimension p_dimension)
    throws BeatException
  {
    try
    {
      d_rdbms.release(d_groupResultSet[p_dimension.getNr()]);
      d_groupResultSet[p_dimension.getNr()] = null;
    }
    catch (RdbmsException e)
    {
      throw new BeatException(
        "error closing " + p_dimension.getName() + "Group" + "\n" +
        e);
    }
  }

  /**
   * Inserts the group with index one above the table's current maximum, computed inside the same
   * INSERT. The function named by d_rdbms.isNull() takes MAX+1 and 1. Where it substitutes its
   * second argument for NULL, an empty table gives index 1, and a table whose maximum is 4 gives
   * 5.
   */
  public void putGroup(Dimension p_dimension, Group p_group)
    throws BeatException
  {
    String l_sql;
    try
    {

      l_sql = "INSERT INTO " + modifyQuote( sqlFileG2bGroup(p_dimension)) + " " +
              "SELECT " + d_rdbms.isNull() +
              "(MAX(" +  modifyQuote(sqlFieldGroupIx(p_dimension)) + ")+1,1), " +
              "? " +
              "FROM " + modifyQuote( sqlFileG2bGroup(p_dimension));

      List l_params = new Vector();
      l_params.add(p_group.getName());
      d_rdbms.execute(l_sql, l_params);
      d_rdbms.release(l_sql);
      l_sql = null;


    }
    catch (RdbmsException e)
    {
      log("putGroup()::error adding " + p_dimension.getName() + "Group" + "\n" + e);
      throw new BeatException(
        "error adding " + p_dimension.getName() + "Group" + "\n" +
        e);
    }
  }


  /**********************************************************/
  /* PROPERTY                                       */
  /**************************************************/
  public void setProperty(String p_property, int p_value)
    throws BeatException
  {
    // Stores the property with an empty description.
    setProperty(p_property, p_value, "");
  }

  /**
   * Tries an INSERT first and, if that throws for any reason, falls back to an UPDATE of the
   * existing row. A BeatException is raised only when both fail, and it reports the update's
   * error. The value is written as a numeric literal, while the name and description are bound.
   */
  public void setProperty(String p_property, int p_value,
                          String p_description)
    throws BeatException
  {
    String l_sql;
    try
    {
      {
        l_sql = "INSERT INTO " + d_g2bSystem + " " +
                "VALUES (?," +
                p_value + ",?)";

        List l_params = new Vector();
        l_params.add(p_property);
        l_params.add(p_description);
        d_rdbms.execute(l_sql, l_params);
        d_rdbms.release(l_sql);
        l_sql = null;
      }
    }
    catch (RdbmsException e)
    {
      try
      {
        l_sql = "UPDATE " + d_g2bSystem + " " +
                "SET value=" + p_value + " " +
                ",   description=? " +
                "WHERE property =?";

        List l_params = new Vector();
        // Parameter order follows the placeholders: description is bound first, the property name
        // second.
        l_params.add(p_description);
        l_params.add(p_property);
        d_rdbms.execute(l_sql, l_params);
        d_rdbms.release(l_sql);
        l_sql = null;
      }
      catch (RdbmsException e2)
      {
        throw new BeatException(
          "error setting Property " + p_property + "," + p_value +
          "\n" + e2);
      }
    }
  }

  /**
   * Returns the largest value stored for the property. The aggregate always yields one row, and
   * MAX over no rows is passed to the d_rdbms.isNull() function with -1, so an unknown property
   * gives -1 where that function substitutes for NULL.
   */
  public int getProperty(String p_property)
    throws BeatException
  {
    try
    {
      List l_params = new Vector();
      l_params.add(p_property);
      ResultSet rs = d_rdbms.getResultSet(

        "SELECT " + d_rdbms.isNull() + "(MAX(value)," +
        -1 + ") " +
        "FROM " + d_g2bSystem + " " +
        "WHERE property = ?", l_params);

      d_results.clear();
      rs.next();
      int result = rs.getInt(1);
      d_rdbms.release(rs);
      rs = null;

      return result;
    }
    catch (RdbmsException e)
    {
      throw new BeatException(
        "error getting Property " + p_property +
        "\n" + e);
    }
    catch (SQLException e)
    {
      throw new BeatException(
        "error getting Property " + p_property +
        "\n" + e);
    }
  }

  /**
   * Returns the description of the property; next's result is not checked, so a property without a
   * row makes getString fail and surface as a BeatException.
   */
  public String getPropertyDesc(String p_property)
    throws BeatException
  {
    try
    {
      List l_params = new Vector();
      l_params.add(p_property);
      ResultSet rs = d_rdbms.getResultSet(

        "SELECT description FROM " + d_g2bSystem + " " +
        "WHERE property = ?", l_params);

      d_results.clear();
      rs.next();
      String result = rs.getString(1);
      d_rdbms.release(rs);
      rs = null;

      return result;
    }
    catch (RdbmsException e)
    {
      throw new BeatException(
        "error getting Property " + p_property +
        "\n" + e);
    }
    catch (SQLException e)
    {
      throw new BeatException(
        "error getting Property " + p_property +
        "\n" + e);
    }
  }

  /**********************************************************/
  /* FACTS                                          */
  /**************************************************/
  public void flushFacts()
    throws BeatException
  {
    // Empties the five fact tables, hours through years, one TRUNCATE each; stopping on the first
    // failure leaves the later tables untouched.
    try
    {
      String l_sql = null;

      String[] dCube = new String[]
               { d_g2bHours, d_g2bDays,
               d_g2bWeeks, d_g2bMonths, d_g2bYears};

      for (int i = 0; i < dCube.length; i++)
      {
        l_sql = "TRUNCATE TABLE " + modifyQuote( dCube[i]);

        d_rdbms.execute(l_sql);
        d_rdbms.release(l_sql);
        l_sql = null;
      }

    }
    catch (RdbmsException e)
    {
      throw new BeatException("error flushing facts\n" + e);
    }

  }

  /**
   * Calls the fact procedure with 18 arguments. These are the g2b database name, the five fact
   * tables, five counters, year, month and week, the day and hour strings, then the combo column
   * names and the combo indices. The names are built for every dimension and paired with
   * p_comboarray by position, so that array must follow dimension-number order.
   */
  public void putFacts(Fact p_fact, int[] p_comboarray)
    throws BeatException
  {
    String l_strProcedureCall;
    l_strProcedureCall = "{call "+ d_g2bDBName + ".BeatStoreFacts.insert_update_facts" + "(" +
                         "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}";
    try
    {
      // Both dates are formatted in the default time zone; the day has no time part and the hour
      // keeps seconds.
      String l_strDay = new SimpleDateFormat("yyyy-MM-dd").format(p_fact.getDay());

      String l_strHour = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
        p_fact.getHour());

      String[] l_arrstrComboname = new String[Dimension.getDimensionCount()];

      for (int i=0; i< Dimension.getDimensionCount(); i++)
      {
        l_arrstrComboname[i]= sqlFieldComboIx(i);
      }

      InParam comboIxArray = new InParam(p_comboarray,"COMBOIXARRAY");
      InParam comboNameArray =  new InParam(l_arrstrComboname, "COMBONAMEARRAY");

      List l_params = new Vector();
      l_params.add(d_g2bDBName);
      l_params.add(d_g2bHours);
      l_params.add(d_g2bDays);
      l_params.add(d_g2bWeeks);
      l_params.add(d_g2bMonths);
      l_params.add(d_g2bYears);
      l_params.add(new Integer(p_fact.count()));
      l_params.add(new Integer(p_fact.countPolicyEx()));
      l_params.add(new Integer(p_fact.countAttention()));
      l_params.add(new Integer(p_fact.countFailure()));
      l_params.add(new Integer(p_fact.getSeverity()));
      l_params.add(new Integer(p_fact.getYear()));
      l_params.add(new Integer(p_fact.getMonth()));
      l_params.add(new Integer(p_fact.getWeek()));
      l_params.add(l_strDay);
      l_params.add(l_strHour);
      l_params.add(comboNameArray);
      l_params.add(comboIxArray);

      d_rdbms.execute(l_strProcedureCall, l_params);
      d_rdbms.release(l_strProcedureCall);
      l_strProcedureCall = null;
    }
    catch (RdbmsException e)
    {
      log("putFacts()::error putting facts\n" + e);

      throw new BeatException("error putting facts\n" + e);
    }
  }


  /**********************************************************/
  /* COMBO ADMINISTRATION                           */
  /**************************************************/

  public Platform getPlatform(int platformIx) throws BeatException
  {
    // Looks up the name and type name of one platform by index and wraps them in a Platform. The
    // index is written into the SQL as a number. Only the first row is read, and a missing
    // platform makes getString fail as a BeatException.
    String		l_sql           = null;
    String          l_strName       = null;
    String          l_strTypeName   = null;

    try
    {
      l_sql =
        "SELECT pltf.platformname, pltt.platformtypename " +
        " FROM  " +
        d_gemPrefix + "platform pltf " +
        ", " +
        d_gemPrefix + "platformtype pltt " +
        "WHERE  pltf.platformtypeix = pltt.platformtypeix " +
        " AND pltf.platformix = " +
        platformIx;

      ResultSet l_rs = d_rdbms.getResultSet(l_sql);

      l_rs.next();

      l_strName       = l_rs.getString(1);
      l_strTypeName   = l_rs.getString(2);

      d_rdbms.release(l_rs); l_rs = null;
    }
    catch (RdbmsException e)
    {
      throw new BeatException(e.toString());
    }
    catch (SQLException e)
    {
      throw new BeatException(e.toString());
    }

    return new Platform( l_strName, l_strTypeName);
  }



  public void expandPlatformtimeTable()
    throws BeatException
  {
    try
    {
      //vullen tabel- platformtime
        Calendar d = Calendar.getInstance();
        // A UTC calendar set to time 0 gives the epoch, so every newly added platform starts with
        // the earliest possible counted-until value.
        d.setTimeZone(TimeZone.getTimeZone("UTC"));
        d.setTime(new java.util.Date(0L));

        // Adds one platformtime row per platform and type pair that has none yet. Running it again
        // adds only new pairs and never changes existing counted-until values.
        String l_sql =
        "INSERT INTO " + d_evcPrefix
        + "platformtime "
        + "SELECT plf.platformname, plftp.platformtypename,"
        + d_rdbms.toDate(d) + " " // new Date(0)

        + "FROM " + d_gemPrefix + "platform plf,"+d_gemPrefix + "platformtype plftp "

        + "WHERE plf.platformtypeix=plftp.platformtypeix "

        + "AND NOT EXISTS ("
        + "SELECT 1 FROM "+d_evcPrefix+"platformtime plftm "
        + "WHERE plftm.platformname = plf.platformname "
        + "AND plftm.platformtypename = plftp.platformtypename"
        + ")";

      d_rdbms.execute(l_sql);
      d_rdbms.release(l_sql); l_sql = null;

    }
    catch (RdbmsException e)
    {
      throw new BeatException(
        "error expanding platformtime table\n"
        + e);
    }
  }

  /**
   * Returns the stored counted-until date for the platform, or the epoch when it has no row.
   * getDate returns a java.sql.Date, which carries only the date part.
   */
  public java.util.Date getCountedUntil(Platform p_platform)
    throws BeatException
  {
    java.util.Date l_result = new java.util.Date( 0L );
    String strPlatformName      = p_platform.getName();
    String strPlatformTypeName  = p_platform.getType();

    try
    {
      List l_params = new Vector();
      l_params.add(strPlatformName);
      l_params.add(strPlatformTypeName);
      ResultSet rs = d_rdbms.getResultSet(

        "SELECT counteduntil FROM " + d_evcPrefix + "platformtime " +
        "WHERE platformname =? " +
        "AND platformtypename = ?", l_params);

      if (rs.next())
      {
        l_result = rs.getDate(1);
      }
      d_rdbms.release(rs);
      rs = null;

    }
    catch (SQLException e)
    {
      throw new BeatException(
        "error reading counteduntil from platform " +
        p_platform + "\n" +
        e);
    }
    catch (RdbmsException e)
    {
      throw new BeatException(
        "error reading counteduntil from platform " +
        p_platform + "\n" +
        e);
    }

    return l_result;
  }

  /**
   * Tries an UPDATE first and inserts a new row only when the update throws. A BeatException
   * reports the insert's error when both fail.
   */
  public void updateCountedUntil(Platform p_platform,
                                 java.util.Date p_datetime)
    throws  BeatException
  {
    String strPlatformName      = p_platform.getName();
    String strPlatformTypeName  = p_platform.getType();

    try
    {
      String l_sql = "UPDATE " + d_evcPrefix + "platformtime " +
                     "SET counteduntil=" + d_rdbms.toDate(p_datetime) + " " +
                     "WHERE platformname =? " +
                     "AND platformtypename = ?";

      List l_params = new Vector();
      l_params.add(strPlatformName);
      l_params.add(strPlatformTypeName);
      d_rdbms.execute(l_sql, l_params);
      d_rdbms.release(l_sql); l_sql = null;
    }
    catch (RdbmsException e)
    {
      String l_sql = null;
      try
      {
        l_sql = "INSERT INTO " + d_evcPrefix + "platformtime " +
                "VALUES (?," +
                "?,"+
                               d_rdbms.toDate(p_datetime) + ")";

        List l_params = new Vector();
        l_params.add(strPlatformName);
        l_params.add(strPlatformTypeName);
        d_rdbms.execute(l_sql, l_params);
        d_rdbms.release(l_sql); l_sql = null;
      }
      catch (RdbmsException e2)
      {
        throw new BeatException(
          "error setting counteduntil to " +
          p_datetime + " " +
          "for platform " +
          p_platform + "\n" +
          e2);
      }
    }
  }



  /**********************************************************/
  /* COPY OF GEM DATA TO BEAT                       */
  /**************************************************/
  public int getNrOfEvents() throws BeatException
  {
    // Counts all rows of the gem event table. The count is read inside an inner try so the result
    // set is released on every path, including the no-row throw.
    String l_sql =
        "SELECT count(1) FROM "+d_gemPrefix+"event";
    try
    {
      ResultSet resultaat = d_rdbms.getResultSet(l_sql);
      try {
      if (resultaat.next())
      {
        return resultaat.getInt(1);
      }
        throw new BeatException("Could not determine nr. of events.");
      } finally {
        d_rdbms.release(resultaat);
      }
    }
    catch (SQLException e)
    {
      throw new BeatException("Could not determine nr. of events.");
    }
    catch (RdbmsException e)
    {
      throw new BeatException("Unexpected exception : " + e.toString());
    }
  }

  /**
   * Runs the DeleteAggregation procedure with the g2b database name, the day count, both table
   * prefixes and the load id, then copies its trace. The trace is copied on failure as well.
   */
  public void deleteOldEvents(int p_nDays, int p_nLoadId)
    throws BeatException
  {

    try
    {
      List l_params = new Vector();

      l_params.add(d_g2bDBName);
      l_params.add(new Integer(p_nDays));
      l_params.add(d_rdbms.getTablePrefix("gem"));
      l_params.add(d_rdbms.getTablePrefix("g2b"));
      l_params.add(new Integer(p_nLoadId));

      d_rdbms.execute(d_g2bDBName+".DeleteAggregation.main_procedure", l_params);
      d_rdbms.release(d_g2bDBName+".DeleteAggregation.main_procedure");
      copyLogTrace(p_nLoadId);
    }
    catch (RdbmsException e)
    {
      copyLogTrace(p_nLoadId);
      throw new BeatException("unable to delete old events: " + e);
    }
  }


  /*
   * This function will return false if the database contains tables
   * or other objects.
   *
   */
  public boolean isSchemaEmpty(String p_strSchema) throws BeatException
  {
    // Counts the dictionary objects owned by the upper-cased schema name. Zero gives true, any
    // other count logs the count and gives false, and a missing row throws. The finally block
    // releases the result set on each of these paths.
    String l_sql =
        "select count(*) from all_objects " +
        "where owner = upper(?)";

    try
    {

      List l_params = new Vector();
      l_params.add(p_strSchema);
      ResultSet rs = d_rdbms.getResultSet(l_sql, l_params);
      try {
      boolean found = rs.next();

      if (found)
      {
        int nObjectFound = rs.getInt(1);
	if (nObjectFound>0)
	{
		  log("isSchemaEmpty()::Found " + nObjectFound + " objects in schema '"+modifyQuote(p_strSchema)+"'.");
	  return false;
	}
	return true;
      }
      else
        throw new BeatException("Could not determine if schema '"+modifyQuote(p_strSchema)+"' is empty.");
      } finally {
        d_rdbms.release(rs);
      }

    }
    catch (SQLException e)
    {
        throw new BeatException("Could not determine if schema '" + p_strSchema + "' is empty.");
    }
    catch (RdbmsException e)
    {
      throw new BeatException("isSchemaEmpty()::Unexpected exception : " + e.toString());
    }
  }

  /**
   * Counts the users whose name equals the upper-cased schema name and returns whether there is at
   * least one; the finally block releases the result set whether it returns or throws.
   */
  public boolean isSchemaExist(String p_strSchema) throws BeatException
  {
    String l_sql =
      "select count(*) from all_users "
      + " where username = upper(?)";

    try
    {

      List l_params = new Vector();
      l_params.add(p_strSchema);
      ResultSet rs = d_rdbms.getResultSet(l_sql, l_params);
      try {
      if ( rs.next() )
      {
      	if ( rs.getInt(1) > 0 )
          return true;
        else
      	  return false;
      }
      else
        throw new BeatException("Could not determine if schema '"+modifyQuote(p_strSchema)+"' exists.");
      } finally {
        d_rdbms.release(rs);
      }

    }
    catch (SQLException e)
    {
      throw new BeatException("Could not determine if schema '" + p_strSchema + "' exists.");
    }
    catch (RdbmsException e)
    {
      throw new BeatException("isSchemaExist()::Unexpected exception : " + e.toString());
    }

  }

  /*
   * empties a Schema from all database objects
   */
  public void emptySchema(String p_strSchema) throws BeatException
  {
    // Drops every object of the schema in two anonymous PL/SQL blocks. Both blocks bind the schema
    // name twice, once to filter the owner and once to qualify the generated statement.
    try
    {


      List l_lstParam = new Vector();

      l_lstParam.add(p_strSchema);
      l_lstParam.add(p_strSchema);

         // Referential constraints are dropped first so that the tables in the second block can be
         // dropped in any order without one reference blocking another.
         String l_strInstruction =
        "DECLARE"+
        "  CURSOR c_CONSTR IS"+
        "    SELECT * FROM ALL_CONSTRAINTS WHERE OWNER = UPPER(?)"+
        "    AND CONSTRAINT_TYPE = 'R';"+
        "  v_Object c_CONSTR%ROWTYPE;"+
        "  v_SqlString VARCHAR2(500):= '';"+
        "  BEGIN"+
        "    OPEN c_CONSTR;"+
        "      LOOP"+
        "        FETCH c_CONSTR INTO v_Object;"+
        "        EXIT WHEN c_CONSTR%NOTFOUND;"+
        "        v_SqlString := 'ALTER TABLE '||?||'.'||v_Object.TABLE_NAME"+
        "                  ||' DROP CONSTRAINT '||v_Object.CONSTRAINT_NAME;"+
        "        EXECUTE IMMEDIATE v_SqlString;"+
        "      END LOOP;"+
        "    CLOSE c_CONSTR;"+
        "  END;";

      d_rdbms.execute( l_strInstruction, l_lstParam );
      d_rdbms.release( l_strInstruction );

  // Drops functions, packages, procedures, views, tables, sequences, triggers and synonyms; object
  // types outside this list stay in the schema.
  l_strInstruction =
    "DECLARE    "+
    "  CURSOR c_object IS"+
    "  SELECT * FROM ALL_OBJECTS WHERE OWNER = UPPER(?)"+
    "  AND OBJECT_TYPE in ('FUNCTION','PACKAGE','PROCEDURE','VIEW','TABLE','SEQUENCE','TRIGGER','SYNONYM');"+
    "  r_object   c_object%ROWTYPE;"+
    "  v_SqlString VARCHAR2(500):= '';"+
    "  BEGIN"+
    "    OPEN c_object;"+
    "      LOOP"+
    "        FETCH c_object INTO r_object;"+
    "        EXIT WHEN c_object%NOTFOUND;"+
    "        v_SqlString := 'DROP '||r_object.OBJECT_TYPE||' '||?||'.'||r_object.object_Name;"+
    "        EXECUTE IMMEDIATE v_SqlString;"+
    "      END LOOP;"+
    "    CLOSE c_object;"+
    "  END;";

      d_rdbms.execute( l_strInstruction, l_lstParam );
      d_rdbms.release( l_strInstruction );

   }
    catch (RdbmsException e)
    {
      log("emptySchema()::error deleting objects in schema '" + p_strSchema + "' \n" + e);
      throw new BeatException("error deleting objects in schema '" + p_strSchema + "' \n" + e);
    }
  }

  /*
   * clears all GEM-tables of GemToBeat of their data.
   */
  public void clearGemTables() throws BeatException
  {
    // Empties the gem-prefixed tables of the g2b schema in three steps. First it disables their
    // foreign keys, then it truncates the tables, then it enables the keys again, so truncation is
    // not blocked by references between these tables. A failure in any step stops the rest and may
    // leave keys disabled.
    try
    {

      List l_params = new Vector();
      String      l_strInstruction = "";

      log("Disabling all foreign keys related to GEM tables...");

        // Selects enabled referential constraints whose names start with the owner, one more
        // character, and the gem prefix. In LIKE the _ between them matches any single character.
        l_strInstruction =
        "DECLARE    "+
        "  CURSOR c_object IS"+
        "  SELECT constraint_name, table_name"+
        " FROM all_constraints"+
        " WHERE owner=UPPER(?)"+

        "  AND constraint_name LIKE UPPER(?)||'_'||UPPER(?)||'%'"+
        "  AND constraint_type='R'"+
        "  AND status='ENABLED';"+
        "  r_object   c_object%ROWTYPE;"+
        "  v_SqlString VARCHAR2(500):= '';"+
        "  BEGIN"+
        "    OPEN c_object;"+
        "      LOOP"+
        "        FETCH c_object INTO r_object;"+
        "        EXIT WHEN c_object%NOTFOUND;"+
        "        v_SqlString := 'ALTER TABLE '||?||'.'||r_object.TABLE_NAME"+
        "                  ||' DISABLE CONSTRAINT '||r_object.CONSTRAINT_NAME;"+
        "        EXECUTE IMMEDIATE v_SqlString;"+
        "      END LOOP;"+
        "    CLOSE c_object;"+
        "  END;";

      // Four bind values in placeholder order: owner filter, owner and gem prefix for the name
      // pattern, then the owner that qualifies each ALTER TABLE.
      l_params.clear();
      l_params.add(d_g2bDBName);  // Owner of GEMToBeat
      l_params.add(d_g2bDBName);  // Owner of GEMToBeat
      l_params.add(d_rdbms.getTablePrefix("gem"));
      l_params.add(d_g2bDBName);  // Owner of GEMToBeat

      d_rdbms.execute(
        l_strInstruction, l_params );
      d_rdbms.release(  l_strInstruction );

      log("Truncating all gem_* tables...");

      l_strInstruction =
        "DECLARE    "+
        "  CURSOR c_object IS"+
        "  SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER = UPPER(?)"+
        "  AND TABLE_NAME LIKE UPPER(?);"+
        "  r_object   c_object%ROWTYPE;"+
        "  v_SqlString VARCHAR2(500):= '';"+
        "  BEGIN"+
        "    OPEN c_object;"+
        "      LOOP"+
        "        FETCH c_object INTO r_object;"+
        "        EXIT WHEN c_object%NOTFOUND;"+
        "        v_SqlString := 'TRUNCATE TABLE '||?||'.'||r_object.TABLE_NAME;"+
        "        EXECUTE IMMEDIATE v_SqlString;"+
        "      END LOOP;"+
        "    CLOSE c_object;"+
        "   END;";
      l_params.clear();
      l_params.add(d_g2bDBName);  // Owner of GEMToBeat
      // The trailing % makes the gem prefix a name pattern, so every table whose name starts with
      // the prefix is truncated.
      l_params.add(d_rdbms.getTablePrefix("gem")+"%");
      l_params.add(d_g2bDBName);  // Owner of GEMToBeat

        d_rdbms.execute(
          l_strInstruction, l_params );
        d_rdbms.release(  l_strInstruction );

      log("Enabling all foreign keys related to GEM tables...");
      // Enables every matching referential constraint found disabled, including any that were
      // disabled before this method ran.
      l_strInstruction =
      "DECLARE    "+
      "  CURSOR c_object IS"+
      "  SELECT constraint_name, table_name"+
      " FROM all_constraints"+
      " WHERE owner=UPPER(?)"+

      "  AND constraint_name LIKE UPPER(?)||'_'||UPPER(?)||'%'"+
      "  AND constraint_type='R'"+
      "  AND status='DISABLED';"+
      "  r_object   c_object%ROWTYPE;"+
      "  v_SqlString VARCHAR2(500):= '';"+
      "  BEGIN"+
      "    OPEN c_object;"+
      "      LOOP"+
      "        FETCH c_object INTO r_object;"+
      "        EXIT WHEN c_object%NOTFOUND;"+
      "        v_SqlString := 'ALTER TABLE '||?||'.'||r_object.TABLE_NAME"+
      "                  ||' ENABLE CONSTRAINT '||r_object.CONSTRAINT_NAME;"+
      "        EXECUTE IMMEDIATE v_SqlString;"+
      "      END LOOP;"+
      "    CLOSE c_object;"+
      "  END;";

      l_params.clear();
      l_params.add(d_g2bDBName);  // Owner of GEMToBeat
      l_params.add(d_g2bDBName);  // Owner of GEMToBeat
      l_params.add(d_rdbms.getTablePrefix("gem"));
      l_params.add(d_g2bDBName);  // Owner of GEMToBeat

      d_rdbms.execute(
        l_strInstruction, l_params );
      d_rdbms.release(  l_strInstruction );

    }
    catch (RdbmsException e)
    {
      log("clearGemTables():error clearing GEM tables in schema '" + d_g2bDBName + "' \n" + e);
      throw new BeatException("error clearing GEM tables in schema '" + d_g2bDBName + "' \n" + e);
    }
  }

  /*
   * Returns the name of the database with which the GemDatabase was queried.
   */
  public String getGlobalDatabaseName() throws BeatException
  {
    // Reads the single global_name row and returns its value; next's result is not checked because
    // the view is expected to hold one row.
    String l_strResult = null;

    try
    {
      ResultSet rs =
        d_rdbms.getResultSet("select global_name from global_name");

      d_results.clear();
      rs.next();
      l_strResult = rs.getString(1);
      d_rdbms.release(rs);
      rs = null;

      return l_strResult;
    }
    catch (RdbmsException e)
    {
      throw new BeatException("error getting global database name\n" + e);
    }
    catch (SQLException e)
    {
      throw new BeatException("error getting global database name\n" + e);
    }

  }

}
