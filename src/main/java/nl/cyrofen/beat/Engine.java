/*
 * Consolidates fact and GEM data from aggregation databases on registered Oracle servers into one
 * consolidation database, and also acts as a command-line tool that edits the ini file and
 * tnsnames.ora entries. main reads the ini file. For each eligible aggregation database it copies
 * that database's g2b_ and gem_ tables into the local TMPAGGRDB schema with exp and imp, builds an
 * Engine over the copy and calls run. run first maps every group and combo of the copy onto
 * consolidation indexes through per-dimension caches, then rewrites each fact's combos and hour
 * and stores it. Progress is tracked in a numeric status property of each aggregation database,
 * and all output goes through one static log sink.
 */
package nl.cyrofen.beat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import nl.cyrofen.beatutil.TNSnamesFile;
import nl.cyrofen.beatutil.Util;
import nl.cyrofen.cea.gem.postproc.PostProcessing;
import nl.cyrofen.cea.logging.BinLogger;
import nl.cyrofen.cea.logging.CrmLogger;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.NullLogger;
import nl.cyrofen.gem2beat.BeatException;
import nl.cyrofen.gem2beat.Combo;
import nl.cyrofen.gem2beat.Dimension;
import nl.cyrofen.gem2beat.Fact;
import nl.cyrofen.gem2beat.TranslGroup;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;

/**
 * main builds one Engine per aggregation database it consolidates, each with fresh caches and
 * dimensions, so the instance state never spans two databases.
 */
public class Engine
{
    /**
     * Storage over the TMPAGGRDB copy; facts, groups and combos are read from here rather than
     * from the remote aggregation database.
     */
    BeatStorage d_tmpAggrStorage; /* local temporary Aggregation database  */
    /**
     * Remote aggregation database; within run it is used only to log its name, print it in debug
     * mode and set status 4 when run fails.
     */
    BeatStorage d_aggrStorage;    /* not-local database                    */
    /**
     * Destination for groups, combos and facts, and also the source of combos already stored by
     * earlier runs.
     */
    BeatStorage d_beatStorage;    /* Consolidation database                */
    /**
     * Indexed by dimension number; the arrays created here are replaced by the ones passed to the
     * constructor.
     */
    Cache[] d_caches = new Cache[Dimension.getDimensionCount()]; // 1 per dimension
    Dimension[] d_dimensions = new Dimension[Dimension.getDimensionCount()];
    BeatDataLoader d_beatDataLoader;
    /**
     * Aggregation server offset in milliseconds, read from that database's offset property; run
     * subtracts it from each fact hour.
     */
    int d_aggrOffset; /* To correct date from Aggregation db  */
    /**
     * Consolidation server offset in milliseconds from the ini file; run adds it back after the
     * aggregation offset is removed.
     */
    int d_beatOffset; /* To correct date for Consolidation db */

    /**
     * Stores the collaborators as given; main passes freshly created caches, which preloadCache
     * then fills from both storages.
     */
    public Engine(BeatStorage tmpAggrStorage,
		  BeatStorage beatStorage,
		  BeatStorage aggrStorage,
		  Cache cache[],
		  Dimension dimension[],
		  BeatDataLoader beatdataLoader,
		  int aggrOffset, int beatOffset)
    {    
	d_tmpAggrStorage = tmpAggrStorage;
        d_beatStorage = beatStorage;
        d_aggrStorage = aggrStorage;
        d_caches = cache;
        d_dimensions = dimension;
    	d_beatDataLoader = beatdataLoader;
	d_aggrOffset = aggrOffset;
	d_beatOffset = beatOffset;
    }

    /**
     * Resolved against the working directory, so the ini directory must be a sibling of the
     * directory the program is started from.
     */
    protected static final String BEAT_INIFILE = "../ini/beat.ini";
    public static final String TNS_ALIAS_PREFIX = "CISM_";

    /**
     * Table name prefixes; copyAggrdbToTmpaggrdb exports every table of the aggregation schema
     * whose name starts with either one.
     */
    static final String G2B_PREFIX = "g2b_";
    static final String GEM_PREFIX = "gem_";

    protected static String s_logPath = "../log/";
    protected static String s_logFile = "Consolidation.log";
    /**
     * Schema on the consolidation side that holds the per-database copy; main skips an aggregation
     * database with this name, compared case-insensitively.
     */
    protected static final String TMPAGGRDBNAME = "TMPAGGRDB";
    /**
     * Starts as a NullLogger, so anything logged before init reaches only standard output.
     */
    protected static LogSink s_log = new NullLogger();

    /**
     * Writes only while Util.debugging() is on, which processCmdLineArgs switches on for -debug.
     */
    public static void debuglog( String s )
    {
        if ( Util.debugging() )
            log( s );
    }

    /**
     * Each message goes to the sink and also to standard output, prefixed with the current date
     * and 'Engine::'.
     */
    public static void log( String s )
    {
        s_log.message( s );
	Date d = new Date();
		
        System.out.println( d.toString() + "::"  + 
			    "Engine::" + s );
    }

    /**
     * Must run before validateArguments, because it fills the MESSAGE texts that the usage output
     * prints; main calls it first. Any exception thrown in the body is wrapped in a BeatException.
     */
    public static void init() throws BeatException
    {
        try
        {
	    // Ten files of size 2000 are requested; openLogFile passes the size to BinLogger ahead of
	    // the file count, and falls back to a NullLogger if opening fails.
	    s_log = openLogFile(s_logPath + s_logFile, 10, 200*10);
            setLogSink( s_log );
            // Set before main reads any ini section, so it applies to every later IniProperties
            // lookup.
            IniProperties.setIgnoreCase( true );
            // Only HELP, VERSION, SETKEY, SETBEAT, SETSRV, DELSRV and CHECK get a text here;
            // validateArguments prints these texts when the arguments are wrong.
            MESSAGE[HELP] = "-help    : this message";
            MESSAGE[VERSION] = "-version : print out version information";
            MESSAGE[SETKEY] = "-setkey  : Set key needed to encrypt/decrypt passwords";
            MESSAGE[SETBEAT] =
		"-setbeatserver hostname port serverinstance user password database\n" +
		"-setbeat\n" +
		"  : Set information for the consolidation server.\n" +
		"   Arguments:\n" +
		"     hostname        = machinename where the consolidation database is located " +
		" eg. BEATSRV01\n" +
		"     port            = port on 'hostname' to connect to the database " +
		"           eg. 1521\n" +
		"     serverinstance  = the name of the database instance as known on 'hostname'" +
		" eg. EPRORADB\n" +
		"     user & password = userid and password to log into the database " +
		"            eg. cearoot ***\n" +
		"     database        = the name of the schema used to store consolidation data " +
		" eg. BEAT\n";
            MESSAGE[SETSRV] =
		"-setserverconnection hostname port serverinstance user password\n" +
		"-setsrvcon\n" +
		"-setsrv   \n" +
		" : Set which 'server' should be consolidated.\n" +
		"   Arguments:\n" +
		"     hostname        = machinename where the aggregation database is located" +
		"    eg. AGGRSRV01\n" +
		"     port            = port on 'hostname' to connect to the database " +
		"           eg. 1521\n" +
		"     serverinstance  = the name of the database instance as known on 'hostname'" +
		" eg. EPRORADB\n" +
		"     user & password = userid and password to log into the database " +
		"            eg, cearoot ***\n";
            MESSAGE[DELSRV] =
		"-deleteserverconnection hostname port serverinstance user password\n" +
		"-delsrvcon\n" +
		"-delsrv   \n" +
		" : Set which 'server' connection should be deleted from the inifile.\n" +
		"   Arguments:\n" +
		"     hostname        = machinename where the aggregation database is located" +
		"    eg. AGGRSRV01\n" +
		"     port            = port on 'hostname' to connect to the database " +
		"           eg. 1521\n" +
		"     serverinstance  = the name of the database instance as known on 'hostname'" +
		" eg. EPRORADB\n" +
		"     user & password = userid and password to log into the database " +
		"            eg, cearoot ***\n";
	    MESSAGE[CHECK] =
		"-check\n" +
		" : Checks if for each database connection in the [server.oracle] section\n" +
		"   a corresponding database alias in tnsnames.ora file exists.\n" +
		"   If not, an alias will be created in the tnsnames.ora file.\n";
            log("Beat initialisation complete");
        } 
        catch ( Exception e )
        {
            throw new BeatException( "Initialization Failure" + e );
        }
    }

