/*
 * Loads a database with test data through an ExtRdbms connection, one plain SQL insert per row,
 * echoing most statements to standard output. fill sets the prefixes first and then inserts
 * groups, then entities, then their memberships, then events, and finally one stream and one chunk
 * over all events. Static counters hold the highest id written to each table, so each later step
 * sizes its loops from what the earlier steps inserted.
 */
package nl.cyrofen.cea.gem;

import java.util.Calendar;
import java.util.GregorianCalendar;

import nl.cyrofen.rdbms.RdbmsException;

public class Fill extends Prefix
{
    public static final boolean bShow = true;

/**
 * Inserts one row per text with ids iIndex+1 upward and returns the last id used. Example:
 * ("sourcegroup", 0, null, GRP_SOURCE, " 0 ") runs "insert into <prefix>sourcegroup values ( 1,
 * 'Users', 0  )" through id 4 and returns 4. A null strEntity1 or strEntity2 leaves that column
 * out.
 */
public final int insertIndexed( ExtRdbms    conn,
                                String      strLabel,
                                int         iIndex,
                                String      strEntity1, String[] strText, String strEntity2)
                                                throws RdbmsException
{
    int iEntries = iIndex;

    for( int i = 0; i < strText.length; i++)
    {
        // The text goes between single quotes, so a text that contains ',' becomes several string
        // values: "A','B" yields 'A','B'.
        String  strStatement = "insert into " + d_strPreTableFull + strLabel +
            " values ( " + (++iEntries) +
            (strEntity1==null?"":"," + strEntity1) + ", '" +strText[i] +"'" +
            (strEntity2==null?"":"," + strEntity2) +
            " )";
        System.out.println(""+ strStatement);
        conn.execute(strStatement);
    }
    System.out.println(""+ strLabel+ " : " + iEntries + " entries");
    return iEntries;
}

final static String[] GRP_SOURCE = {    "Users",
                                        "Administrators",
                                        "Guests",
                                        "Other Sources"};

final static String[] GRP_OBJECT = {    "Finad",
                                        "Develop",
                                        "Admin",
                                        "Garbage",
                                        "Other Objects"};

final static String[] GRP_ORIGIN = {    "Inter",
                                        "Extern",
                                        "Trusted",
                                        "Compromised",
                                        "Other Origins"};

final static String[] GRP_PLATFORM = {  "Workstation",
                                        "Server",
                                        "FileServer",
                                        "WebServer",
                                        "Other Platforms"};

/**
 * The same array object as GRP_PLATFORM, so targetgroup gets the same five names.
 */
final static String[] GRP_TARGET = GRP_PLATFORM;

final static String[] GRP_EVENTTYPE = { "Audit",
                                        "Read",
                                        "Write",
                                        "Remove",
                                        "Other Eventtypes"};


final static String[] GRP_PERIOD = {    "Weekend",
                                        "Weekday",
                                        "Holiday",
                                        "Other Periods"};


final static String[] TPY_OBJECT = {    "File",
                                        "Directory",
                                        "Port",
                                        "Resource",
                                        "Unknown"};

final static String[] TPY_PLATFORM = {  "W2000",
                                        "NT",
                                        "Solaris",
                                        "AIX", 
                                        "Tandem",
                                        "IIS"};

/**
 * Each entry spans three quoted columns, made by the quote splitting in insertIndexed.
 */
final static String[] ENT_EVENTTYPE = { "User','Delete','Succes",
                                        "ShutDown','Compu','Failure"};

final static String[] ENT_PLATFORM1 = { "ws44.example",
                                        "srv1.example"};

final static String[] ENT_PLATFORM2 = { "ws65.example"};

final static String[] ENT_SOURCE    = { "piet','Piet Jansen",
                                        "admin','administrator"};

final static String[] ENT_OBJECT    = { "w","x","y","z","!"};

/**
 * Static, so the counts are shared by every Fill instance and carry over if fill runs twice in one
 * JVM, in which case the ids go on from the earlier run.
 */
static int  iGrpSrc = 0;
static int  iGrpObj = 0;
static int  iGrpOrg = 0;
static int  iGrpPlf = 0;
static int  iGrpTgt = 0;
static int  iGrpEvt = 0;
static int  iGrpPer = 0;

/**
 * Writes the seven group tables and stores each last id; insertMemberships later uses these as the
 * group counts.
 */
public final void insertGroups( ExtRdbms    conn) throws RdbmsException
{
    // Appended as the last value of every group row.
    String  NULL = " 0 ";
    iGrpSrc = insertIndexed(    conn, "sourcegroup",     iGrpSrc, null, GRP_SOURCE, NULL);
    iGrpObj = insertIndexed(    conn, "objectgroup",     iGrpObj, null, GRP_OBJECT, NULL);
    iGrpOrg = insertIndexed(    conn, "origingroup",     iGrpOrg, null, GRP_ORIGIN, NULL);
    iGrpPlf = insertIndexed(    conn, "platformgroup",   iGrpPlf, null, GRP_PLATFORM, NULL);
    iGrpTgt = insertIndexed(    conn, "targetgroup",     iGrpTgt, null, GRP_TARGET, NULL);
    iGrpEvt = insertIndexed(    conn, "eventtypegroup",  iGrpEvt, null, GRP_EVENTTYPE, NULL);
    iGrpPer = insertIndexed(    conn, "periodgroup",     iGrpPer, null, GRP_PERIOD, NULL);
}

static int  iEntSrc = 0;
static int  iEntObj = 0;
static int  iEntPlf = 0;
static int  iEntEvt = 0;
static int  iEntPer = 0;


/**
 * Writes the entity tables; the counters it sets decide the membership and event loops that
 * follow.
 */
public final void insertEntities( ExtRdbms    conn) throws RdbmsException
{
    // These two start at id 0 and their counts are not kept.
    insertIndexed(  conn, "objecttype",     0, null, TPY_OBJECT, null);
    insertIndexed(  conn, "platformtype",   0, null, TPY_PLATFORM, null);

    iEntEvt = insertIndexed(    conn, "eventtype",      iEntEvt, null, ENT_EVENTTYPE, null);
    // Both platform sets share one id run: the first set gets ids 1 and 2 with last value 1, and
    // the second gets id 3 with last value 2, leaving iEntPlf at 3.
    iEntPlf = insertIndexed(    conn, "platform",       iEntPlf, null, ENT_PLATFORM1, " 1 ");
    iEntPlf = insertIndexed(    conn, "platform",       iEntPlf, null, ENT_PLATFORM2, " 2 ");
    iEntSrc = insertIndexed(    conn, "source",         iEntSrc, null, ENT_SOURCE, null);
    // The five object names are written twice, ids 1 to 5 with leading value 1 and 6 to 10 with
    // leading value 2, so iEntObj ends at 10.
    iEntObj = insertIndexed(    conn, "object",         iEntObj, "1",  ENT_OBJECT, "'\\'");
    iEntObj = insertIndexed(    conn, "object",         iEntObj, "2", ENT_OBJECT, "'bar'");
    iEntPer = insertPeriods(    conn, "period",         iEntPer);
}





/**
 * Each row holds year, one-based month, day, hour and minute.
 */
final static int[][] ENT_PERIOD =
{
    { 1975, 6,  1,  14, 15 },
    { 2001, 9,  19, 11, 45 }
};

/**
 * Inserts one row per ENT_PERIOD entry holding the id and the connection's date literal, and
 * returns the last id.
 */
public final int insertPeriods( ExtRdbms    conn,
                                String      strLabel,
                                int         iIndex)
                                                throws RdbmsException
{
    int iEntries = iIndex;
    Calendar   dt = new GregorianCalendar();

    for( int i = 0; i < ENT_PERIOD.length; i++)
    {
        // Calendar months count from zero, so one is taken off. Seconds and milliseconds are not
        // set and keep the values the calendar was created with.
        dt.set( ENT_PERIOD[i][0], ENT_PERIOD[i][1] - 1, ENT_PERIOD[i][2], ENT_PERIOD[i][3], ENT_PERIOD[i][4]);
        String  strStatement = "insert into " + d_strPreTableFull + strLabel +
            " values ( " + (++iEntries) +
            ", " + conn.toDate( dt) +
            " )";
        System.out.println(""+ strStatement);
        conn.execute(strStatement);
    }
    System.out.println(""+ strLabel+ " : " + iEntries + " entries");
    return iEntries;
}

/**
 * Writes the full cross product: every entity id 1..iEntMax paired with every group id 1..iGrpMax.
 * For example, 2 sources and 4 source groups give 8 rows.
 */
public final void insertMemberships(  ExtRdbms    conn,
                                        String      strLabel,
                                        int         iEntMax,
                                        int         iGrpMax)
                                                throws RdbmsException
{
    int l = 0;
    for( int e = 1; e <= iEntMax; e++)
    {
        for( int g = 1; g <= iGrpMax; g++)
        {
            conn.execute(
                    "insert into " + d_strPreTableFull + strLabel + 
                    " values ( " +
                    "" + e +
                    ","+g+" )");
            l++;
        }
    }

    System.out.println(""+ strLabel+ " : " + l + " memberships");
}

/**
 * Needs insertGroups and insertEntities to have run, since it reads their counters; origin and
 * target members both use the platform entity count.
 */
public final void insertMemberships(  ExtRdbms    conn) throws RdbmsException
{
    insertMemberships(    conn, "sourcemember", iEntSrc, iGrpSrc);
    insertMemberships(    conn, "objectmember", iEntObj, iGrpObj);
    insertMemberships(    conn, "originmember", iEntPlf, iGrpOrg);
    insertMemberships(    conn, "platformmember", iEntPlf, iGrpPlf);
    insertMemberships(    conn, "targetmember", iEntPlf, iGrpTgt);
    insertMemberships(    conn, "eventtypemember", iEntEvt, iGrpEvt);
    insertMemberships(    conn, "periodmember", iEntPer, iGrpPer);
}

/**
 * Inserts one event for every combination of source, object, three platform slots, event type and
 * period, so the count is iEntSrc*iEntObj*iEntPlf^3*iEntEvt*iEntPer. After one run of the earlier
 * steps that is 2*10*27*2*2 = 2160. Ids restart at 1 on each call, and the method returns the last
 * id.
 */
public final int insertEvents(  ExtRdbms    conn) throws RdbmsException
{
    System.out.println( "(" + iEntPer + "," + iEntObj + "," + iEntEvt + ","
        + iEntSrc + "," + iEntPlf + "," + iEntPlf + "," + iEntPlf + ")");
    Calendar   dt = new GregorianCalendar();
    int iEntries = 0;

    for( int s = 1; s <= iEntSrc; s++)
    {
    for( int o = 1; o <= iEntObj; o++)
    {
    for( int pl1 = 1; pl1 <= iEntPlf; pl1++)
    {
    for( int pl2 = 1; pl2 <= iEntPlf; pl2++)
    {
    for( int pl3 = 1; pl3 <= iEntPlf; pl3++)
    {
    for( int v = 1; v <= iEntEvt; v++)
    {
    // The values are written in the order id, date, period, object, event type, source, pl2, pl3,
    // pl1, which differs from the loop order.
    for( int p = 1; p <= iEntPer; p++)
    {
        iEntries++;
        String strStatement =
            "insert into " + d_strPreTableFull + "event" +
            " values ( " + iEntries + ", "+ conn.toDate( dt) + "," +
            p+","+o+","+v+","+s+","+pl2+","+pl3+","+pl1+" )";
            if( (iEntries%1000) == 0)
                System.out.println(""+ strStatement);
        conn.execute( strStatement);
        // Each event is one second later than the one before, counted from the time the calendar
        // was created.
        dt.add( Calendar.SECOND, 1);
    }
    }
    }
    }
    }
    }
    }
    System.out.println( "#events=" + iEntries);
    return iEntries;
}

/**
 * Writes stream 1 with iEvent1 as its second value, then one streammember row for each event from
 * iEvent1 to iEvent2 inclusive. The printed total is iEvent2, which equals the row count when
 * iEvent1 is 1, as fill passes it.
 */
public final void insertStream( ExtRdbms    conn, int iEvent1, int iEvent2) throws RdbmsException
{
    int iStream = 1;
    conn.execute(
        "insert into " + d_strPreTableFull + "stream" +
        " values ( " + iStream + ", "+ iEvent1 + " )");
    for( int i = iEvent1; i <= iEvent2; i++)
    {
        String strStatement =
            "insert into " + d_strPreTableFull + "streammember" +
            " values (" + iStream + "," + i + ")";
            if( (i%1000) == 0)
                System.out.println(""+ strStatement);
        conn.execute( strStatement);
    }
    System.out.println( "#streammembers=" + iEvent2);
}

/**
 * Writes chunk 1 with the text 'none', then one chunkmember row (event, chunk, '?') per event in
 * the inclusive range; here the event id comes first, unlike streammember.
 */
public final void insertChunks( ExtRdbms    conn, int iEvent1, int iEvent2) throws RdbmsException
{
    int iChunk= 1;
    conn.execute(
        "insert into " + d_strPreTableFull + "chunk" +
        " values ( " + iChunk + ", 'none' )");

    for( int z = iEvent1; z <= iEvent2; z++)
    {
        String strStatement =
            "insert into " + d_strPreTableFull + "chunkmember" +
            " values (" + z + "," + iChunk + ",'?')";
            if( (z%1000) == 0)
                System.out.println(""+ strStatement);
        conn.execute( strStatement);
    }
    System.out.println( "#chunkmembers=" + iEvent2);
}


/**
 * Runs the whole load in dependency order. setPrefixes comes first because every statement puts
 * d_strPreTableFull before the table name. The return value of insertEvents, the last event id,
 * bounds the stream and chunk members.
 */
public static final void fill( ExtRdbms    conn) throws RdbmsException, GemException
{
    Fill    f = new Fill();
    f.setPrefixes( conn);

    f.insertGroups( conn);

    f.insertEntities( conn);

    f.insertMemberships( conn);

    int iEvent2 = f.insertEvents( conn);
    f.insertStream( conn, 1, iEvent2);
    f.insertChunks( conn, 1, iEvent2);
}
}
