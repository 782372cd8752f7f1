/*
 * Runs one aggregation pass from the command line. main reads six arguments and ini settings,
 * connects to the server, picks the eprise's aggregation database, locks it for the given source
 * database, builds dimension and fact caches and calls run. run works through a numeric status
 * property in storage, waiting while it is 2. It preloads caches and reads every new event,
 * counting volume and latest timestamp per platform and adding each event's count into a fact
 * record. It then writes facts, counted-until dates, timezone and copied data back and sets the
 * status to 0. All methods share the static log sink; buildCountedUntil must fill the platform
 * maps before processEvents, and updateCountedUntil reads them afterwards.
 */
package nl.cyrofen.gem2beat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import nl.cyrofen.beatutil.Util;
import nl.cyrofen.cea.gem.postproc.PostProcessing;
import nl.cyrofen.cea.logging.BinLogger;
import nl.cyrofen.cea.logging.CrmLogger;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.NullLogger;
import nl.cyrofen.eventcount.Count;
import nl.cyrofen.eventcount.LoadNorms;
import nl.cyrofen.eventcount.Platform;
import nl.cyrofen.locker.Lock;
import nl.cyrofen.locker.Locker;
import nl.cyrofen.locker.LockerJDBC;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;

/**
 * An instance holds the state of a single run: one storage handle, one fact cache, one dimension
 * array and the two platform maps, which are never cleared.
 */
public class AggrEngine {
  /**
   * Keys looked up in ini sections: the aggr pair configures the lock wait in main, the cons pair
   * the consolidation wait in run, and status names the storage property holding the run state.
   */
  protected static final String STR_AGGR_TIMEOUT = "aggrTimeOut";
  protected static final String STR_AGGR_INTERVAL = "aggrInterval";
  protected static final String STR_CONS_TIMEOUT = "consTimeOut";
  protected static final String STR_CONS_INTERVAL = "consInterval";
  protected static final String STR_STATUS = "status";

  /**
   * Consolidation defaults are 4*60 = 240 minutes of timeout and 60 seconds of interval, because
   * waitForConsoldidationBusy converts the timeout with minuteToMillis and the interval with
   * secsToMillis.
   */
  static final int AGGR_TIMEOUT_DEF = 12 * 60;
  static final int AGGR_INTERVAL_DEF = 1 * 60;
  static final int CONS_TIMEOUT_DEF = 4 * 60;
  static final int CONS_INTERVAL_DEF = 1 * 60;
  
  /**
   * processEvents prints a progress line each time this many events have been read.
   */
  static final int MESSAGE_THRESHOLD = 100000;

  protected static final String STR_TIMEZONE_PROPS = "timezone";
  protected static final String STR_OFFSET = "offset";
  protected static final String STR_NAME = "name";
  
  protected static final String STR_AGGR_DATA_PROPS = "aggrdata";
  protected static final String STR_COPY_THRESHOLD = "copy_threshold";
  protected static final String STR_SUMM_THRESHOLD = "summary_threshold";  
  protected static final String STR_DAYS_DELETE = "daysdelete"; 
  
  /**
   * Fallbacks used by main when the aggrdata properties are missing or not numeric.
   */
  static final int COPY_THRESHOLD_DEF = 25;
  static final int SUMM_THRESHOLD_DEF = 10;
  static final int DAYS_DELETE_DEF = 7;  

  protected static final String STR_EVENT_COUNT_PROPS = "EventCount";
  protected static final String STR_SAMPLESIZE = "samplesize";
  protected static final String STR_THRESHOLD = "threshold";
  
  protected static final String STR_ONEXIT_PROPS = "OnExit";
  protected static final String STR_ONEXIT_PROCESS = "process";

  /**
   * Relative paths, so they resolve against the working directory of the process.
   */
  static final String GEM2BEAT_INIFILE = "../run/gem2beat.ini";
  static final String EVENTCOUNT_INIFILE = "../run/eventcount.ini";

  static final int DIM_NR_PLATFORM = Dimension.getDimensionNr("platform");

  /**
   * Only used to build a fallback load id in verifyArguments: 365*24*60*32 = 16,819,200, and
   * 16,819,200 % 10080 = 5,760.
   */
  static final int MAX_LOAD_CYCLE_IN_YEAR = 32;

  // d_storage - Handle to storage

  private GemStorage d_storage;
  // d_factCache - Cached fact information

  private FactCache d_factCache;
  // d_dimensions - Array of dimension beans, indexed by dimension number

  private Dimension[] d_dimensions = new Dimension[Dimension.getDimensionCount()];

  // s_logPath - Path of log file

  protected static String s_logPath = "../log/";
  // s_logFile - Name of log data file

  protected static String s_logFile = "Aggregation.log";
  // s_logSink - Append log data to this log file

  protected static LogSink s_logSink = new NullLogger();
  
  // Pivot Table
  Map d_platformToCount = new HashMap();
  /**
   * d_mapIxToPlatform caches platform objects by Integer index, so storage is asked once per
   * platform. d_platformToCount maps Platform to Count and is seeded by buildCountedUntil.
   * doStatistics finds those seeded entries only if Platform's equals and hashCode match the
   * objects storage returns.
   */
  Map d_mapIxToPlatform = new HashMap();
  