    /**
     * Replaces the log directory with the trimmed argument plus one separator. The separator comes
     * from the current s_logPath: a backslash if it contains one, otherwise a slash. If the
     * argument is null, or the current path contains both kinds, nothing changes and false is
     * returned. Example: with the default '../log/' and ' C:/logs ', the new path is 'C:/logs/'.
     * It affects the log file only when called before init.
     */
    public static boolean setPath( String path )
    {
        boolean ok = false;

        if ( path != null )
        {
            boolean hasSlash = s_logPath.indexOf( '/' ) >= 0;
            boolean hasBackSlash = s_logPath.indexOf( '\\' ) >= 0;

            if ( hasSlash && hasBackSlash )
                ok = false;
            else
            {
                String separator = "/";
                if ( hasBackSlash )
                    separator = "\\";

                s_logPath = path.trim() + separator;
                ok = true;
            }
        }

        return ok;
    }

    public static void setLogSink( LogSink l )
    {
        s_log = l;
    }

    /**
     * Wraps a BinLogger over the file together with the CrmCat properties. On any exception it
     * prints to standard error and returns a NullLogger, so the caller gets a non-null sink in
     * both cases.
     */
    protected static LogSink openLogFile( String name, int files, int size )
    {
        LogSink log = null;

        try
        {
            log = new CrmLogger( new BinLogger( new File( name ), size, files ),
				 CrmCat.getProperties() );
        } 
        catch ( Exception e )
        {
            System.err.println( "error opening log file '" + name + "'" );
            log = new NullLogger();
        }

        return log;
    }

    /**
     * Copies all facts of the local aggregation copy into the consolidation
     * database and then copies the GEM data.
     */
    public void run( String[] gemArgs ) throws BeatException
    {
        // Reused for every fact; for each dimension it holds the consolidation combo index that
        // replaces the fact's aggregation combo.
        int[] beatComboIndexes = new int[Dimension.getDimensionCount()];
        Fact srcFact = null;

        try
        {
	    int count = 0;

	    log("Aggregation database                  : " + 
		d_aggrStorage.getG2bDBName());
	    if(Util.debugging() == true) {  d_aggrStorage.print(); }

	    log("Copy of Aggregation database(source)  : " + 
		d_tmpAggrStorage.getG2bDBName());
	    if(Util.debugging() == true) {  d_tmpAggrStorage.print(); }

	    log("Consolidation database(destination)   : " + 
		d_beatStorage.getG2bDBName());
	    if(Util.debugging() == true) {  d_beatStorage.print(); }

	    debuglog(" ");

            log( "Preloading group and combo cache" );
            // Must come before the fact loop, because getBeatComboIndex depends on the caches
            // holding both the aggregation and the consolidation index of each combo.
            preloadCache();

	    /* For date calculations to adjust the dates for differences */
	    /* in timezones between the Aggregation servers & Beat server*/
	    Calendar cal = Calendar.getInstance();
	    // The calendar and the JVM default zone are both set to UTC so the local zone does not
	    // shift the hour written with each fact; the previous default is restored after the loop.
	    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
	    cal.setFirstDayOfWeek(Calendar.MONDAY);
	    TimeZone initialTimezone = TimeZone.getDefault();
	    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

            /* make a new fact list and read all values */
	    log("Fact list opened ...");
	    // openFacts must come before countNumberOfFacts and getNextFact; closeFacts below ends the
	    // list.
	    d_tmpAggrStorage.openFacts();
	    int numberOfFacts = d_tmpAggrStorage.countNumberOfFacts();
	    // Progress is logged only for 5000 facts or more, which keeps processingSteps at 500 or
	    // above, so the modulo below never divides by zero. Example: 12000 facts give steps of
	    // 1200, and progress lines for 0, 10, … 90 percent at counts 0, 1200, … 10800.
	    int processingSteps = numberOfFacts / PROCESSING_STEPS;

	    int percentage = 0;

	    log("  Counted " + numberOfFacts + " facts.");
	    log("Start processing facts ...");

            // getNextFact returns null once the list opened by openFacts is exhausted.
            while ( (srcFact = d_tmpAggrStorage.getNextFact()) != null )
            {
		if(numberOfFacts >= 5000)  { 
		    if((count % processingSteps) == 0) {
			log("  Processed " + percentage + " % of all facts");
			percentage += 10; } }

                // A combo that is not found in the caches yields -1 from getBeatComboIndex, and
                // that value is passed on to putFacts unchanged.
                for ( int dim = 0; dim < Dimension.getDimensionCount(); dim++ )
                {
                    beatComboIndexes[dim] = getBeatComboIndex(d_dimensions[dim], 
							      srcFact.getCombo(dim));
                }

		/* make sure that the date is from the Beat system's */
		/* point of view (set the aggregation date correctly)*/
		cal.setTime(getAggr2BeatTimestamp(srcFact.getHour(),
						  d_aggrOffset,
						  d_beatOffset));

		// Overwrites the fact's time with the shifted whole-hour value before the fact is stored;
		// getAggr2BeatTimestamp shows the arithmetic.
		srcFact.setTime(cal);

		/* put the fact in Beat database */
		d_beatStorage.putFacts( srcFact, beatComboIndexes );
		count++;
            }
	    // Reached only when the loop finishes; an exception jumps straight to the catch below.
	    d_tmpAggrStorage.closeFacts();
	    log("  Fact list closed.");
	    log("  Processed " + count + " facts.");

	    log("Finished processing facts.");
	    TimeZone.setDefault(initialTimezone);

	    /* Add the data to the history table ! */
	    if(! (d_beatDataLoader.addDataToBeatHistoryTable() ) ) {
		// A failed history update is only logged, and the run continues with the GEM copy.
		log("Problem with adding data to history table !"); }

	    /* Copy GEM data */
	    log("Start copy of GEM data ...");
	    // gemArgs is the [aggrdata] value array that main read from the ini file; a false result
	    // becomes a BeatException, which the catch below reports.
	    if(d_beatDataLoader.copyAggrGemToBeat(gemArgs) == true) {
		log("Finished copy of GEM data."); }
	    else { log("Failed the copy of GEM data.");
	        log("ERROR: problem with copying GEM data to the consolidation database !");
	        throw new BeatException("ERROR copying GEM data to the consolidation database !"); }
        }
        catch ( BeatException e )
        {
 	    // Any BeatException from the steps above, including the GEM failure, marks the aggregation
 	    // database as failed (status 4) and is rethrown wrapped. main's own handler then sets
 	    // status 4 again and cleans TMPAGGRDB.
 	    s_log.printStackTrace( e );
            e.printStackTrace();

	    /* 4 = consolidation failed */
	    d_aggrStorage.setProperty("status", 4); 
	    log("Aggregation Status set to 'G2B_CONSOLIDATION_FAILED'");

            throw new BeatException( "failed run: " + e );            
        }
    }

