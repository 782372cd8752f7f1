package nl.cyrofen.cea.gem.postproc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.SimpleLogger;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;

/**
* Component
*
* Description:
* All post processing of GEM events in one class.
*/
public final class PostProcessing
{
	private static final String LAST_PROCESSED_EVENT_IX_KEY  = "LAST_EVENTIX";
	
    /**
    * summary table names
    */
    static final String[][] STRARR_SUMMARIES = {
		{ "vwSummaryAllEventsIx",  "metasummevents" },
		{ "vwSummaryAttentionIx",  "metasummatt"    },
		{ "vwSummaryExceptionIx",  "metasummexcep"  },
		{ "vwSummaryFailureIx",    "metasummfail"   },
	};
	
    /**
    * chunk table/view names
    */
    static final String STRARR_CHUNKS[] =
    {
		"vwMetaChunks",
		"metachunk",
		"vwMetaChunks"
	};

    /**
    * count table names
    */
    static final String STRARR_COUNTS[] =
    {
		null,
		"metatablecounts"
	};

    /**
    * computed count summary definitions: type name, extra table, where clause
    */
    static final String[][] STRARR_COUNTSUM =
    {
		{ "event",  null,                                     null                        },
		{ "excp",   null,                                     "evt.notpolicy=1"           },
		{ "att",    "attention att",                          "evt.eventix=att.eventix"   },
		{ "fail",   null,                                     "evt.failure=1"             },
	};

    /**
     * Logs to standard output until setLogSink replaces it.
     */
    private static LogSink s_log = new SimpleLogger(System.out);
	
	/**
	* set logSink to be used
	*/
	public static void setLogSink(LogSink logSink)
	{
		// A null sink is ignored, and the current sink stays in use.
		if (null != logSink) {
			// The local sink is tagged with this component's properties.
			s_log = logSink.getLocalLogSink(CrmCat.getProperties());
		}
	}
	
	/**
	* get logSink in use
	*/
	public static LogSink getLogSink()
	{
		return s_log;
	}
	
	/**
	* convert abstract name of a table type to the actual table prefix used 
	* @param strType short name of the table type
	* @return strPrefix table prefix
	*/
	protected static String getPrefix(Rdbms rdbms, String strType)
	{
		// When the prefix lookup fails, the prefix is built from the type: "gem" becomes "gem_".
		String strPrefix = null;
		try {
			strPrefix = rdbms.getTablePrefix(strType);
		} catch (RdbmsException rdbmsex) {
			s_log.printStackTrace(rdbmsex);
			strPrefix = strType + "_";
		}
		return strPrefix;
	}
	
	/**
 	* Switch database in one transaction into another database
 	*/
	protected static boolean setDatabase(Rdbms rdbms, String strDatabase)
	{
		try {
 	   	rdbms.changeDatabase(strDatabase);
 		} catch(RdbmsException rdbmsex) {
		   s_log.printStackTrace(rdbmsex);
		   return false;
		}
		return true;
	}

	/**
    * fill a summary or chunk 
    *
    * @param strQuery query to refill table with up-to-date information
    * @return true when the query succeeded
    */
    protected static boolean fillTable(Rdbms rdbms, String strQuery)
    {
    	// Fill failures are always logged.
    	return executeQuery(rdbms, strQuery, true);
    }

    /**
    * execute a statement
    * @param strQuery statement
    * @param bVerbose log the exception on failure
    * @return true when the statement succeeded
    */
    protected static boolean executeQuery(Rdbms rdbms, String strQuery, boolean bVerbose)
    {
    	boolean bResult = true;
    	try {
    		rdbms.execute(strQuery);
    	} catch(RdbmsException ex) {
    		if (bVerbose) { s_log.printStackTrace(ex); }
    		bResult = false;
    	}
    	return bResult;
    }
    
    /**
     * Returns null after logging when the query fails.
     */
    protected static ResultSet getResultSet(Rdbms rdbms, String strQuery)
    {
    	ResultSet rs = null;
    	try {
	    	rs = rdbms.getResultSet(strQuery);
        } catch(RdbmsException s) {
        	s_log.printStackTrace(s);
    	}
    	return rs;
    }
    