  /** Creates a new instance of AggrEngine */
  public AggrEngine(GemStorage storage,
                    FactCache cache,
                    Dimension[] dimensions) {

    // Establish Handle to storage

    d_storage = storage;

    // Add fact cache

    d_factCache = cache;
    // Add dimensions

    for (int dx = 0; dx < Dimension.getDimensionCount(); dx++) {
      // Only references are copied; the given array must hold at least getDimensionCount entries,
      // or an ArrayIndexOutOfBoundsException is thrown.
      d_dimensions[dx] = dimensions[dx];
    }
  }
  
 /***************************************************************/
  public static void init() throws BeatException {
     // Set up logging

    setLogSink(new CrmLogger(System.out, CrmCat.getProperties()));
    // The sink is replaced first so this message goes to the console logger; case-insensitive ini
    // lookups apply to every IniProperties read afterwards.
    s_logSink.message("Beat initialisation complete");
    IniProperties.setIgnoreCase(true);
  } // init()
  
  // setPath - Set path of log file

  public static boolean setPath(String path) {

    // The separator is chosen from the current s_logPath, not from the new path. With the default
    // "../log/", setPath(" logs ") gives "logs/" and returns true; a null path, or a current path
    // holding both '/' and '\\', leaves it unchanged and returns false.
    boolean result = false;

    if (path != null) {
      boolean unix = s_logPath.indexOf('/') >= 0;
      boolean win = s_logPath.indexOf('\\') >= 0;
      if (!unix || !win) {
        String sep = "/";
        if (win) {
          sep = "\\";
        }
        s_logPath = new StringBuffer().append(path.trim()).append(sep).toString();
        result = true;

      }
    }
    return result;
  } // setPath(String)
  // setLogSink(LogSink) - let the given sink be used for all logging.

  
  public static void setLogSink(LogSink sink) {
    // TODO - Replace this by a single Logger method

    s_logSink = sink;
    // PostProcessing gets the same sink so its messages land in the same log as the engine's.
    PostProcessing.setLogSink(sink);
  }
  // openLogFile - Open this logfile of the given size

  protected static LogSink openLogFile(String logFile, int fileCount, int fileSize) {

    LogSink result = null;
    try {
      // On success the log goes through a CrmLogger wrapping a BinLogger on the file with the
      // given size and count. If the file cannot be opened, the error goes to stderr and a
      // NullLogger is returned, so the result is never null.
      result = new CrmLogger(new BinLogger(new File(logFile), fileSize, fileCount), CrmCat.getProperties());
    } catch (FileNotFoundException e) {
      System.err.println(
          new StringBuffer()
              .append("error opening log file '")
              .append(logFile)
              .append("'")
              .toString());
      result = new NullLogger();
    }
    return result;
  } // openLogFile()

  // waitForConsoldidationBusy()
  private void waitForConsoldidationBusy(int status, int timeout, int interval) throws BeatException {
    // The loop ends as soon as the status differs from the given value, or when the summed sleep
    // time reaches the timeout. With the defaults that is 240 sleeps of 60,000 ms. Query time is
    // not counted, and an interrupt is reported as a timeout BeatException.
    int ms_timeout = Util.minuteToMillis(timeout);
    int ms_interval = Util.secsToMillis(interval);

    int ms_wait = 0;
    while ((d_storage.getProperty(STR_STATUS) == status) && (ms_wait < ms_timeout)) {
      try {
        Thread.sleep(ms_interval);
      } catch (InterruptedException e) {
        throw new BeatException("ERROR : time-out on accessing database.");
      }

      ms_wait += ms_interval;
      Util.debug("Waited " + ms_wait + " ms.");
    }
  } // waitForConsoldidationBusy(Rdbms)

  protected static void showCounts(Rdbms rdbms, String aggregationDbName) {

    try {
      // Table names are database + "." + prefix + span. The padded span strings keep the log
      // columns aligned, and the trailing spaces only end the identifier in the SQL text.
      String tablePrefix = new StringBuffer().append(aggregationDbName).append(".").append(rdbms.getTablePrefix("g2b")).toString();
      String[] sumTimespans = {
        "hours ", "days  ", "weeks ", "months", "years "
      };
      ResultSet rs;
      for (int i = 0; i < sumTimespans.length; i++) {
        rs = rdbms.getResultSet(new StringBuffer().append("SELECT sum(hits), sum(polexhits), sum(atthits) FROM ").append(
            tablePrefix).append(sumTimespans[i]).append("").toString());
        try {
        // SUM over an empty table yields SQL NULL, which getBigDecimal returns as null, so such a
        // table logs "evt=null".
        if (rs.next()) {
          BigDecimal hits = rs.getBigDecimal(1);
          BigDecimal polExHits = rs.getBigDecimal(2);
          BigDecimal attHits = rs.getBigDecimal(3);
          s_logSink.warning(new StringBuffer().append(" sum(").append(tablePrefix).append(sumTimespans[i]).append(") :").append(
              " evt=").append(hits).append(" pol=").append(polExHits).append(" att=").append(attHits).append("").
              toString());
        } else {
          s_logSink.warning(new StringBuffer().append("unable to detemine sum(").append(tablePrefix).append(sumTimespans[i]).append(")").
              toString());
        }
        } finally {
        // Released in finally so each result set is freed even when reading fails. Rdbms and SQL
        // errors are only logged, so count display never aborts a run.
        rdbms.release(rs);
        }
      }
    } catch (RdbmsException e) {
      s_logSink.printStackTrace(e);
    } catch (SQLException e) {
      s_logSink.printStackTrace(e);
    }
  }
  // run()
  