    /**
     * Turns the status property into a go/no-go decision. Status 0 (aggregated), 2 (consolidation
     * left busy) and 4 (consolidation failed) return true. Status -1, 1, 3, 9 and any other value
     * are logged and return false. The property is only read here; main later writes 2, then 9 or
     * 4.
     */
    public static boolean isAggrOkToConsolidate(BeatStorage aggrStorage) 
        throws BeatException
    {
	int value;
	boolean flag = false;

	try {
	    value = aggrStorage.getProperty("status");

	    switch(value) {
	    case -1: /* not aggregated */
		log("Database not aggregated. Skipping database.");
		break;
	    case 1: /* being aggregated */
		log("Database is being aggregated. Skipping for next run.");
		break;
	    case 0: /* aggregation done */
		/* database is aggregated : OK */
		flag = true;
		break;
	    case 3: /* aggregation failed */
		log("Failed aggregation run detected. Skipping database.");	
		break;
	    case 2: /* being consolidated */
		log("Database is being consolidated. Possible causes: ");
		log("  1) Previous consolidation was interrupted or ");
		log("  2) Another Server consolidates this database (Check your configuration!)");
		// Setting value to 0 sends this case through the check after the switch, so an interrupted
		// consolidation is retried.
		value = 0;
		break;
	    case 9: /* consolidation done */
		log("Database has already been consolidated. Skipping Database.");
		break;
	    case 4: /* consolidation failed */
		// Status 4 is accepted the same way as 2, so a failed database is retried on every later
		// run until it reaches 9.
		log("Previous consolidation run on this database failed, attemping retry.");
		/* change status to aggregation done so that consolidation can take place */
		value = 0;
		break;
	    default:
		// An unexpected status is only logged, and the database is skipped like the blocked states
		// above.
		log("Unknown status in Aggregation database. Skipping database.");
		break;
	    }

	    /* if database has to be processed */
	    if(value == 0) {
		flag = true;
	    }
	}
	catch (BeatException be) {
	    s_log.printStackTrace( be );
	    be.printStackTrace();

	    throw new BeatException("isAggrOkToConsolidate:: " + be); 
	}
	return(flag);
    }

    /**
     * For each dimension, fills the cache in a fixed order: consolidation groups, aggregation
     * groups (added to the consolidation database when needed), consolidation combos, then
     * aggregation combos. Groups come first because combos are rebuilt from cached groups looked
     * up by name. Afterwards every aggregation combo in the cache carries both its g2b index and
     * its consolidation index, which getBeatComboIndex reads.
     */
    public void preloadCache() throws BeatException
    {
        try
        {
            for ( int dim = 0; dim < Dimension.getDimensionCount(); dim++ )
            {
                Dimension dimension = d_dimensions[dim];
                Cache cache = d_caches[dim];
                TranslGroup[] groups;

                // Groups already stored in the consolidation database are cached first, so
                // aggregation groups with the same name can be matched by updateGroup.
                groups = d_beatStorage. getGroups( dimension );
                for ( int gi = 0; gi < groups.length; gi++ )
                    cache.putGroup( groups[gi] );

                groups = d_tmpAggrStorage.getGroups( dimension );
                for ( int gi = 0; gi < groups.length; gi++ )
                {
                    groups[gi].swapIndex();
                    // putGroup returns the consolidation index for this group name; it is stored
                    // on the group so that the cache entry updated next maps to it.
                    int beatIndex = d_beatStorage.putGroup( dimension, groups[gi].getName() );
                    groups[gi].setBeatIndex( beatIndex );

		    /* put the beatIndex associated with this group in cache */
                    cache.updateGroup( groups[gi] );
                }	

                int comboIndex;
		String[] combo ;

                // Existing consolidation combos are rebuilt from the cached groups and cached with
                // only their consolidation index.
                d_beatStorage.openCombos( dimension );
                // put all combos in the cache
                while ( (comboIndex = d_beatStorage.getNextComboIndex( dimension )) >= 0 )
                {
                    combo = d_beatStorage.getComboGroups( dimension, comboIndex );

                    TranslGroup[] cacheGrps = new TranslGroup[combo.length];
                    // Each group name of the combo is resolved through the cache filled above.
                    for ( int cc = 0; cc < cacheGrps.length; cc++ )
                        cacheGrps[cc] = cache.getGroup( combo[cc] );

                    TranslCombo tc = new TranslCombo( cacheGrps );
                    tc.setBeatIndex( comboIndex );

                    cache.putCombo( tc );
                }

                d_beatStorage.closeCombos( dimension );

                // Aggregation combos are read only after all consolidation combos are cached, so a
                // combo that already exists in consolidation can be found by its groups.
                d_tmpAggrStorage.openCombos( dimension );

		/* put the beatIndex associated with this combo in cache */
                while ( (comboIndex = d_tmpAggrStorage.getNextComboIndex( dimension ) ) >= 0 )
                {
                    combo = d_tmpAggrStorage.getComboGroups( dimension, comboIndex );

                    TranslGroup[] cacheGrps = new TranslGroup[combo.length];
                    for ( int cc = 0; cc < cacheGrps.length; cc++ )
                        cacheGrps[cc] = cache.getGroup( combo[cc] );

                    TranslCombo tc = new TranslCombo( cacheGrps );                    
                    tc.setG2bIndex( comboIndex );

                    TranslCombo cacheCombo = null;
                    // A combo whose groups already form a cached combo only gains the g2b index;
                    // otherwise it is inserted into the consolidation database and cached with the
                    // new index. Example: a combo of groups A and B with g2b index 7 that already
                    // exists as consolidation combo 12 ends up cached with indexes 7 and 12.
                    if ( (cacheCombo = cache.getCombo( cacheGrps )) != null )
                    {
                        cacheCombo.setG2bIndex( comboIndex );
                        cache.updateCombo( cacheCombo );
                    }
                    else
                    {
			// The value returned here becomes the new combo's consolidation index.
			int comboBeatIndex = d_beatStorage.putCombo( dimension,
								     combo, 
								     tc.getName() );

                        tc.setBeatIndex( comboBeatIndex );
                        cache.putCombo( tc );                        
                    }
                }	
                d_tmpAggrStorage.closeCombos( dimension );
            }
        } 
        catch ( BeatException e )
        {
            // The wrapped message carries the text of the original exception.
            throw new BeatException( "failed to preload cache: " + e );
        }
    }

    /**
     * Returns the consolidation index of an aggregation combo, or -1. It first scans every cached
     * combo of the dimension for a matching g2b index, a pass whose length grows with the cache on
     * every fact. If nothing matches, it fetches the combo's group names from TMPAGGRDB, resolves
     * them through the cache and looks the combo up by its groups.
     */
    public int getBeatComboIndex( Dimension dimension, Combo tmpAggrCombo ) throws BeatException
    {
        int dimensionNr = dimension.getNr();
	int comboIndex = tmpAggrCombo.getIx();
        // The dimension number indexes the caches array directly, so it must lie between 0 and the
        // dimension count minus one.
        Cache dimensionCache = d_caches[dimensionNr];
        
        /* search for the combo using the aggregation index as "key" */
	Iterator iterator = dimensionCache.getCombos().iterator();

	while(iterator.hasNext()) {
	    TranslCombo combo = (TranslCombo)iterator.next();
	    if(combo.getG2bIndex() == comboIndex) {
                return( combo.getBeatIndex() ); } }

	/* no combo with this aggregation index: look it up by its groups */
	/* get groups of combo (as strings) */
	String comboString[] = null;

        /* fill the combo array with the groups in the cache */
        comboString = d_tmpAggrStorage.getComboGroups( dimension, tmpAggrCombo.getIx() );

        TranslGroup[] cachedGroups = new TranslGroup[comboString.length];

        for ( int cc = 0; cc < cachedGroups.length; cc++ )

            cachedGroups[cc] = dimensionCache.getGroup( comboString[cc] );

        TranslCombo cachedCombo = null;

        if ( (cachedCombo = dimensionCache.getCombo( cachedGroups ) ) != null )
        {
            return( cachedCombo.getBeatIndex() );
        }

        // -1 is returned only when neither the index scan nor the group lookup finds the combo.
        return( -1 );
    }