    /**
    * get query computing an event count for any GEM event database found by Rdbms
    * @param strPrefix table prefix to be used for event count
    * @param iIndex key of STRARR_COUNTSUM in stringarray
    * @return query expression when OK, null when not OK
    */
    protected static String getQueryCountSum(String strPrefix, int iIndex)
    {
    	return getQueryCountSum(strPrefix, iIndex, STRARR_COUNTSUM);
    }

    /**
    * get query computing an event count for any GEM event database found by Rdbms
    * @param strPrefix table prefix to be used for event count
    * @param iIndex key of strarrCountSummary
    * @param strarrCountSummary
    * @return query expression when OK, null when not OK
    */
    protected static String getQueryCountSum(String strPrefix, int iIndex, String[][] strarrCountSummary)
    {
        String query = null;
        
        do {
            // Only row 0 is checked for three columns. Returns null for a null or empty array or
            // an out-of-range index.
            if ((null == strarrCountSummary) || (strarrCountSummary.length < 1) || (strarrCountSummary[0].length < 3))  return query;
            if ((iIndex < 0) || (iIndex >= strarrCountSummary.length))   return query;
            
            // The extra table also gets the prefix. With prefix "gem_" and index 2 this yields:
            // SELECT 'att', count(1), sum(evt.eventcount) FROM gem_event evt, gem_attention att
            // WHERE evt.eventix=att.eventix
            query = " SELECT '"      + strarrCountSummary[iIndex][0]           + "'"
                + ", count(1)"
                + ", sum(evt.eventcount)"
                + " FROM "           + strPrefix         + "event evt"
                + ((null != strarrCountSummary[iIndex][1]) ? (", " + strPrefix + strarrCountSummary[iIndex][1]) : "")
                + ((null != strarrCountSummary[iIndex][2]) ? (" WHERE " + strarrCountSummary[iIndex][2]) : "")
                + ""
                ;

        } while (false);
        return query;
    }
	
	
    /**
    * Get a Rdbms wrapper for post processing of database.
    *
    * @param strDatabase Database descriptor for safety registry.
    * @param strUrl       first argument of the Rdbms connection
    * @param strPassword  Password to be used in Rdbms connection
    *
    * @return Rdbms or null
    */
	public static Rdbms getRdbms( String strDatabase,
											String strUrl,
											String strPassword )
	{
		return getRdbms("gem2beat.ini", strDatabase, strUrl, strPassword);
	}

	/**
    * Get a Rdbms wrapper for post processing of database.
    *
    * @param iniFile     ini file to read the Rdbms settings from
    * @param strDatabase Database descriptor for safety registry.
    * @param strUrl       first argument of the Rdbms connection
    * @param strPassword  Password to be used in Rdbms connection
    *
    * @return Rdbms or null
    */
	public static Rdbms getRdbms(String iniFile, String strDatabase,
											String strUrl,
											String strPassword )
	{
		// The ini filename is global state. It is switched only while the factory builds the
		// Rdbms, then restored.
		String strOldFilename = IniProperties.getFilename();
		IniProperties.setFilename(iniFile);

		Rdbms rdbms = null;
		try {
			rdbms = RdbmsFactory.getRdbms( strDatabase );
			// If openConnection throws, the already-created Rdbms is still returned, so a non-null
			// result does not prove an open connection.
			rdbms.openConnection( strUrl, strPassword );
		} catch (RdbmsException rdbmsex) {
			s_log.printStackTrace(rdbmsex);
		}
		
		IniProperties.setFilename(strOldFilename);
		return rdbms;
	}

	/**
	 * Returns the stored index plus one, or 0 when no row exists or the read throws SQLException.
	 * Callers treat 0 as a full rebuild.
	 */
	private static long getStartEventIX(Rdbms rdbms, String strPrefix) throws RdbmsException
	{
		long startEventIX = 0;
		try {
			String strQuery = "SELECT TO_NUMBER(VALUE) FROM "
                + strPrefix + "metapostproc "
                + "WHERE key = '" + LAST_PROCESSED_EVENT_IX_KEY + "'";

			ResultSet   rs     = rdbms.getResultSet(strQuery);

			if (rs.next()) 
				startEventIX = rs.getLong(1) + 1;
			else
				startEventIX = 0;

			rs.close();
		} catch (SQLException se) {
			s_log.printStackTrace(se);
		}
		return startEventIX;
	}