  public void run(
                  String myDbName, 
                  int loadNr, 
                  int daysDelete,
                  int copyThreshold,
                  int summ_threshold,
                  int timezoneOffset,
                  String timezone) throws BeatException {
    // Consolidation wait settings come from the aggrdata section of the ini file main selected;
    // non-numeric or missing values fall back to the defaults.
    IniProperties ini = new IniProperties(STR_AGGR_DATA_PROPS, AggrEngine.class);

    int cons_timeout = getIntProperty(ini, STR_CONS_TIMEOUT, CONS_TIMEOUT_DEF);
    int cons_interval = getIntProperty(ini, STR_CONS_INTERVAL, CONS_INTERVAL_DEF);
    
    int status;
   
    // Status 2 marks consolidation in progress; only that value makes the run wait.
    status = d_storage.getProperty(STR_STATUS);
    
    // If consolidation is busy (status 2), wait for it to finish or fail
    
    if (status == 2) {
      s_logSink.message("Database is being consolidated. Waiting...");
      waitForConsoldidationBusy(2, cons_timeout, cons_interval);
      // Re-read because the wait loop ends either on a status change or on timeout; only a status
      // still 2 aborts the run.
      status = d_storage.getProperty(STR_STATUS);
    
      // If database is still busy consolidating, we give up
    
      if (status == 2) {
        s_logSink.error("Aggregation has failed due to timeout in consolidation.");
        throw new BeatException("ERROR: Aggregation has failed due to timeout in consolidaton.");
      }
    }

    // Take action on new status
    
    switch (status) {
        // Only status 9 flushes the fact tables; every other value, including unknown ones, keeps
        // the existing facts and adds this run's data to them.
        case 1:
        case 3: {
          // aggregation busy or failed
          s_logSink.message("Previous Aggregation run failed. Retry...");
          break;
        }
        case 0: {
          // ready for consolidation
          s_logSink.message("Database contains aggregation data. Adding current GEM data.");
          break;
        }
        case 4: {
          // consolidation failed
          s_logSink.message("Database consolidation attempted and failed. Adding current GEM data.");
          break;
        }
        case 9: {
          // consolidation succeeded
          s_logSink.message("Previous run has been consolidated: Flushing the Fact tables.");
          d_storage.flushFacts();
          break;
        }
        case -1: {
          // status unknown
          s_logSink.message("Status of Aggregation database can not be determined. Adding current GEM data");
          break;
        }
        default: {
          s_logSink.message("Unknown status of Aggregation database. Adding current GEM data");
        }
    }// end switch

    s_logSink.message("Setting status to AGGREGATION_BUSY");
     
    // Status 1 is written before any data changes and 0 only at the very end. A run that throws
    // anywhere in between therefore leaves 1, which the next run treats as a failed run to retry.
    d_storage.setProperty(STR_STATUS, 1);
    
    int lastPlatform = 1;
    
    // Preload the dimension caches
    
    s_logSink.message("Loading Cache ...");
    // Dimension caches must be loaded before events are processed, because Event.setCombos
    // resolves combos through these dimensions.
    preloadCache();
    s_logSink.message("Cache for group and combo loaded.");

    // Expand the platformtime table
    
    d_storage.expandPlatformtimeTable();

    // Load norms and counted-until per platform

    s_logSink.message("Loading norms #" + loadNr + " of " + myDbName);
    // Must precede processEvents: it seeds d_platformToCount with the stored counted-until date of
    // each normed platform, so doStatistics only moves those dates forward.
    LoadNorms norms = buildCountedUntil(myDbName, loadNr);
    
    // Process events
    
    processEvents(timezoneOffset);
    
    // update eventcount with counted_until stuff
    
    updateCountedUntil(norms);
    
    // Reset all intermediate data and close all intermediate caches
    
    s_logSink.message("Releasing prepared statements");
    // Released only after processEvents, since doAggregate calls storage.isAttention for each
    // newly created fact.
    d_storage.releaseIsAttention();
    d_storage.releaseGetGroupsForDimension();
    
    s_logSink.message("Event list closed.");

    // Flush all data from in-core tables to the SQL database
    
    s_logSink.message("Flushing cache to storage ...");
    // Facts are written only after all events are read, so each fact is written once with its
    // final accumulated count.
    flushCache();
    s_logSink.message("Cache flushed successfully.");

    // Set the timezone-offset in the timezone table
       
    s_logSink.message("Setting timezone information ...");
    // The offset is stored in seconds with its sign flipped; an offset of 3,600,000 ms is written
    // as -3600, assuming millisToSecs divides by 1000.
    d_storage.setProperty(STR_OFFSET, Util.millisToSecs(-timezoneOffset), timezone);
    
    // delete old events
    
    s_logSink.message("Deleting events older then " + daysDelete + " days ...");
    d_storage.deleteOldEvents(daysDelete, loadNr);
    
    // copy eventcount data to eventcount_store for post processing

    s_logSink.message("Copying events using thresholds:");
    s_logSink.message("- copy_threshold: " + copyThreshold );
    s_logSink.message("- summ_threshold: " + summ_threshold );
    // The copy runs after the facts are flushed and old events deleted, using the run's timezone
    // offset, load id and both thresholds.
    d_storage.putGemData(timezoneOffset, loadNr, copyThreshold, summ_threshold);
  
    // Set state to aggregation finished
    
    s_logSink.message("Setting status to READY_FOR_CONSOLIDATION");
    d_storage.setProperty(STR_STATUS, 0);
  
  }// end run()
  