    /**
     * Resolves a g2b combo index by its group names alone, without the index scan that
     * getBeatComboIndex does; the cache must already hold the combo for these groups.
     */
    public int getBeatIndex( Dimension dimension, int g2bComboIndex ) throws BeatException
    {
        int dimensionNr = dimension.getNr();
        TranslGroup[] cachedGroups;
	String comboStrings[] = d_tmpAggrStorage.getComboGroups( dimension, g2bComboIndex );
        
	/* fill the array with the cached groups */
	cachedGroups = new TranslGroup[comboStrings.length];
	
	for(int i=0; i<comboStrings.length; i++) {
	    cachedGroups[i] =  d_caches[dimensionNr].getGroup(comboStrings[i]); }

	/* get corresponding TranslCombo entry */
	TranslCombo comboEntry = d_caches[dimensionNr].getCombo( cachedGroups );

	return( comboEntry.getBeatIndex() );
    }


    /**
     * The password argument is never written out; only a masked placeholder appears, and only in
     * debug mode.
     */
    private static void logDbaseMessage( String msg, 
					 String server, String user,
					 String pw, String base) throws BeatException
    {
	log( msg ) ;
	log( " - Server   : '" + server + "'" );
	log( " - User     : '" + user   + "'" );
	debuglog( " * Password : '******'" );
	log( " - Database : '" + base   + "'" );
    }

    /**
     * Mode codes returned by validateArguments; they also index MESSAGE and ARGS_REQUIRED, and
     * HELP doubles as the exit code after a usage message.
     */
    static final int NORMAL = 0;
    static final int HELP = 1;
    static final int SETKEY = 2;
    static final int SETBEAT = 3;
    static final int SETSRV = 4;
    static final int DELSRV = 5;
    static final int DBG = 6;
    static final int CHECK = 7;
    static final int VERSION = 8;
    static final int NR_OF_MESSAGES = 9;

    /**
     * Positions of the values after the option; SETBEAT reads positions one to six, SETSRV and
     * DELSRV one to five.
     */
    static final int HOST = 1;
    static final int PORT = 2;
    static final int SERVER = 3;
    static final int USER = 4;
    static final int PWD = 5;
    static final int DBASE = 6;

    static final String[] MESSAGE = new String[NR_OF_MESSAGES];
    /**
     * Expected total argument count per mode, option included. SETBEAT needs the option plus six
     * values and NORMAL needs none. HELP needs zero, so an unknown option always fails the count
     * check.
     */
    static final int[] ARGS_REQUIRED = new int[] { 0, 0, 1, 7, 6, 6, 1, 1, 1 };

    /**
     * Exit codes that processCmdLineArgs uses when a configuration command fails.
     */
    static final int ERR_WRONG_CONNECTION = 1;
    static final int ERR_ON_SETKEY = 2;

    /**
     * Number of progress steps in run, each worth ten percent.
     */
    static final int PROCESSING_STEPS = 10;