	/**
	 * Replaces the stored key with MAX(eventix) of the event table as text, or "0" when the table
	 * is empty. If max is 1500, "1500" is stored and the next run starts at 1501.
	 */
	private static void updateLastEventIX(Rdbms rdbms, String strPrefix) throws RdbmsException
	{
		String strQuery = "DELETE FROM " + strPrefix +"METAPOSTPROC "
			+ "WHERE key = '" + LAST_PROCESSED_EVENT_IX_KEY + "'";
		rdbms.execute( strQuery );

		strQuery = "INSERT INTO " + strPrefix + "METAPOSTPROC "
			+ "( SELECT '" + LAST_PROCESSED_EVENT_IX_KEY + "' key, "
			+ " TO_CHAR(nvl(MAX(eventix),0)) value FROM " + strPrefix + "EVENT )"
			;
		rdbms.execute( strQuery );
	}
	
	public static boolean synchScopingAssets(Rdbms rdbms, String strDatabase) 
	{
		boolean bSynchScopingAssets = false;
		do {
	        if (null == rdbms) {
	        	//
	        	// No database connection.
	        	//
				s_log.error("PostProcessing: no database connection");
	        	break;
	        }
			
			s_log.message("PostProcessing: synchScopingAssets - start");

			// A null database keeps the current one. A failed switch returns false without running
			// the procedure.
			if (null != strDatabase) {
				if (!setDatabase(rdbms, strDatabase)) break;
			}

			try {
				rdbms.execute("{ call ScopingPackage.synchAllGemGroups }");
				bSynchScopingAssets = true;
			} catch (Exception e) {
				s_log.printStackTrace(e);
			}
		} while (false);
		s_log.message("PostProcessing: synchScopingAssets - done");
		return bSynchScopingAssets;
	}

	public static boolean calcTableStatistics(Rdbms rdbms, String strDatabase)
	{
		boolean bCalcTableStatistics = false;
		do {
			if (null == rdbms) {
				//No database connection.
				s_log.error("PostProcessing: no database connection");
				break;
			}
			
			s_log.message("PostProcessing: calcTableStatistics - start");
			if (null != strDatabase) {
				if (!setDatabase(rdbms, strDatabase)) break;
			}
			try {
				rdbms.execute("{ call ScopingPackage.calcTableStatistics }");
				bCalcTableStatistics = true;
			} catch (Exception e) {
				s_log.printStackTrace(e);
			}
			s_log.message("PostProcessing: calcTableStatistics - done");
		} while (false);
		return bCalcTableStatistics;
	}

	public static boolean fillOwnerTables(Rdbms rdbms, String strDatabase)
	{
		boolean bFill = false;
		do {
	        if (null == rdbms) {
	        	//
	        	// No database connection.
	        	//
	    		s_log.error("PostProcessing: no database connection");
	        	break;
	        }
			
			s_log.message("PostProcessing: fillOwnerTables - start");
			if (null != strDatabase) {
				if (!setDatabase(rdbms, strDatabase)) break;
			}
			// The five procedures run in this order. The first exception skips the rest and the
			// method returns false.
			try {
				s_log.message("fillSourceOwner - start");
				rdbms.execute("{ call ScopingPackage.fillSourceOwner }");
				s_log.message("fillObjectOwner - start");
				rdbms.execute("{ call ScopingPackage.fillObjectOwner }");
				s_log.message("fillPlatformOwner - start");
				rdbms.execute("{ call ScopingPackage.fillPlatformOwner }");
				s_log.message("fillOriginOwner - start");
				rdbms.execute("{ call ScopingPackage.fillOriginOwner }");
				s_log.message("fillTargetOwner - start");
				rdbms.execute("{ call ScopingPackage.fillTargetOwner }");
				bFill = true;
			} catch (Exception e) {
				s_log.printStackTrace(e);
			}
			s_log.message("PostProcessing: fillOwnerTables - done");
		} while (false);
		return bFill;
	}