  // processEvents()
  
  private void processEvents(int timezoneOffset) throws BeatException {

    // Open event list
    
    s_logSink.message("Opening events");
    // The events cursor must be open before the first getNextEvent call.
    d_storage.openNewEvents();
    s_logSink.message("Events cursor opened");

    Event event = new Event();
    int countEvents = 0; // number of events read
    int sumCounts = 0; // total of all counts

    // Process all events

    s_logSink.message("Processing events");
    int log_threshold = MESSAGE_THRESHOLD;  // threshold for showing log
    int statsIx = 0;  // interval counter for showing log
    long startMillis = System.currentTimeMillis();

    // Get the next event
    s_logSink.message("Retrieve first event");
    // A null from getNextEvent means the cursor is exhausted and ends the loop.
    event = d_storage.getNextEvent();

    s_logSink.message("Fetching events");
    // For each event the steps run in a fixed order: combos are set first because doAggregate
    // reads them, statistics are recorded per platform, then the count is added to the fact.
    while (event != null) {
      
      // Fill event with actual combos

      event.setCombos(d_storage, d_dimensions);

      // calculate the event-count sum with the Event_Count of each event
      // for testing the correctness of the load cycle

      countEvents++;
      
      // Statistical Computation for input data
      doStatistics(new Integer(event.getPlatformIndex()), event.getTimestamp());

      // Adjust all fact table entries for this event

      doAggregate(event, d_factCache, d_storage, timezoneOffset);
      // sumCounts is the plain total of event counts and is only reported in the log.
      sumCounts += event.getCount();

      // An event with a count below 1 is logged, but it has already been aggregated by this point.
      if(event.getCount() < 1){
        // this should never happen!          
          s_logSink.error("Illegal Eventcount (" + event.getCount()+ ") for event " + event.getIndex());
      }     


      // Show activity

      if (++statsIx >= log_threshold) {
        // Progress goes to stdout, not to the log sink, and shows the cumulative event count and
        // elapsed milliseconds; statsIx restarts so the next line appears 100,000 events later.
        System.out.println("Events Processed::"+countEvents+"; millis::"+(System.currentTimeMillis()- startMillis));
        statsIx = 0;
        
      }

      // Debugging output if debugging is enabled

      if (Util.debugging()) {
        // Cache statistics are printed after every event while debugging is on, which multiplies
        // output by the number of events.
        for (int dx = 0; dx < Dimension.getDimensionCount(); dx++) {
          System.out.println("*** DIMENSION::"+dx);
          d_dimensions[dx].getItemCache().statistics();
        }
        d_factCache.statistics();
      }

      event = d_storage.getNextEvent();
    }
    
    // Calculate statistics on event-processing
    
    s_logSink.message("#Events processed: " + countEvents);
    s_logSink.message("Sum eventcount: " + sumCounts);
    // A mismatch between storage's event total and the number read is only logged as a warning;
    // the run continues.
    int eventsLeft = d_storage.getNrOfEvents() - countEvents;

    if (eventsLeft != 0) {
      s_logSink.warning("#Events not processed: "+ eventsLeft);
    } else {
      s_logSink.message("All events processed.");
    }

  }// end processEvents()

  // doStatistics()  
  
  void doStatistics(Integer platformId, Date eventDate) throws BeatException {
    
    // The Integer index is used as a map key, so platforms are fetched from storage once per
    // index.
    Platform platform = (Platform)d_mapIxToPlatform.get(platformId);

    if (platform == null) {
      platform = d_storage.getPlatform(platformId);
      d_mapIxToPlatform.put(platformId, platform);
      Util.debug("<Stats> Added platform "+platform.getName());
    }
    
    // A platform not seeded by buildCountedUntil gets a fresh Count(0) here, which starts with no
    // counted-until date.
    Count platformCount = (Count)d_platformToCount.get(platform);
    if(platformCount == null){
        platformCount = new Count(0);
        d_platformToCount.put(platform, platformCount);
        Util.debug("<Stats> Added count for platform "+platform.getName());
    }
    // Volume rises by one per event, regardless of the event's own count.
    platformCount.incrementVolume();
    
    Date countedUntil = platformCount.getCountedUntil();
        
    // The latest timestamp wins: a null date takes the first event's time, a later event replaces
    // it, and equal or earlier times leave it as it is.
    if(countedUntil == null || eventDate.compareTo(countedUntil) > 0) { 
		platformCount.setCountedUntil(eventDate);
    }   
  }
  // doAggregate() - Do aggregation for this event