    /**
     * Maps the first argument to a mode; a non-empty argument list with an unknown option becomes
     * HELP. If the argument count differs from ARGS_REQUIRED for that mode, the usage text is
     * logged and the JVM exits with code 1. Example: '-setsrv AGGRSRV01 1521 EPRORADB cearoot pw'
     * has six elements and passes as SETSRV, while '-debug x' has two and exits.
     */
    public static int validateArguments( String[] str )
    {
	int mode = NORMAL;

	if(str.length != 0) {
	    mode = HELP;
	    if( str[0].equals("-debug") ) { mode = DBG; }
	    if( str[0].equals("-check") ) { mode = CHECK; }
	    if( str[0].equals("-version") ) { mode = VERSION; }
	    if( str[0].equals("-setkey") ) { mode = SETKEY; } 
	    if(str[0].equals("-setbeatserver") || str[0].equals("-setbeat")) { mode = SETBEAT; }  
	    if(str[0].equals("-setserverconnection") || 
	       str[0].equals("-setsrvcon") ||
	       str[0].equals("-setsrv")) {
		mode = SETSRV; }  
	    if(str[0].equals("-deleteserverconnection") || 
	       str[0].equals("-delsrvcon") ||
	       str[0].equals("-delsrv")) {
		mode = DELSRV; } }

	String messages = null;

	// HELP lists the text of every option; any other mode shows only its own.
	if ( mode == HELP )
	{
	    messages = "Valid arguments:\n" + 
		MESSAGE[HELP] + "\n" + 
		MESSAGE[VERSION] + "\n" + 
		MESSAGE[SETKEY] + "\n" +
		MESSAGE[SETBEAT] + "\n" + 
		MESSAGE[SETSRV] + "\n" +
		MESSAGE[DELSRV] + "\n" +		     
		MESSAGE[CHECK];
	} else {
	    messages = MESSAGE[mode]; }
        
	if ( str.length != ARGS_REQUIRED[mode] )
	{
	    log( "Call as: java nl.cyrofen.beat.Engine [arguments]\n\n" + messages );
	    System.exit( HELP );
	}

        return( mode );
    }

    
    /**
     * Consolidates every G2B database of every registered server connection
     * into the consolidation database configured in the ini file.
     */
public static void main( String str[]) throws IOException
{
  try {

    long startTime, endTime, execTime;
    
    startTime = System.currentTimeMillis();

    // Logged before init, so this line goes only to standard output.
    log("Start of Consolidation run."); 

    /* first initialise... */
    init();

    /* Process command line arguments */
    processCmdLineArgs(str);

    /* read from beat inifile in the [beat] section */
    File beatIniFile = new File(BEAT_INIFILE);
    // A missing ini file ends the run through the BeatException handler, with exit code 1.
    if (beatIniFile.exists() == false)
    {
      throw new BeatException( "inifile " + BEAT_INIFILE + " does not exist" );
    }
    else
    {
      debuglog( "Opening ini-file " + BEAT_INIFILE );
      IniProperties.setFilename( BEAT_INIFILE );
    }

    /* 0 = server, 1 = user, 2 = password, 3 = database */
    String dbData[] = BeatIniFile.readBeatData();

    /* [beat] section of beat.ini */
    log("Read from [beat] section in " + BEAT_INIFILE + " file:");
    // dbData holds the consolidation server, user, password and database at the BeatIniFile
    // positions used here.
    logDbaseMessage( "Beat Server", dbData[BeatIniFile.INT_BEAT_SERVER],
		     dbData[BeatIniFile.INT_BEAT_USER],
		     dbData[BeatIniFile.INT_BEAT_PASSWORD],
		     dbData[BeatIniFile.INT_BEAT_DATABASE] );
    
    /* read from beat inifile in the [servers] section */
    /* get the registered servers list */
    IniProperties.setFilename( BEAT_INIFILE );
    // Each key of the [servers] section names a group of connections that readServerData expands
    // into a list.
    IniProperties regServers = new IniProperties( "servers", "" ); 
    Enumeration regServersEnum = regServers.propertyNames();

    /* read from beat inifile in the [aggrdata] section */
    String[] aggrData = BeatIniFile.readAggrData();

    /* [aggrdata] section of beat.ini */
    log("Read from [aggrdata] section in " + BEAT_INIFILE + " file:");
    // aggrData is later passed whole to run, which hands it to the GEM copy; the daysdelete value
    // also drives the event cleanup for each database.
    log(" - copy_threshold   : " + aggrData[BeatIniFile.INT_COPY_THRESHOLD]);
    log(" - summary_threshold   : " + aggrData[BeatIniFile.INT_SUMM_THRESHOLD]);
    log(" - daysdelete : " + aggrData[BeatIniFile.INT_BEAT_DAYSDELETE]);

    /* read from beat inifile in the [timezone] section */
    int timezoneInMs = BeatIniFile.getTimezoneOffset();

    /* [timezone] section of beat.ini */
    log("Read from [timezone] section in " + BEAT_INIFILE + " file:");
    log(" - offset   : " + timezoneInMs + " milliseconds");

    /* Create rdbms object for consolidation server */
    BeatJDBCStorage beatStorage;

    // This one consolidation connection is shared by the consolidation storage and by each
    // TMPAGGRDB storage and data loader created in the loop.
    Rdbms rdbms = RdbmsFactory.getRdbms(dbData[BeatIniFile.INT_BEAT_SERVER]);

    /* connect to consolidation server */
    rdbms.openConnection( dbData[BeatIniFile.INT_BEAT_USER], dbData[BeatIniFile.INT_BEAT_PASSWORD] );

    // Meta tables are cleared once per run before any database is processed, and fillMetaTables
    // refills them after all servers are done.
    log("Clearing meta tables ...");

    /* Clear all meta data tables in the consolidation database */
    PostProcessing.clearMetaTables(rdbms, dbData[BeatIniFile.INT_BEAT_DATABASE]);
    log("Finished clearing meta tables.");

    beatStorage = new BeatJDBCStorage( 
				       rdbms,
				       dbData[BeatIniFile.INT_BEAT_DATABASE] );

    log("Established Beat connection for " +
		dbData[BeatIniFile.INT_BEAT_SERVER]   + "." + 
		dbData[BeatIniFile.INT_BEAT_DATABASE] + " as " +
		dbData[BeatIniFile.INT_BEAT_USER]);                   

    /* timezone offset in seconds (convert millisec to sec) */
    int timezoneOffset = Util.millisToSecs(-timezoneInMs);
	
    /* set timezone property in beat database */
    beatStorage.setProperty("offset", timezoneOffset);                    

    String currentServer=null;

    /* for each registered server */
    while(regServersEnum.hasMoreElements()) {

	  BeatJDBCStorage aggrStorage = null;

	/* get the first server in the list and get the info */
	currentServer = (String)regServersEnum.nextElement();

	Rdbms regServerRdbms = null; 
	List dbList = null;
	  
	debuglog("** " + currentServer);
	log("Reading registered connections for " + currentServer);
	
	// Each entry is an array holding the server alias, the user and the password.
	List registeredServersList = BeatIniFile.readServerData(currentServer);

	/* for each registered server in the list */
	log("Registered connections for " + currentServer + ": " +
	    registeredServersList.size());

	for(int i=0; i<registeredServersList.size(); i++) {
      
	  /* get the registered servername (0), username (1) and pw (2) from the inifile */
	  String regServerData[] = (String[])registeredServersList.get(i);
	  debuglog("** " + regServerData[1]  );
	  debuglog("** ******");

      regServerRdbms = RdbmsFactory.getRdbms(
                                     regServerData[0]);

      regServerRdbms.openConnection( regServerData[1],
                               regServerData[2]);

	  log("Starting with consolidation run for " + 
			regServerData[0] + " as " +
			regServerData[1]);
	  
	  // The list returned here is filtered below to G2B databases other than TMPAGGRDB.
	  dbList = regServerRdbms.getAllDatabases();
	  log("Compiling database list successfull");

        /* For each database in the list */
        for(int j=0; j<dbList.size(); j++) {
	      String aggrDatabase = (String)dbList.get(j);
	      log(" ");
          log("Checking database " +
              regServerData[0]   + "." + aggrDatabase );

          /* only G2B databases, except the local copy schema */
	  if( regServerRdbms.isG2BDatabase(aggrDatabase) && 
	      (aggrDatabase.equalsIgnoreCase(TMPAGGRDBNAME) == false)) {
	  
        logDbaseMessage("Database "+ aggrDatabase + " is a G2B database :",
			regServerData[0], 
			regServerData[1], 
			regServerData[2],
			aggrDatabase );

	      
	      // Reset for each database, so the failure handler writes status 4 only to a database
	      // whose storage was opened in this iteration.
	      aggrStorage = null;
	      try {
                aggrStorage = new BeatJDBCStorage(
					  regServerRdbms, aggrDatabase);
							     
		log("Established connection for aggregated database: ");
		log("-> " +
		    regServerData[0]   + "." + aggrDatabase +
		    " as " +
		    regServerData[1]);


		log("Global database name: '" + aggrStorage.getGlobalDatabaseName() + "'.");

		/* read this value from the Aggregation database */
		int aggrTimezoneOffset = Util.secsToMillis(-aggrStorage.getProperty("offset"));
		// The offset property holds seconds with the opposite sign, the same way main writes it
		// for the consolidation database; negating and converting gives milliseconds again.
		// Example: a stored -3600 becomes 3600000.
		log("Aggregation data timezone offset read from database (msecs): " + 
		    aggrTimezoneOffset);

		/* test to see if aggr database is ready to consolidate */
		if(isAggrOkToConsolidate(aggrStorage)) {

		    log("Aggregation database is OK to consolidate");

		    /* Remove old entries in the Consolidation database */
		    log("Cleaning up old events in consolidation database('" +
			beatStorage.getG2bDBName() + "') ...");

		    log(" - Deleting all events older than the past " +
			aggrData[BeatIniFile.INT_BEAT_DAYSDELETE] +
			" days.");

		    // Old consolidation events are purged before each database is processed, using the
		    // daysdelete value as read from the ini file.
		    beatStorage.deleteOldEvents(aggrData[BeatIniFile.INT_BEAT_DAYSDELETE]);
		    log("Finished cleaning up old events in consolidation database.");

		    /*update status code in aggrdb: 2 = consolidation busy */
		    aggrStorage.setProperty("status", 2); 
		    // Status 2 stays in place if the process stops mid-copy, and isAggrOkToConsolidate
		    // treats it as a retry on the next run.
		    log("Aggregation Status set to 'G2B_CONSOLIDATION_BUSY'");

		    /* copy the aggregation data into the local TMPAGGRDB schema */
	            Engine.copyAggrdbToTmpaggrdb( 
						 beatStorage,
						 dbData,
						 regServerData,
						 aggrDatabase );

		    /* Assign local tmpaggrdb to be used from now on */
		    BeatJDBCStorage localAggrStorage = new BeatJDBCStorage( 
									      rdbms,
									      TMPAGGRDBNAME);

		    // TMPAGGRDB has just been filled by exp and imp; syncAggrdb now checks its schema
		    // against the consolidation database.
		    log("Checking/updating intermediate aggregation database schema '" +
			TMPAGGRDBNAME + "'... ");

		    localAggrStorage.syncAggrdb(TMPAGGRDBNAME, dbData[BeatIniFile.INT_BEAT_DATABASE]);

		    log("Finished checking/updating intermediate aggregation database schema. ");
		 
		    /* Dimension has zero based array number */
		    Dimension dimension[];
		    dimension = new Dimension[Dimension.getDimensionCount()];
		    
		    Cache[] cache = new Cache[Dimension.getDimensionCount()];

		    // Dimensions and caches are created fresh for every database, so combo indexes of one
		    // aggregation database never mix with another's.
		    for(int cnt = 0; cnt < Dimension.getDimensionCount(); cnt++) {
			dimension[cnt] = new Dimension(cnt, null);
			cache[cnt] = new Cache( Dimension.getDimensionName(cnt) ); }
		     
		    /* the data loader works on the consolidation server, */
		    /* the local TMPAGGRDB copy and the aggregation database */
		    BeatDataLoader beatdataLoader =
			new BeatDataLoader(rdbms,
					   rdbms, 
					   TMPAGGRDBNAME,
					   dbData[BeatIniFile.INT_BEAT_DATABASE],
					   aggrDatabase);
							       
		    /* Start engine ;-) */
		    Engine engine = new Engine( 
					       localAggrStorage, /* local copy of the aggregation data */
					       beatStorage,
					       aggrStorage,
					       cache,
					       dimension,
					       beatdataLoader,
					       aggrTimezoneOffset,
					       timezoneInMs );

		    // run throws on failure, so status 9 and the TMPAGGRDB cleanup are reached only after
		    // a complete run.
		    engine.run(aggrData);
		    
		    /*update status code in aggrdb: 9 = consolidation done */
		    aggrStorage.setProperty("status", 9); 
		    log("Aggregation Status set to 'G2B_CONSOLIDATION_DONE'");

		    /* Clean the schema TMPAGGRDBNAME */
		    log("Cleaning '" + localAggrStorage.getG2bDBName() + "' after use ...");
		    // Emptied so the copy for the next database starts from an empty schema.
		    localAggrStorage.emptySchema(localAggrStorage.getG2bDBName());
		    log("Cleaning of '" + localAggrStorage.getG2bDBName() + 
			"' was successfull !"); 
		} /* if isAggrOkToConsolidate */
                else { log("Aggregated database is NOT ready for consolidation. Skip ..."); }
	      }
	      catch(BeatException e) {

		  /* 4 = consolidation failed */
		  if (aggrStorage != null) {
		  // A BeatException for this database only skips it; the loop goes on with the next
		  // database.
		  aggrStorage.setProperty("status", 4); 
		  log("Aggregation Status set to 'G2B_CONSOLIDATION_FAILED'"); }

		  // Leftover tables in TMPAGGRDB are removed so the next copy starts clean.
		  if( (beatStorage.isSchemaExist(TMPAGGRDBNAME)) && 
		      (!beatStorage.isSchemaEmpty(TMPAGGRDBNAME)) ) {
		      log("  Schema 'TMPAGGRDB' is NOT empty !");
		      log("  Cleaning 'TMPAGGRDB' ...");
		      beatStorage.emptySchema(TMPAGGRDBNAME);
		      log("  Cleaning of 'TMPAGGRDB' was successfull !"); }
		  
		  log("An Error occurred during consolidation of " + 
		       regServerData[0]   + "." + aggrDatabase );
		  log("Skipping database.");
		  log("Error is: " + e);
	      }
	    }  /* If it was a valid G2B database */
	    else {log("Skipping database " + aggrDatabase + ": " +
			   "Not a valid G2B database for user " +
			   regServerData[1]); } }

	/* All databases in the list are checked so close connection */
        log("All databases checked. Closing connection to " + 
			 regServerData[0]);
	try {
	  // A failed close is printed and ignored, so the remaining connections and server sections
	  // are still processed.
	  regServerRdbms.closeConnection(); 
	}catch ( Exception e ) {
	  e.printStackTrace();}
	debuglog("Connection Closed");
      } 
    }
    log("All registered servers consolidated. ");

    log("Closing connection to Consolidation Server " + 
		dbData[BeatIniFile.INT_BEAT_SERVER]);

    // Meta tables are rebuilt once, after every server has been processed, through the shared
    // consolidation connection.
    PostProcessing.fillMetaTables(rdbms, dbData[BeatIniFile.INT_BEAT_DATABASE], true);
    
    beatStorage.close(); 

    endTime = System.currentTimeMillis();
    execTime = endTime - startTime;

    log("Beat run to " + dbData[BeatIniFile.INT_BEAT_SERVER] + "." +
	dbData[BeatIniFile.INT_BEAT_DATABASE] + " completed" );
    log("Execution time: " + execTime + " millis");
    log("End of Consolidation run.");
    
    // Exit code 0 on success; both handlers below exit with 1.
    System.exit(0);
    
  } // try
  catch( BeatException e )
  {
      debuglog( "failure: " + e );
      e.printStackTrace();

      log("Error in main: " + e.getMessage());
      s_log.printStackTrace( e );
      log(" ");
      System.exit(1);
  }
  catch( RdbmsException e )
  {
      // Logs the message and stack trace the same way as the BeatException handler, then exits
      // with code 1.
      debuglog( "RDBMS failure: " + e );
      e.printStackTrace();

      log("Error in main: " + e.getMessage());
      s_log.printStackTrace( e );
      log(" ");
      System.exit(1);
  }

}
   