	public static boolean fillMetaTables(Rdbms rdbms, String strDatabase, boolean bAutomatically)
	{
		// Automatic runs skip reading the stored index, so they always do a full, non-incremental
		// fill.
		boolean bDoIncrementalPost = !bAutomatically;
		boolean bFill = false;
		do {
	        if (null == rdbms) {
	        	//
	        	// No database connection.
	        	//
				s_log.error("PostProcessing: no database connection");
	        	break;
	        }
			
			s_log.message("PostProcessing: fill - start");

			if (null != strDatabase) {
				if (!setDatabase(rdbms, strDatabase)) break;
			}
			String strPrefix = getPrefix(rdbms, "gem");

	        boolean bResult = true;
			long iStartEventIX = 0;
			if (bDoIncrementalPost) {
				try {
					iStartEventIX = getStartEventIX(rdbms, strPrefix);
				} catch (RdbmsException rdbmsex) {
					s_log.printStackTrace(rdbmsex);
					bResult = false;
				}
			}
			//
			// Fill the meta tables.
			//
			if (iStartEventIX == 0){
				bDoIncrementalPost = false;
			}
			boolean bMetaTableCounts = fillMetaTableCounts(rdbms, strPrefix, iStartEventIX, bDoIncrementalPost);
			boolean bMetaTableChunks = fillMetaTableChunks(rdbms, strPrefix, iStartEventIX, bDoIncrementalPost);
			boolean bMetaTabelSummaries = fillMetaTableSummaries(rdbms, strPrefix);
			
			// the events are only done when their counts and chunks are filled
			if (bMetaTableCounts && bMetaTableChunks) {
			try {
				updateLastEventIX(rdbms, strPrefix);
			} catch (RdbmsException rdbmsex) {
				s_log.printStackTrace(rdbmsex);
				bResult = false;
			}
			}
			s_log.message("PostProcessing: fill - done");
			bFill = bMetaTableCounts && bMetaTableChunks && bMetaTabelSummaries && bResult;
		} while (false);
		return bFill;
	}

	private static boolean fillMetaTableChunks(Rdbms rdbms, String strPrefix, long iStartEventIX, boolean bIncremental)
	{
		boolean bFill = true;
		s_log.message("PostProcessing: fill chunks - start");

		try {
			rdbms.execute(
				"{ call ScopingPackage.fillMetaChunk( "
				+ iStartEventIX
				+ ", "
                + (bIncremental ? '1' : '0')
				+ " ) }"
				);
		} catch (RdbmsException rdbmsex) {
			s_log.printStackTrace(rdbmsex);
			bFill = false;
		}
		s_log.message("PostProcessing: fill chunks - done");
		return bFill;
	}

	protected static boolean fillMetaTableSummaries(Rdbms rdbms, String strPrefix)
	{
		boolean bFill = false;
		// clear tables first
		clearMetaTableSummaries(rdbms, strPrefix);
		bFill = true;
		s_log.message("PostProcessing: fill - summaries");
		// then fill the summary tables
		for (int iMetaSummary = 0; iMetaSummary < STRARR_SUMMARIES.length; iMetaSummary++) {
			// The &= keeps filling the remaining summaries after one fails. The result is true
			// only if all succeed.
			bFill &= fillTable(rdbms, "INSERT INTO "
                          + strPrefix
                          + STRARR_SUMMARIES[iMetaSummary][1]
                          + " "
                          + "SELECT * FROM "
                          + STRARR_SUMMARIES[iMetaSummary][0]
                          );
		}
		return bFill;
	}

	private static boolean fillMetaTableCounts(Rdbms rdbms, String strPrefix, long iStartEventIX, boolean bIncremental)
	{
		boolean bFill = true;
		s_log.message("PostProcessing: fill counts - start");

		try {
			rdbms.execute(
				"{ call ScopingPackage.fillMetaTableCounts( "
                + iStartEventIX
                + ", "
                + (bIncremental ? '1' : '0')
                + " ) }"
				);
		} catch (RdbmsException rdbmsex) {
			s_log.printStackTrace(rdbmsex);
			bFill = false;
		}
		s_log.message("PostProcessing: fill counts - done");

		return bFill;
	}

	public static void clearMetaTables(Rdbms rdbms, String strDatabase)
	{
		s_log.message("PostProcessing: clear");
		if (null != strDatabase) {
			if (!setDatabase(rdbms, strDatabase)) return;
		}
		String strPrefix = getPrefix(rdbms, "gem");
		clearMetaTableSummaries(rdbms, strPrefix);
		clearMetaTableChunks(rdbms, strPrefix);
		clearMetaTableCounts(rdbms, strPrefix);
	}