  // The Event combos must have been established before being passed to this
  // method.

  void doAggregate(Event event, 
                   FactCache cache, 
                   GemStorage storage, 
                   int timezoneOffset)
               throws BeatException {


    Combo[] combo;
    Fact fact;

    // Get Fact table record to aggregate in

    combo = event.getCombos();
    // Events with the same rounded timestamp and combo set share one fact; getCreate either finds
    // it or creates it.
    fact = cache.getCreate(event.getRoundedTimestampForTimezone(timezoneOffset), combo);

    // Adjust pol-ex and attention flags

    if (cache.isJustCreated()) {
      if (event.getNotPolicy() == 1) {
        fact.setIsPolicyEx();
      }
      if (storage.isAttention(event.getIndex())) {
        fact.setIsAttention();
      }
      if (event.getFailure() == 1) {
        fact.setIsFailure();
      }
    }
    // Set Fact table fields

    fact.increment(event.getCount());
    fact.setSeverity(event.getSeverity());
  }// end doAggregate()

  // preloadCache() - Preload the cache for all dimensions

  public void preloadCache() throws BeatException {
    // Every dimension is preloaded, in dimension-number order.
    for (int ix = 0; ix < Dimension.getDimensionCount(); ix++)
      d_dimensions[ix].preloadCache();
  }// end preloadCache()

  // flushCache() - Flush all caches for all dimensions

  public void flushCache()
                  throws BeatException {


    // While debugging, the item, group and combo cache statistics of each dimension are printed,
    // plus the fact cache's.
    if (Util.debugging()) {
      for (int dx = 0; dx < Dimension.getDimensionCount(); dx++) {
        d_dimensions[dx].getItemCache().statistics();
        d_dimensions[dx].getGroupCache().statistics();
        d_dimensions[dx].getComboCache().statistics();
      }
      d_factCache.statistics();
    }
    // Deposit facts and generate SQL update statements

    try {
      int combos[];
      Iterator factCursor = d_factCache.facts();

      while (factCursor.hasNext()) {
        Fact fact = (Fact) factCursor.next();

        // Save facts to Storage

        combos = new int[Dimension.getDimensionCount()];
        for (int dx = 0; dx < Dimension.getDimensionCount(); dx++) {
          combos[dx] = fact.getCombo(dx).getIx();
        }
        d_storage.putFacts(fact, combos);
      }
    } catch (BeatException e) {
      // The cause is folded into the message text, so callers see "failed to deposit facts: "
      // followed by the original exception's string.
      throw new BeatException(new StringBuffer().append("failed to deposit facts: ").append(e).toString());
    }
  }// end flushCache()

  private static String getAggregationDbName(Rdbms rdb, String epriseName, String gemDbName) throws
      RdbmsException {

    // Databases are examined in the order the eprise list returns them. The loop stops at the
    // first one whose type has every DBTYPE_G2B bit set, so a type of (mask | other bits) matches.
    // If none match, the result is null.
    List dbList = rdb.getGemdbsOfEprise(epriseName);
    String result = null;
     Util.debug(new StringBuffer().append("db list:").append(dbList.toString()).toString());
    // Take the first database of the eprise that is flagged as aggregation database (type bit 4)

    for (Iterator itDbList = dbList.iterator();
        itDbList.hasNext() && (result == null); ) {
      String dbName = (String) itDbList.next();
      int dbtype = rdb.getDatabaseType(dbName);
      Util.debug(new StringBuffer().append(dbName).append(", type : ").append(dbtype).toString());
      if (Rdbms.DBTYPE_G2B == (dbtype & Rdbms.DBTYPE_G2B)) {
        result = dbName;
      }

    }
    return result;
  }

  // getAggregationTimezoneOffset() - Get timezone offset for aggregation run (static)

  public static int getAggregationTimezoneOffset(String filename) throws
      BeatException {


    // Reads the timezone section of the named file; a missing name or offset throws BeatException.
    IniProperties ini = new IniProperties(STR_TIMEZONE_PROPS, AggrEngine.class, filename);
    String timezone = getAggregationTimezone(ini);
    return getAggregationTimezoneOffset(ini, timezone);
  }

  // getAggregationTimezoneOffset() - get timezone offset (static)