    /**
     * Handles the command line options; all options except -debug
     * end the program.
     */
    public static void processCmdLineArgs( String[] str ) {	    
        // Each configuration branch ends with System.exit, so control does not fall through into
        // the next case on its usual path; only DBG and NORMAL return to main.
        switch(validateArguments( str )) {
         
         case SETKEY:
           try {
             BeatIniFile.setKey();

             /*Normal exit*/
             System.exit(NORMAL);
             }
           catch(Exception ex)   {
             debuglog( "Error on generating Key : " + ex.getMessage() );
             log("Error on generating Key : " + ex.getMessage());
             s_log.printStackTrace( ex );
             log(" ");

             System.exit(ERR_ON_SETKEY);
           }

         case SETBEAT:
           try {
             // str[2] is the port; a non-numeric value lands in the catch and exits with
             // ERR_WRONG_CONNECTION.
             int portNr = Integer.parseInt(str[2]); 
             BeatIniFile.writeBeatData(str[1], portNr, str[3], str[4], str[5], str[6]);

             System.exit(NORMAL); }

           catch(Exception ex) {
	     debuglog( "Error on set beat connection: " + ex.getMessage() );
	     log("Error on set beat connection: " + ex.getMessage());
	     s_log.printStackTrace( ex );
	     log(" ");
	     System.exit(ERR_WRONG_CONNECTION); }

         case SETSRV:

           try {
	    // setServerDbConnection catches and logs its own exceptions.
	    setServerDbConnection(str);
            System.exit(NORMAL);
           }

           catch(Exception ex) {
             debuglog("Error on set server connection: " + ex.getMessage() );
             log("Error on set server connection: " + ex.getMessage());
             s_log.printStackTrace( ex );
             log(" ");
             System.exit(ERR_WRONG_CONNECTION); }
            
         case DELSRV:
           try {
             int portNr = Integer.parseInt(str[2]);
	     BeatIniFile.deleteServerData(str[1], portNr, str[3], str[4], str[5]);
	     System.exit(NORMAL); }
           catch(Exception ex)   {
	     debuglog("Error on delete server connection: " + ex.getMessage() );
	     log("Error on delete server connection: " + ex.getMessage());
	     s_log.printStackTrace( ex );
	     log(" ");
	     System.exit(ERR_WRONG_CONNECTION); }


          case CHECK:
           /* check for each service name if an entry in tnsnames.ora file exists.
            * If not, construct a valid entry in tnsnames.ora
            */
           checkDbConnectionConfiguration();
           // The check results are only logged; the program exits with NORMAL either way.
           System.exit(NORMAL);

          case HELP:
           System.exit(NORMAL);

          case VERSION:
           /* version */
	   System.out.println("Version info:");
	   // Version details come from the CrmCat properties, the same ones handed to the log sink.
	   System.out.println(CrmCat.getProperties());
           System.exit(NORMAL);
           break;

          case DBG:
            /*If command line option -debug then set debuging boolean to true*/
	    Util.setDebug(true);
             break;

          default:
             break;
         } 
     }