	protected static void clearMetaTableSummaries(Rdbms rdbms, String strPrefix)
	{
		for (int iMetaSummary = 0; iMetaSummary < STRARR_SUMMARIES.length; iMetaSummary++) {
			clearTable(rdbms, "" + strPrefix + STRARR_SUMMARIES[iMetaSummary][1]);
		}
	}
 
 	protected static void clearMetaTableChunks(Rdbms rdbms, String strPrefix)
 	{
	   clearTable( rdbms, "" + strPrefix + STRARR_CHUNKS[1] );
 	}
 
 	protected static void clearMetaTableCounts(Rdbms rdbms, String strPrefix)
 	{
	   clearTable( rdbms, "" + strPrefix + STRARR_COUNTS[1] );
 	}
 
 	protected static void clearOwnerTables(Rdbms rdbms, String strPrefix)
 	{
	   clearTable( rdbms, strPrefix + "SOURCEOWNER"    );
	   clearTable( rdbms, strPrefix + "OBJECTOWNER"    );
	   clearTable( rdbms, strPrefix + "TARGETOWNER"    );
	   clearTable( rdbms, strPrefix + "ORIGINOWNER"    );
	   clearTable( rdbms, strPrefix + "PLATFORMOWNER"  );
 	}
 
 	/**
 	 * Returns false and logs when TRUNCATE fails.
 	 */
 	protected static boolean clearTable( Rdbms rdbms, String strTable )
 	{
	   boolean bResult = true;

	   String strQuery = "TRUNCATE TABLE " + strTable;

	   try {
	      rdbms.execute( strQuery );
	   } catch ( RdbmsException sqle ) {
	      bResult = false;
	      s_log.printStackTrace( sqle );
	   }
	   return bResult;
 	}

	/**
	 * Only a space is added before each part, so callers must include the keywords, for example
	 * "WHERE ...".
	 */
	protected static ResultSet getSummary(Rdbms rdbms,
											String strTable,
											String strWhere,
                                            String strFrom,
                                            String strOrderBy)
	{
		return getResultSet( rdbms,
			_strFRSELECT + strTable
			+ ((null != strWhere     ) ? (" " + strWhere     ) : "")
			+ ((null != strFrom      ) ? (" " + strFrom      ) : "")
			+ ((null != strOrderBy   ) ? (" " + strOrderBy   ) : "")
			);
	}

	/** start of the summary select statement */
	private static final String _strFRSELECT = "SELECT * FROM ";

	public static ResultSet getSummaryAllEvents(Rdbms rdbms,
			boolean bWithPrefix, String strWhere, String strFrom, String strOrderBy)
	{
		ResultSet rs         = null;
		
		String strPrefix = getPrefix(rdbms, "sec");
		int iIndex = 0;
		// Column 1 is the precomputed table, which is prefixed. Column 0 is the view, which is
		// used unprefixed.
		rs = getSummary(rdbms,
							bWithPrefix							// want a prefix?
								? ( strPrefix +					// if yes, add prefix
										STRARR_SUMMARIES[iIndex][1] // try prefixed table
								)
								: STRARR_SUMMARIES[iIndex][0],		// if no, try unprefixed table
							strWhere,
							strFrom,
							strOrderBy
					);
		// getResultSet logs and returns null when the prefixed table fails, so the view named in
		// column 0 is queried instead.
		if (	(rs == null)
				&& bWithPrefix ) {						// want precomputed data?
			// fail -> try unprefixed table name
			rs = getSummary(rdbms, STRARR_SUMMARIES[iIndex][0], strWhere, strFrom, strOrderBy );
		}
		return rs;
	}

	/**
	* add count sum values from ResultSet to List
	* @param rs
	* @param list
	* @throws SQLException when rs is not positioned properly
	*/
	private static void addCountSum(ResultSet rs, List list)
		throws SQLException
	{
		// Column 1 holds the type, 2 the count and 3 the sum. Each row appends two Integers, count
		// then sum.
		int i = 2;  // skip first column, it contains the type name
		int count = rs.getInt( i++ );
		int sum   = rs.getInt( i++ );

		list.add(new Integer(count));
		list.add(new Integer(sum));
	}