  protected static int getAggregationTimezoneOffset(Properties prop, String timezone) throws BeatException {
    // The offset is given as hours with optional minutes, separated by h or m letters.
    String offsetStr = prop.getProperty(STR_OFFSET);
    int ms_offset;

    if ((offsetStr != null) && (!offsetStr.equals(""))) {
      // The pattern also matches the empty string, so a value without a leading '+' is unchanged;
      // "+1h30" becomes "1h30".
      offsetStr = offsetStr.replaceFirst("[+]?", "");
      int h, m;
      try {
        // The letters h, H, m and M all act as delimiters: "1h30" yields tokens "1" and "30", and
        // "1h" yields only "1", so minutes stay 0.
        StringTokenizer st = new StringTokenizer(offsetStr, "hHmM");
        h = Integer.parseInt(st.nextToken());
        m = 0;
        if (st.hasMoreTokens()) {
          m = Integer.parseInt(st.nextToken());
        }
        // Minutes take their sign from the whole string, so "-2h30" gives h = -2 and m = -30, and
        // both parts point the same way.
        ms_offset = Util.hourToMillis(h) + Util.minuteToMillis(offsetStr.startsWith("-") ? -m : m);
      } catch (NumberFormatException nfe) {
        throw new BeatException(new StringBuffer().append("Invalid value '").append(offsetStr).append("' for property ").append(
            STR_TIMEZONE_PROPS).append(".").append(STR_OFFSET).append(" in ").append("ini-file ").append(
            GEM2BEAT_INIFILE).toString());
      }
    } else {
      throw new BeatException(new StringBuffer().append("Property ").append(STR_TIMEZONE_PROPS).append(".").append(STR_OFFSET).append(
          " in ini-file '").append(GEM2BEAT_INIFILE).append("' not found").toString());
    }
    // The logged offset string has any leading '+' already removed.
    s_logSink.message(new StringBuffer().append("Timezone :  '").append(timezone).append("', ").append(offsetStr).append(" (").append(
        Util.millisToSecs(ms_offset)).append(" s)").toString());
    return ms_offset;
  } // getAggregationTimezoneOffset(Properties, String)

  // getAggregationTimezone() - Get timezone(static)

  protected static String getAggregationTimezone(Properties prop) throws BeatException {
    String timezone = prop.getProperty(STR_NAME);

    if ((timezone == null) || (timezone.equals(""))) {
      throw new BeatException(new StringBuffer().append("Property ").append(STR_TIMEZONE_PROPS).append(".").append(STR_NAME).append(
          " in ini-file '").append(GEM2BEAT_INIFILE).append("' not found").toString());
    }
    return timezone;

  } // getAggregationTimezone(Properties)

  private LoadNorms buildCountedUntil(String myDbName, int loadNr) throws BeatException {

    // The norms of this database and load id decide which platforms are seeded; platforms first
    // met in events are added later by doStatistics.
    LoadNorms norms = LoadNorms.load(myDbName, loadNr);
    Iterator itPlatforms = norms.getPlatforms().iterator();

    s_logSink.message("Building platformToCount table...");
    
    while(itPlatforms.hasNext()){
    
        Platform platform = (Platform) itPlatforms.next();
        // Each seeded Count starts at volume 0 with the stored date, which can be null.
        Date countedUntil = d_storage.getCountedUntil(platform);
        Count count = new Count(0, countedUntil);
        d_platformToCount.put(platform, count);                 
    }
    s_logSink.message("platformToCount table build");
    
    return norms;
    
  }
  
  private void updateCountedUntil(LoadNorms l) throws BeatException {
      IniProperties ini = new IniProperties(STR_EVENT_COUNT_PROPS, AggrEngine.class, EVENTCOUNT_INIFILE);
      String sampleSizeStr = ini.getProperty(STR_SAMPLESIZE);

      if (sampleSizeStr == null) {
        throw new BeatException(new StringBuffer().append("Property ").append(STR_EVENT_COUNT_PROPS).append(".").append(
            STR_SAMPLESIZE).append(" in ini-file '").append(EVENTCOUNT_INIFILE).append("' not found").toString());
      }
      // A non-numeric sampleSize or threshold throws NumberFormatException, which main's catch
      // turns into an aborted run.
      int sampleSize = Integer.parseInt(sampleSizeStr);
  
      String thresholdStr = ini.getProperty(STR_THRESHOLD);

      if (thresholdStr == null) {
        throw new BeatException(new StringBuffer().append("Property ").append(STR_EVENT_COUNT_PROPS).append(".").append(
            STR_THRESHOLD).append(" in ini-file '").append(EVENTCOUNT_INIFILE).append("' not found").toString());
      }
      int threshold = Integer.parseInt(thresholdStr);
 
      Iterator itPlatformCounts = d_platformToCount.entrySet().iterator(); 
      
      s_logSink.message("Updating last timestamp per platform");

      while(itPlatformCounts.hasNext()){
          Map.Entry plC = (Map.Entry)itPlatformCounts.next();
          Platform platform = (Platform)plC.getKey();
          Count count = (Count)plC.getValue();
          
          Date countedUntil = count.getCountedUntil();
          
          // Only platforms that have a date are written back; a platform seeded with a null date
          // that received no events is skipped.
          if(countedUntil != null){    
            d_storage.updateCountedUntil(platform, countedUntil);
          }
          
      }
       s_logSink.message("Checking eventvolumes with norms");
      
      // The whole map, holding per-platform volumes from this run, is checked against the norms,
      // and the norms are saved afterwards.
      l.checkAndUpdateNorms(d_platformToCount, sampleSize, threshold, s_logSink);
      l.save();
      
  }
  private static void setDebug(IniProperties ini) {
    // Set debug mode if debug = 1 in run/gem2beat.ini

    try {
      // A missing "debug" property makes parseInt(null) throw NumberFormatException, so debugging
      // stays off; only the value 1 turns it on.
      int debug = Integer.parseInt(ini.getProperty("debug"));
      Util.setDebug(debug == 1);
    } catch (NumberFormatException e) {
      Util.setDebug(false);
    }
    Util.debug("Debugging Enabled");
  }
  
  
  protected static int getIntProperty(IniProperties ini, String propname, int defaultValue) {
    int intVal = defaultValue;
    // The logged name joins the global ini file name with the property name, not with the section.
    String name = new StringBuffer().append(IniProperties.getFilename()).append(".").append(propname).toString();
    try {
      String strVal = ini.getProperty(propname);
      Util.debug(new StringBuffer().append("Read property '").append(name).append("' : ").append(strVal).toString());
      // A missing value makes new Integer(null) throw NumberFormatException, and text such as
      // "abc" does the same; both keep the default and log that.
      intVal = new Integer(strVal).intValue();
      s_logSink.message(new StringBuffer().append("Read property '").append(name).append("' : ").append(intVal).toString());

    } catch (NumberFormatException e) {
      s_logSink.message(new StringBuffer().append("Could not read property '").append(name).append("', defaulting to ").append(defaultValue)
                        .toString());
    }
    return intVal;
  }
  