    /**
     * This methode will read all information from the beat.ini about all registered connections
     * and check for each alias in the connection if it also exists in the tnsnames.ora file.
     * If not, it can be created in the tnsnames.ora file.
     */
    public static void checkDbConnectionConfiguration() {
       try {            
            TNSnamesFile tnsFile = new TNSnamesFile();
            String currentServer=null;
            File beatIniFile = new File(BEAT_INIFILE);

            // A missing ini file raises a BeatException that the catch at the end only logs.
            if (beatIniFile.exists() == false)
            { throw new BeatException( "inifile " + BEAT_INIFILE + " does not exist" ); }
            
           else
            { debuglog( "Opening ini-file " + BEAT_INIFILE );
              IniProperties.setFilename( BEAT_INIFILE ); }

           /* get the registered servers list */
           IniProperties regServers = new IniProperties( "servers", "" ); 
           Enumeration regServersEnum = regServers.propertyNames();

           // Walks the same [servers] sections and connections as main, but only checks and adds
           // tnsnames aliases.
           while(regServersEnum.hasMoreElements()) {
             /* get the first server in the list and get the info */
             currentServer = (String)regServersEnum.nextElement();
             log("Reading connection '" + currentServer + "'");

             /* get all fields for the server in the ini file */
             List registeredServersList = BeatIniFile.readServerData(currentServer);

             /* for each registered server in the list */
             for(int i=0; i<registeredServersList.size(); i++) {
               /* get the registered servername (0), username (1) and pw (2)
                * from the inifile        */
               String regServerData[] = (String[])registeredServersList.get(i);
		// The alias is the first element of each registered connection, the same string that main
		// uses as the server name for RdbmsFactory.
		String alias = regServerData[0];
		if(tnsFile.isExistsAlias(alias) == false) {
		    log("No alias found in tnsnames.ora file with name '" + alias +
			"'");
		    // A connection is opened through the alias to read the global database name needed for
		    // the new entry.
		    Rdbms rdbms = RdbmsFactory.getRdbms(alias);
		    rdbms.openConnection(regServerData[1],
                              regServerData[2] );
		    String globalDatabaseName = getGlobalDatabaseName(rdbms);
		    log("Global database name = '" + globalDatabaseName + "'");
		    /* add tns names entry to tnsnames.ora file */
		    boolean ok =
			tnsFile.addTNSnamesEntry( alias, 
						  11,
						  BeatIniFile.getOracleConnectionInfo(BeatIniFile.INT_ORA_SERVER,
										      alias),
						  BeatIniFile.getOracleConnectionInfo(BeatIniFile.INT_ORA_PORT,
										      alias),
						  globalDatabaseName,
						  4 );
		    // Host and port for the new entry come from the ini file's Oracle connection data for
		    // this alias; a false result is logged with hints and is not raised.
		    if(ok == true) {
			log("Alias '" + alias + "' added to tnsnames.ora file !"); }
		    else {
			log("Alias '" + alias + "' NOT added to tnsnames.ora file "+
			    "(maybe already present) !");
			log("There should be an alias defined in the tnsnames.ora "+
			    "file named like '" + alias + "'.");
			log("This alias represents the database connection as defined "+
			    "in '" + BEAT_INIFILE + "' with the same name." ); } }
		else {
		    log("Alias '" + alias + "' already present in tnsnames.ora file." +
			" OK to use."); } }
	}
    }
    catch(Exception ex)   {
      log("checkDbConnectionConfiguration()::problem with adding new server to configuration::\n" + ex);
    }
  }


    /**
     * Write information about a connection and check if an alias in tnsnames.ora 
     * file is defined with this connection
     * @param str[] array with all elements 
     */
    public static void setServerDbConnection(String str[]) {	    
       try {
            // Arguments follow the -setsrv layout: str[1] host, str[2] port, str[3] instance,
            // str[4] user, str[5] password. A bad port throws before the ini file is touched.
            int portNr = Integer.parseInt(str[2]); 
	    log("Add connection to configuration file '" + BEAT_INIFILE + "'.");
            // The ini entry is written before the alias check, so it stays even if the tnsnames
            // step fails.
            BeatIniFile.writeServerData(str[1], portNr, str[3], str[4], str[5]);

            TNSnamesFile tnsFile = new TNSnamesFile();
	    // Example: host AGGRSRV01 and instance EPRORADB give the alias AGGRSRV01_EPRORADB.
	    String alias = str[1] + "_" + str[3];
	    if(tnsFile.isExistsAlias(alias) == false) {
		debuglog("No alias found in tnsnames.ora file with name '" +
		       alias + "'");
		/* alias not found */
		Rdbms dbaseConnection = RdbmsFactory.getRdbms(alias);
		dbaseConnection.openConnection(str[4], str[5]);
		String globalDatabaseName = getGlobalDatabaseName(dbaseConnection);
		debuglog("Global database name = '" + globalDatabaseName + "'");
		/* add tns names entry to tnsnames.ora file */
		boolean ok = tnsFile.addTNSnamesEntry(alias, 
						      11,
						      str[1], 
						      str[2],
						      globalDatabaseName,
						      4);
		if(ok == true) {
		    log("Alias '" + alias + "' added to tnsnames.ora file !"); }
		else {
		    log("Alias '" + alias + "' NOT added to tnsnames.ora file " +
			"(already present?) !");
		    log("There should be an alias defined in the tnsnames.ora file " +
			"named like '" + alias + "'.");
		    log("This alias represents the database connection as defined in '" +
			BEAT_INIFILE + "' with the same name."); } } 
	    else {
		log("Alias '" + alias + "' already present in tnsnames.ora file. " + "OK to use.");
	    } }
       catch(Exception ex) {
	   // Any exception, including a bad port, is only logged, so the caller sees a normal return.
	   log("setServerDbConnection()::problem with adding new server to configuration::\n" + ex); }
    }


    /**
     * Get the global_name for a database connection
     * @return name of the global database
     */
    public static String getGlobalDatabaseName(Rdbms rdbms) throws BeatException
    {
        ResultSet rs;
        String globalName = null;
	try {
	    // Reads the single row of Oracle's GLOBAL_NAME view; its first column is the name.
	    rs = rdbms.getResultSet("select global_name from global_name");
	    rs.next();
	    globalName = rs.getString(1);
        
	    /* release the result set */
	    rdbms.release(rs); }
	catch(RdbmsException e1) {
	    // Both wrapper and JDBC errors become a BeatException.
	    throw new BeatException("error getting global database name\n" + e1); }
	catch(SQLException e2) {
	    throw new BeatException("error getting global database name\n" + e2); }
	return(globalName);
    }