	/**
	* get precomputed counts from GEM event database and add them to list
	* @param list receives Integer values, same order
	*/
	private static void getCountsPP(Rdbms rdbms, String strPrefix, List list)
	{
		try {
			// DECODE sorts rows as event, excp, att, fail, matching STRARR_COUNTSUM so the pairs
			// line up with getCountsNP. Any other type sorts last and adds an extra pair.
			ResultSet rs = rdbms.getResultSet(
				"SELECT * FROM "
				+ strPrefix
				+ STRARR_COUNTS[1]
				+ " ORDER BY DECODE( type,"
				+ " 'event',"
				+ " 0,"
				+ " 'excp',"
				+ " 1,"
				+ " 'att',"
				+ " 2,"
				+ " 'fail',"
				+ " 3,"
				+ " 4 )"
				);
			if (rs != null) {
				while (rs.next()) {
					addCountSum(rs, list);
				}
				rdbms.release(rs);
			}
		} catch (RdbmsException rdbmse) {
			s_log.printStackTrace(rdbmse);
		} catch (SQLException se) {
			s_log.printStackTrace(se);
		}
	}

	/**
	* compute count from GEM event database, not precomputed
	* @param rdbms
	* @param strPrefix
	* @return list of Integer, same order
	*/
	private static List getCountsNP(Rdbms rdbms, String strPrefix)
	{
		// A query that returns no row adds nothing, so the list comes out shorter than eight.
		List list = new Vector();

		try {
			for (int i = 0; i < STRARR_COUNTSUM.length; i++) {
				String query = getQueryCountSum(strPrefix, i);
				ResultSet rs = rdbms.getResultSet(query);
				if ( null != rs ) {
					if ( rs.next() == true ) {
						addCountSum(rs, list);
					}
				}
				rdbms.release(rs);
			}
		} catch (RdbmsException rdbmse) {
			s_log.printStackTrace(rdbmse);
		} catch (SQLException se) {
			s_log.printStackTrace(se);
		}
		return list;
	}
	
	/**
	 * @return dummy list with 2*STRARR_COUNTSUM.length zero integers
	 */
	private static List getCountsDummy()
	{
		List list = new Vector();
		// Two zeros for each of the four count types: eight entries.
		for (int i = 0; i < 2*STRARR_COUNTSUM.length; i++) {
			list.add(new Integer(0));
		}
		return list;
	}

	/**
	* get counts from GEM event database
	* @param rdbms
	* @param bPrefer use precomputed data
	* @return list of integers, same order
	*/
	public static List getCounts(Rdbms rdbms, boolean bPrefer)
	{
		// getCountsPP appends into this list, while getCountsNP returns a new one, so a partial
		// precomputed result is discarded.
		List list = new Vector();
		String strPrefix = getPrefix(rdbms, "sec");
		if (bPrefer) {
			getCountsPP(rdbms, strPrefix, list);
		}
		// The expected size is 2 * 4 = 8. A missing or extra type row in the precomputed table
		// changes the size, so the counts are recomputed live.
		if (list.size() != 2*STRARR_COUNTSUM.length)
		{
			list = getCountsNP(rdbms, strPrefix);
		}
		// getCountsNP can return a short list when a query fails or yields no row. Callers then
		// still get eight values, all zero.
		if (list.size() != 2*STRARR_COUNTSUM.length)
		{
			// fall back to a zero-filled list of the expected size
			list = getCountsDummy();
		}
		return list;
	}

	/**
	 * Returns SQL text, not results. Nothing is executed here.
	 */
	public static String getMetaChunks(Rdbms rdbms, boolean bWithPrefix)
	{
		String strPrefix = getPrefix(rdbms, "sec");
		String strResult = null;

		if (bWithPrefix) {
			strResult = getMetaChunksQuery(strPrefix, strPrefix + STRARR_CHUNKS[1]);
		}
		// getMetaChunksQuery never returns null, so this branch runs only when bWithPrefix is
		// false. The view name still gets the prefix.
		if (strResult == null) {
			strResult = getMetaChunksQuery(strPrefix, strPrefix + STRARR_CHUNKS[2]);
		}
		return strResult;
	}