  public static void main(String[] args) {
   
    // Declare caches

    FactCache factCache = null;
    Dimension[] dimensions = null;

    // Declare gem storage

    GemJDBCStorage gemStorage = null;

    // Use gem2beat.ini as ini file

    IniProperties.setFilename(GEM2BEAT_INIFILE);

    boolean execOk = true;
    String gemName = null;
    
    String epriseName = null;
    String myDbName = null;
    try {
      init();

      int loadNr;
      // verifyArguments exits the JVM unless there are exactly six arguments, so the fixed indexes
      // below cannot run past the array.
      loadNr = verifyArguments(args);

      int argix = 0;      
      gemName = args[argix++];      
      String gemUser = args[argix++];
      String gemPswd = args[argix++];
      epriseName = args[argix++];
      myDbName = args[argix++];

      IniProperties ini = new IniProperties(STR_AGGR_DATA_PROPS, AggrEngine.class);
      setDebug(ini);
      
      int copyThreshold = getIntProperty(ini, STR_COPY_THRESHOLD, COPY_THRESHOLD_DEF);
      int summ_threshold = getIntProperty(ini, STR_SUMM_THRESHOLD, SUMM_THRESHOLD_DEF);
      int daysDelete = getIntProperty(ini, STR_DAYS_DELETE, DAYS_DELETE_DEF);
      
      long millis = System.currentTimeMillis();
      
      int aggr_timeout = getIntProperty(ini, STR_AGGR_TIMEOUT, AGGR_TIMEOUT_DEF);
      int aggr_interval = getIntProperty(ini, STR_AGGR_INTERVAL, AGGR_INTERVAL_DEF);
    
      // Timezone name and offset are both read here, so a missing setting aborts the run before
      // any connection is opened.
      ini = new IniProperties(STR_TIMEZONE_PROPS, AggrEngine.class);
      String timezone = getAggregationTimezone(ini);
      
      int timezoneOffset = getAggregationTimezoneOffset(ini, timezone);
     
      Rdbms rdb = RdbmsFactory.getRdbms(gemName);

      s_logSink.message(new StringBuffer().append("Opening database connection to server ").append(gemName).toString());
      rdb.openConnection(gemUser, gemPswd);

      // Expect the aggregation database in the current eprise.
      
      String aggregationDbName = getAggregationDbName(rdb, epriseName, myDbName);
      Util.debug(new StringBuffer().append("AGGREGATION=").append(aggregationDbName).toString());

      s_logSink.message(new StringBuffer().append("Got aggregation database ").append(aggregationDbName).toString());
     
      // The connection switches to the aggregation database before locking, and the locker uses
      // this same connection.
      rdb.changeDatabase(aggregationDbName);
      
      // Add a lock on aggrdb for this gemdb, wait for it if needed
      
      s_logSink.message(new StringBuffer().append("Adding lock on ").append(aggregationDbName).append(" for ").append(
          myDbName).toString());
            
      Locker locker = new LockerJDBC(rdb, s_logSink, aggr_timeout, aggr_interval);
      // The lock is keyed by the source database name; waitForUnlock waits with the aggr timeout
      // and interval given to the locker.
      Lock l = locker.lockAggregationDatabase(myDbName);      
     
      locker.waitForUnlock(l);

      // Establish connection to the storage API
      
      s_logSink.message(new StringBuffer().append("Establishing Aggregation connection for ").append(gemName).append(".").append(myDbName).append(" ...").toString());
      
      gemStorage = new GemJDBCStorage(rdb,
                                      myDbName,
                                      aggregationDbName,
                                      epriseName);
      s_logSink.message(new StringBuffer().append("Established Aggregation connection for ").append(gemName).append(".").append(myDbName).toString());
      
      // Clean out the meta tables before this run
      
      PostProcessing.clearMetaTables(rdb, null);

      // Initialise Dimension cache
      dimensions = new Dimension[Dimension.getDimensionCount()];
      // Each dimension gets its own number and the shared storage; the engine later copies these
      // references.
      for (int dx = 0; dx < Dimension.getDimensionCount(); dx++) {
        dimensions[dx] = new Dimension(dx, gemStorage);
      }

      // Initialise result table
      factCache = new FactCache();

      AggrEngine engine = new AggrEngine(gemStorage, factCache, dimensions);
      
      // Totals are logged before and after the run so the log shows how much each summary table
      // grew.
      showCounts(rdb, aggregationDbName);
      
      engine.run(myDbName, loadNr, daysDelete, copyThreshold, summ_threshold, timezoneOffset, timezone);
      showCounts(rdb, aggregationDbName);
      
      PostProcessing.calcTableStatistics(rdb, aggregationDbName);
      PostProcessing.fillMetaTables(rdb, aggregationDbName, true);
      
      // The lock is removed before the storage connection closes; a failing close is only logged
      // as a warning.
      locker.removeLock(l);
      try{
        gemStorage.close();
      } catch (BeatException e) {
        s_logSink.warning("Connection already closed");
      }
      
      millis = System.currentTimeMillis() - millis;

      s_logSink.message(new StringBuffer().append("Aggregation run for ").append(gemName).append(".").append(myDbName).append(" completed").toString());
      s_logSink.message(new StringBuffer().append("Execution time: ").append(millis).append(" millis").toString());
      
      Util.debug("Aggregation finished succesfully");
      Util.debug(new StringBuffer().append("Execution time: ").append(millis).toString());

      // Start the configured exit process, if any
      spawnSomeProcess();
      
   } catch (Exception e) {
      // Any exception, checked or runtime, ends here: it is printed to stderr and the log, and the
      // run is marked failed.
      System.gc();

      System.err.println(new StringBuffer().append("Aggregation failure: ").append(e).toString());
      e.printStackTrace();

      s_logSink.message(new StringBuffer().append("Error in main: ").append(e.getMessage()).toString());
      s_logSink.message(new StringBuffer().append("!!Aggregation run for ").append(gemName).append(".").append(myDbName).append(" ABORTED!").toString());
      s_logSink.printStackTrace(e);
      s_logSink.message(" ");

      // mark the run as failed

      execOk = false;

    } // end try ... catch

    // Terminate

    if (execOk == false) {
      // A failed run exits with status 1; a successful one returns from main normally.
      System.exit(1);
    }

  } // end main()