    /**
     * Make a copy of the aggregation database in a local schema with a predefined
     * name (TMPAGGRDB) owned by the consolidation schema, using the Oracle
     * exp and imp tools.
     * @param beat the consolidation storage that owns the TMPAGGRDB schema
     * @param importConnection connection data (server, user, password) of the
     *        consolidation database the data is imported into.
     * @param exportConnection connection data (server, user, password) of the
     *        database connection where export will happen from.
     * @param aggrSchema The aggregation database where the data has to be
     *        copied from.
     */
    public static void copyAggrdbToTmpaggrdb(BeatJDBCStorage beat,
					     String importConnection[],
					     String exportConnection[],
					     String aggrSchema) 
	throws BeatException
    {
	// The dump file path is relative to the working directory. It is deleted after a successful
	// import and left in place when export or import fails.
	String importTempFile = ".\\TMPAGGRDB.dmp";
	 	 
	try {
	    log(" ");
	    log("Start of copying Aggregation data to local temporary storage ...");

	    debuglog("Start of copyAggrdbToTmpaggrdb()");

	    // In both arrays index 0 is the server, 1 the user and 2 the password. main passes the
	    // consolidation dbData as the import side and the registered connection as the export
	    // side.
	    String importUserid = importConnection[1];
	    String importPassword = importConnection[2];
	    String importServer = importConnection[0];

	    String exportUserid = exportConnection[1];
	    String exportPassword = exportConnection[2];
	    String exportServer = exportConnection[0];

	    log("  Export from schema '" + aggrSchema + "' (" + exportUserid +
		"/" + "******" + "@" + exportServer + ")");
	    
	    log("  Import to   schema '" + TMPAGGRDBNAME + "' (" + importUserid +
		"/" + "******" + "@" + importServer + ")");

	    Runtime rntm = Runtime.getRuntime();
	    Process importToTmpaggrdb = null;
	    Process exportFromAggrdb = null;

	    // The copy proceeds only when TMPAGGRDB exists; it is emptied first so imp starts from no
	    // tables.
	    if(beat.isSchemaExist(TMPAGGRDBNAME)) {
		if(beat.isSchemaEmpty(TMPAGGRDBNAME)) {
		    log("  Schema 'TMPAGGRDB' is empty -> OK"); }
		else {
		    log("  Schema 'TMPAGGRDB' is NOT empty !");
		    log("  Cleaning 'TMPAGGRDB' ...");
		    beat.emptySchema(TMPAGGRDBNAME);
		    log("  Cleaning of 'TMPAGGRDB' was successfull !"); }

		// Used only for the debug log, where the password is masked; the command actually run is
		// the array below.
		String exportArguments = " file=" + importTempFile +
                                       " tables=(" +
                                       aggrSchema + "." + G2B_PREFIX + "%," +
                                       aggrSchema + "." + GEM_PREFIX + "%)" +
                                       " triggers=n" +
                                       " consistent=y direct=y";

		// Passing the command as an array hands each option to exp as a single argument, so the
		// parenthesised table list with the % patterns needs no shell quoting. Only tables whose
		// names start with g2b_ or gem_ are exported.
		String[] exportCommand = new String[] {
                                       "exp",
                                       "userid=" + exportUserid + "/" +
                                       exportPassword + "@" + exportServer,
                                       "file=" + importTempFile,
                                       "tables=(" +
                                       aggrSchema + "." + G2B_PREFIX + "%," +
                                       aggrSchema + "." + GEM_PREFIX + "%)",
                                       "triggers=n",
                                       "consistent=y",
                                       "direct=y" };

		log("  Executing export ....");
		debuglog("  command = " + "exp userid=" +
			 exportUserid + "/" + "******" + "@" +
			 exportServer + exportArguments);
		
		exportFromAggrdb = rntm.exec( exportCommand );

		/* for error messages */
		BufferedReader br = new BufferedReader(new InputStreamReader(exportFromAggrdb.getErrorStream()));
		String value = null;

		// The error stream is read to the end before waitFor. Every line is logged, and ORA-01017
		// stops the copy at once.
		while((value = br.readLine()) != null ) {
		    log("  " + value);
		    if((value.indexOf("Connected to")) > -1) {
			debuglog("Found 'Connected to'"); }

		    if((value.indexOf("ORA-01017")) > -1) {
			log("Found error 'ORA-01017 - invalid username/password'");
			throw new BeatException("Export failed (ORA-01017 - invalid username/password)");
		    } }

		br.close(); 
		debuglog("  waiting till command to finish");
		// waitFor blocks until exp ends; its exit value decides the next step.
		exportFromAggrdb.waitFor();

		// An exit value of 0 is required, and the dump file must then exist and be non-empty
		// before imp is started.
		if(exportFromAggrdb.exitValue() == 0) {

		    debuglog("  Exit value of export = " + exportFromAggrdb.exitValue());
		    debuglog("  Export of schema '" + aggrSchema + "' (" + exportUserid +
			     "/" + "******" + "@" + exportServer + 
			     ") succeeded !");
		    log("  Export executed successfully.");
		    
		    /* check if file exists and has size > 0 ! */
		    File file = new File(importTempFile);
		    if(file.exists() && file.length()>0) {
			debuglog("  Export file '" + importTempFile + "' found !");

			String importArguments = " file=" +
				       importTempFile + " grants=n" +
				       " fromuser=" + aggrSchema +
				       " touser=" + TMPAGGRDBNAME;

			// fromuser and touser move the exported tables from the aggregation schema into
			// TMPAGGRDB; grants=n leaves out the grants.
			String[] importCommand = new String[] {
				       "imp",
				       "userid=" + importUserid + "/" +
				       importPassword + "@" + importServer,
				       "file=" + importTempFile,
				       "grants=n",
				       "fromuser=" + aggrSchema,
				       "touser=" + TMPAGGRDBNAME };

			log("  Executing import ....");
			debuglog("  command = " +
				 "imp userid=" + importUserid + "/" +
				 "******" + "@" + importServer +
				 importArguments);

			importToTmpaggrdb = rntm.exec( importCommand );
			
			/* for error messages */
			br = new BufferedReader(new InputStreamReader(importToTmpaggrdb.getErrorStream()));
			value = null;
			// imp's error stream is handled like exp's: logged line by line, with ORA-01017 ending
			// the copy.
			while((value = br.readLine()) != null ) {
			    log("  " + value);
			    if((value.indexOf("ORA-01017")) > -1) {
				log("Found error 'ORA-01017 - invalid username/password'");
				throw new BeatException("Import failed (ORA-01017 - invalid username/password)"); } }
			br.close();
			importToTmpaggrdb.waitFor();
			
			if(importToTmpaggrdb.exitValue() == 0) {
			    debuglog("  Exit value of import = " + importToTmpaggrdb.exitValue());
			    debuglog("  Import to schema '" + TMPAGGRDBNAME +
				     "' (" + importUserid + "/" + "******" + "@" + importServer +
				     ") succeeded !");
			    log("  Import executed successfully.");

			    /* delete export file */
			    if(file.delete()) {
				debuglog("  Temporary dump file '" + importTempFile +
					 "' deleted successfully."); }
			    else {
				log("  Could not delete dump file '" + importTempFile 
					 + "' !"); } 

			    debuglog("End of copyAggrdbToTmpaggrdb()");
			    log("End of copying Aggregation data to local temporary storage.");
			    // The only normal return; every other branch throws.
			    return; /* OK END OF PROCEDURE */
			} else {
			    log("  Import to schema '" + TMPAGGRDBNAME + "' (" + importUserid +
				"/" + "******" + "@" + importServer + ") FAILED !");

			    log("  Exit value of import = " + importToTmpaggrdb.exitValue());
			    throw new BeatException("Import failed !"); } } 
		    else {
			log("  Export file '" + importTempFile + "' NOT found or empty !");
			throw new BeatException("Export file '" + importTempFile + "' NOT found or empty !"); } }				
		else { 
		    log("  Export of schema '" + aggrSchema + "' (" + exportUserid +
			"/" + "******" + "@" + exportServer + ") FAILED !");
		    log("  Exit value of export = " + exportFromAggrdb.exitValue());
		    throw new BeatException("Export failed !"); } } 
	    else { 
		log("  ERROR: Schema 'TMPAGGRDB' does NOT exist !");
		throw new BeatException("Schema TMPAGGRDB does NOT exist !"); } } 
          catch(Exception ie) { 
	      // All failures, including the BeatExceptions raised above, are wrapped again with the
	      // method name in the message.
	      throw new BeatException("Engine::copyAggrdbToTmpaggrdb()::" + ie); } }


/**
 * Shifts a fact hour from the aggregation server's offset to the consolidation server's,
 * truncating to whole hours after each step. Example: 10:30 with aggrOffset of one hour and
 * beatOffset of two hours gives 9 complete hours, then 11 complete hours, so 11:00 is returned.
 * Java integer division truncates toward zero, so for instants before the epoch the truncation
 * moves the time later rather than earlier.
 */
public Date getAggr2BeatTimestamp( Date d, int aggrOffset, int beatOffset )
{
    //   substract Aggregation server offset
    //   then add Beat server offset
    //   rounding down to complete hours after each step

    // we work with the millis of the given date
    long millis = d. getTime();

    // Substract the Aggregation server offset in millis and determine the
    // number of complete hours.
    long aggrHours = (millis - aggrOffset) / Util.hourToMillis( 1 );

    // Add the Beat server offset (in millis) to those hours and again
    // determine the number of complete hours.
    long beatHours = ( new Date( Util.hourToMillis( aggrHours ) ).getTime() + beatOffset ) / Util.hourToMillis( 1 );
    
    // Now convert 'beatHours' to a a Date 
    Date result = new Date( Util.hourToMillis( beatHours ) );

    return result;
}

}