	/**
	 * Aggregates chunks per platform and platform type. It then joins back to the rows whose start
	 * and end timestamps equal the min and max, to fetch the time zone at each end.
	 */
	private static String getMetaChunksQuery(String strPrefix, String strMetaChunksTable)
	{
		String strTimeZoneTable = strPrefix + "timezone";
		return
			"SELECT"
			+ " org.platformix"
			+ ", org.platformname"
			+ ", org.platformtypename"
			+ ", org.timestampstart"
			+ ", org.timestampend"
			+ ", org.chunkcount"
			+ ", org.entrycount"
			+ ", org.eventsum"
			+ ", tz_start.timezonename timezonename_start"
			+ ", tz_start.timezonename_dst timezonename_dst_start"
			+ ", tz_start.daylight daylight_start"
			+ ", tz_start.offset offset_start"
			+ ", tz_end.timezonename timezonename_end"
			+ ", tz_end.timezonename_dst timezonename_dst_end"
			+ ", tz_end.daylight daylight_end"
			+ ", tz_end.offset offset_end"
			+ " FROM ("
			+ " SELECT"
			+ " platformix,"
			+ "  platformname,"
			+ "  platformtypeix,"
			+ "  platformtypename,"
			+ "  min(timestampstart) timestampstart,"
			+ "  max(timestampend) timestampend,"
			+ "  sum(chunkcount) chunkcount,"
			+ "  sum(entrycount) entrycount,"
			+ "  sum(eventsum) eventsum"
			+ " FROM "
			+ strMetaChunksTable
			+ " GROUP BY"
			+ " platformix,"
			+ " platformname,"
			+ " platformtypeix,"
			+ " platformtypename"
			+ " ) org,"
			+ " " + strMetaChunksTable + " org_start,"
			+ " " + strTimeZoneTable + " tz_start,"
			+ " " + strMetaChunksTable + " org_end,"
			+ " " + strTimeZoneTable + " tz_end"
			+ " WHERE"
			+ " org.platformix     = org_start.platformix     AND"
			+ " org.platformtypeix = org_start.platformtypeix AND"
			+ " org.timestampstart = org_start.timestampstart AND"
			+ " org_start.tzix     = tz_start.timezoneix      AND"
			+ " org.platformix     = org_end.platformix       AND"
			+ " org.platformtypeix = org_end.platformtypeix   AND"
			+ " org.timestampend   = org_end.timestampend     AND"
			+ " org_end.tzix       = tz_end.timezoneix           "
			+ ""
			;
	}
	
	/**
	 * Returns the first database that isG2BDatabase accepts. Falls back to "AggrDb" when none
	 * matches or listing fails.
	 */
	public static String findAggregationDatabase(Rdbms rdbms)
	{
		List list;
		Iterator i;
		String aggrDBname = "AggrDb";
		try {
			list = rdbms.getAllDatabases();
			i    = list.iterator();
			while( i.hasNext() ) {
				String name = ( String ) i.next();
				if( rdbms.isG2BDatabase( name ) ) {
					aggrDBname = name;
					break;
				}
			}
		} catch (RdbmsException e) {
			s_log.warning("Could not determine name of aggregation database: "+e);
		}
		return aggrDBname;
	}

	public static boolean deleteEvents(Rdbms rdbms, String agrdb, int days) {   
		s_log.message( "Postprocessing starting to delete events older than " +days+ " days from "+ agrdb);

		boolean success = true;
		try {
			// These values are passed positionally in this order: database, days, gem table
			// prefix, "ignore".
			List<Object>    parameters = new Vector<Object>();
			parameters.add( agrdb );
			parameters.add( new Integer(days) );
			parameters.add(rdbms.getTablePrefix( "gem" ));
			parameters.add("ignore");
			rdbms.execute( agrdb+".DeleteAggregation.MAIN_PROCEDURE",  parameters);
			rdbms.release(agrdb+".DeleteAggregation.MAIN_PROCEDURE");
		} catch( Exception e ) {
			s_log.printStackTrace( e );
			s_log.warning("Postprocessing encountered an exception while deleting events from "+agrdb);
			success = false;
		}
		if( success ) {
			s_log.message( "Postprocessing Successfully deleted events from "+agrdb );
		}
		return success;	
	}
}