  private static int verifyArguments(String[] args) throws BeatException {
    String cycleStr = null;
    
    boolean rc = true;
    
    // argument loadId is the last argument
    try {
      // An empty argument array throws here and is counted as a usage error; otherwise the load id
      // is always the last argument.
      cycleStr = args[args.length - 1];
    } catch (ArrayIndexOutOfBoundsException e) {
      rc = false;
    }
    
    if (rc) {
      // Exactly six arguments are accepted; any other count prints the usage text, logs each
      // argument and exits with status 1.
      rc = (args.length == 6) ? true:false;
    }
    
    if (!rc) {

      // Argument count and range is wrong

      String msg = "Call as: java nl.cyrofen.gem2beat.AggrEngine <server> <user> <pswd> <eprise> <dbase> <loadId>";
      System.out.println(msg);
      s_logSink.message(msg);
      for (int i = 0; i < args.length; i++) {
        s_logSink.message(new StringBuffer().append("argument ").append(i).append(" : ").append(args[i]).toString());
      }
      System.exit(1);
    }

    if (cycleStr == null) {
      cycleStr = new StringBuffer().append("").append(365 * 24 * 60 * MAX_LOAD_CYCLE_IN_YEAR).toString();
    }

    // A non-numeric load id throws NumberFormatException. Otherwise the remainder keeps
    // non-negative ids below 10080: 12345 gives 2265.
    return Integer.parseInt(cycleStr)%10080;
  } // verifyArguments

  /**
   * start a process (if set in the gem2beat.ini)
   * @return return code of the process or 0 if no process was set
   */

  protected static int spawnSomeProcess(){
      int rc=0;
      // The static file name is set again so the OnExit section is read from gem2beat.ini whatever
      // was set before.
      IniProperties.setFilename(GEM2BEAT_INIFILE);
      IniProperties ini = new IniProperties(STR_ONEXIT_PROPS, AggrEngine.class);
      String process = ini.getProperty(STR_ONEXIT_PROCESS);
      if(!isEmptyString(process)){
          s_logSink.message(new StringBuffer().append("spawning process: ").append(process).toString());
          Process p = null;
          try {
               // The command is split on whitespace and started without a shell, so quoting and
               // redirection inside the value are not interpreted. Its stderr is merged into
               // stdout and all output is discarded.
               p = new ProcessBuilder(process.trim().split("\\s+")).redirectErrorStream(true)
                   .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
          } catch (IOException e) {
              s_logSink.printStackTrace(e);
          }
          // If start threw, p stays null and 0 is returned, the same as when no process is
          // configured.
          if (p!=null) {
             try {
                // Blocks until the process ends; an interrupt is only logged, and rc keeps 0.
                rc = p.waitFor();
                s_logSink.message(new StringBuffer().append("spawned process returned : ").append(rc).toString());
            } catch (InterruptedException e) {
                s_logSink.printStackTrace(e);
             }
          }
          s_logSink.message("spawning finished.");
      }
      return rc;
  }
  
  protected static boolean isEmptyString(String s){
      // to make it easier for assignments in an ini file (say : keyword=)
      return s == null || s.trim().equals("");
  }

} //end of class aggr
