/*
 * Reads and writes the connection settings kept in the ini file at the relative path
 * ../ini/beat.ini. The [beat] section holds the consolidation connection, [servers] holds user and
 * encrypted password pairs per server, and [server.oracle] holds host, port and instance per
 * server; [aggrdata] and [timezone] hold tuning values. Passwords pass through an Encrypter whose
 * key lives in a keystore that setKey creates once, and every later encrypt or decrypt reads it
 * back with the same phrase and alias. Each single value is stored by beatIniFileWriter, which
 * re-reads and rewrites the whole file. Before server data is stored, a test connection is opened,
 * and the previous [server.oracle] value is written back if that test fails.
 */
package nl.cyrofen.beat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import nl.cyrofen.beatutil.Util;
import nl.cyrofen.cea.encryption.CryptException;
import nl.cyrofen.cea.encryption.Encrypter;
import nl.cyrofen.gem2beat.BeatException;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.inifile.IniException;
import nl.cyrofen.util.inifile.IniFile;

/**
 * BeatIniFile
 * <P>
 * This class deals with the stored connection data.
 */
public class BeatIniFile {

    /**
     * Section names inside beat.ini. [servers] and [server.oracle] share keys of the form
     * server_instance, which are built the same way in every method below.
     */
    protected static final String STR_BEAT_SECTION = "beat";
    
    protected static final String STR_SERVERS_SECTION = "servers";
    
    protected static final String STR_SERVERTYPE_SECTION = "server.oracle";
    
    protected static final String STR_AGGRDATA_SECTION = "aggrdata";
    
    protected static final String STR_TIMEZONE_SECTION = "timezone";

    /**
     * Keys of the [beat] section; writeBeatData writes the last four and readBeatData reads them
     * back.
     */
    protected static final String STR_BEAT_KEY = "key";

    protected static final String STR_BEAT_SERVER = "server";

    protected static final String STR_BEAT_USER = "user";

    protected static final String STR_BEAT_PASSWORD = "pwd";

    protected static final String STR_BEAT_DATABASE = "dbase";

    protected static final String STR_DAYS_DELETE = "daysdelete";

    protected static final String STR_COPY_THRESHOLD = "copy_threshold";

    protected static final String STR_SUMM_THRESHOLD = "summary_threshold";

    /**
     * Defaults that getIntProperty returns when the matching [aggrdata] value does not parse as an
     * integer.
     */
    final static int DAYS_DELETE_DEF = 7;

    final static int COPY_THRESHOLD_DEF = 1000000;

    final static int SUMM_THRESHOLD_DEF = -1;

    protected static final String STR_TZ_OFFSET = "offset";

    protected static final String STR_TZ_NAME = "name";

    /**
     * Size of, and slots in, the array returned by readBeatData.
     */
    public static final int INT_NROF_BEATSECTION_PARAMS = 4;

    public static final int INT_BEAT_SERVER = 0;

    public static final int INT_BEAT_USER = 1;

    public static final int INT_BEAT_PASSWORD = 2;

    public static final int INT_BEAT_DATABASE = 3;

    /**
     * Size of, and slots in, the array returned by readAggrData; the slots are filled in a
     * different order from the one they are read in.
     */
    public static final int INT_NROF_AGGRSECTION_PARAMS = 3;

    public static final int INT_BEAT_DAYSDELETE = 0;

    public static final int INT_COPY_THRESHOLD = 1;

    public static final int INT_SUMM_THRESHOLD = 2;

    public static final int INT_NROF_TZSECTION_PARAMS = 2;

    public static final int INT_TZ_OFFSET = 0;

    public static final int INT_TZ_NAME = 1;

    /**
     * A [server.oracle] value must split on commas into exactly this many tokens: host, port,
     * instance.
     */
    public static final int INT_ORA_NR_ARGS = 3;

    /**
     * Options for getOracleConnectionInfo start at 1, so 0 or any other value falls to its default
     * branch and throws.
     */
    public static final int INT_ORA_SERVER = 1;

    public static final int INT_ORA_PORT = 2;

    public static final int INT_ORA_INSTANCE = 3;

    /**
     * The keystore path, alias and phrase are passed together to Encrypter.storeKey and readKey,
     * so all three must match between setKey and the readers; a JVM system property can override
     * the phrase.
     */
    private static final String KEYSTORE = "../bin/beat.dat";

    private static final String ALIAS = "nl.cyrofen.beat.read";

    private static final String PHRASE = System.getProperty("nl.cyrofen.beat.phrase", "nl.cyrofen.beat.inifile.hider");

    /**
     * Sends the message to the engine log and also prints it to standard output with a timestamp
     * and the class tag.
     */
    public static void log(String pMessage) {
        Engine.s_log.message(pMessage);
        Date date = new Date();

        System.out.println(date.toString() + "::" + "BeatIniFile" + "::"
            + pMessage);
    }

    /**
     * Logs only when Util.debugging() reports true.
     */
    public static void debuglog(String pMessage) {
        if (Util.debugging())
            log(pMessage);
    }

    /** This method stores a string into the beat inifile */

    public static synchronized void beatIniFileWriter(String pSection,
        String pVariable, String pValue) throws BeatException {
        // The whole file is parsed into memory and the input stream closed before the output
        // stream is opened. Opening a FileOutputStream truncates the file, so reversing this order
        // would parse an empty file and lose every other entry.
        String sMsg = "";
        final String PREFIX = "Failure accessing inifile ../ini/beat.ini";

        try {
            FileInputStream in = new FileInputStream(new File("../ini/beat.ini"));
            IniFile inifile;
            try {
                inifile = new IniFile(in);
            } finally {
                in.close();
            }

            PrintWriter writer = new PrintWriter(new FileOutputStream(new File(
                "../ini/beat.ini")));

            // Only one value changes, but write() puts every section back, so each call is a full
            // rewrite of the file.
            inifile.setValue(pSection, pVariable, pValue);

            inifile.write(writer);

            writer.close();

        } catch (IOException exc) {
            // Both failure kinds are logged and rethrown as a BeatException that carries the same
            // text.
            sMsg = PREFIX + "\n" + exc;
            log(sMsg);
            throw new BeatException(sMsg);
        } catch (IniException exc) {
            sMsg = PREFIX + "\n" + exc;
            log(sMsg);
            throw new BeatException(sMsg);
        }
    }

    /**
     * Parses the named file again on every call instead of caching it, so it sees values just
     * stored by beatIniFileWriter.
     */
    static synchronized String getIniFileProperty(String pINIFILE,
        String pSection, String pVariable) throws BeatException {
        IniFile iniFile = null;
        final String PREFIX = "Failure accessing inifile " + pINIFILE;

        String result = null;

        try {
            FileInputStream in = new FileInputStream(new File(pINIFILE));
            try {
                iniFile = new IniFile(in);
            } finally {
                in.close();
            }

            result = iniFile.getValue(pSection, pVariable);

        } catch (IOException exc) {
            String sMsg = PREFIX + "\n" + exc;
            log(sMsg);

            throw new BeatException(sMsg);
        } catch (IniException exc) {
            log(PREFIX + pINIFILE + "\n" + exc);
            throw new BeatException(PREFIX + "\n" + exc);
        }
        return result;
    }

    static boolean isServerUsed(String pINIFILE, String pConnectString)
        throws BeatException {
        // A server key counts as in use when it is the consolidation server in [beat].server, or
        // when it has a non-empty user list in [servers].
        return (pConnectString.equals(getIniFileProperty(pINIFILE,
            STR_BEAT_SECTION, STR_BEAT_SERVER))
            || (getIniFileProperty(pINIFILE, STR_SERVERS_SECTION,
                pConnectString) != null && !getIniFileProperty(pINIFILE,
                STR_SERVERS_SECTION, pConnectString).equals("")));
    }

    /**
     * Example: server "db1", port 1521, instance "ORCL" give the key "db1_ORCL" and the value
     * "db1,1521,ORCL". An existing entry that is in use may only be rewritten with the same port.
     * The entry is stored before the credentials are tested, and the earlier value is put back if
     * the test fails.
     */
    private static synchronized void writeConnectInfoAndValidate(String pServer,
        int pPort, String pInstance, String pUser, String pPassword,
        String pDatabase) throws BeatException {
        Engine.s_log.message("Testing inifile ../ini/beat.ini");
        if (!(new File("../ini/beat.ini")).exists()) {
            throw new BeatException("inifile ../ini/beat.ini does not exist");
        }
        IniProperties.setFilename("../ini/beat.ini");
        // The value -1 means that no earlier entry existed. It also makes the port comparison
        // below true for any real port, so a new key is always written.
        int oldport = -1;
        String connectstring = pServer + "_" + pInstance;
        String newConnectstring = pServer + "," + pPort + "," + pInstance;

        String currentConnectstring = getIniFileProperty("../ini/beat.ini",
            STR_SERVERTYPE_SECTION, connectstring);

        // if current connectstring not null or empty
        if (!(currentConnectstring == null || currentConnectstring.length() == 0)) {
            // extract port part
            StringTokenizer tokens = new StringTokenizer(currentConnectstring,
                ",");

            // check correct number of tokens
            if (tokens.countTokens() != INT_ORA_NR_ARGS) {
                // The check runs before the port is parsed, so a malformed stored value stops the
                // method before anything is written.
                throw new BeatException("Current connectstring "
                    + currentConnectstring
                    + " does not have correct number of tokens. "
                    + "No changes made.");
            }
            // skip host
            tokens.nextToken();

            // get port part
            oldport = Integer.parseInt(tokens.nextToken());

            // check if inuse

            if (isServerUsed("../ini/beat.ini", connectstring)) {
                // Users already stored under this key connect through the stored port, so changing
                // the port while the key is in use is refused.
                if (pPort != oldport) {
                    throw new BeatException("Connection in use. "
                        + "Connectstring " + newConnectstring
                        + " conflicts with current connectstring "
                        + currentConnectstring + ". No changes made.");
                }
            } else {
                // inconsistent db, but do no changes of anything ...
                Engine.s_log.warning("Connection " + connectstring
                    + " already exists but not in use.");
            }
        }

        // if port has changed:
        // write new connectstring in repository
        if (pPort != oldport) {
            // The file is rewritten only when the port differs; an identical entry is left
            // untouched.
            beatIniFileWriter(STR_SERVERTYPE_SECTION, connectstring,
                newConnectstring);
        }

        // --- check authentication and database
        try {
            // The database is null when this is called from writeServerData, which tests only the
            // user and password.
            validateConnection(connectstring, pUser, pPassword, pDatabase);
        } catch (BeatException e) {
            // if something has gone amiss, restore the old data
            String oldConnectstring = null;
            // Example: the stored value was "db1,1521,ORCL" and the new port 1522 fails
            // validation, so "db1,1521,ORCL" is written back. With no earlier entry, an empty
            // value is written, which is also how deleteServerTypeSection removes an entry.
            if (oldport == -1) {
                oldConnectstring = "";
            } else {
                oldConnectstring = pServer + "," + oldport + "," + pInstance;
            }
            beatIniFileWriter(STR_SERVERTYPE_SECTION, connectstring,
                oldConnectstring);
            // The original validation error is rethrown after the restore, so callers stop before
            // writing any credentials.
            throw e;
        }

    }

    /**
     * Removes an entry by storing an empty value; the readers in this class treat null and empty
     * the same way.
     */
    private static synchronized void deleteServerTypeSection(String connectstring)
        throws BeatException {
        beatIniFileWriter(STR_SERVERTYPE_SECTION, connectstring, "");
    }

    /** setKey method. ****************************************************** */
    public static void setKey() throws BeatException {
        // The [beat].key value acts as a state flag: "unset" generates the keystore and then flips
        // the flag to "set". A missing value is an error, and any other value counts as already
        // generated. Every other method that encrypts or decrypts reads the key this step stores,
        // so it has to have run once first.
        final String PREFIX = "Failure storing secret key.";

        try {
            log("Generating secret key for consolidation");
            if (!(new File("../ini/beat.ini")).exists()) {
                throw new BeatException("inifile ../ini/beat.ini does not exist");
            }

            // --- read key property
            IniProperties.setFilename("../ini/beat.ini");
            log("Reading " + STR_BEAT_SECTION + "." + STR_BEAT_KEY + " property.");
            IniProperties beatSection = new IniProperties(STR_BEAT_SECTION, "");
            String key = beatSection.getProperty(STR_BEAT_KEY);
            Encrypter enc;

            if (key == null) {
                throw new BeatException("Error Reading " + STR_BEAT_SECTION
                    + "." + STR_BEAT_KEY + " property.");
            } else if (key.equals("unset")) {
                log("Key not generated yet. Generating now.");

                enc = new Encrypter(true);
                if (enc == null) {
                    throw new BeatException("Error initializing encryption.");
                }

                // The key is stored before the flag is written, so a failure here leaves the flag
                // at "unset" and a later call tries again.
                enc.storeKey(PHRASE, ALIAS, KEYSTORE);

                log("Key successfully generated. Updating ../ini/beat.ini");
                beatIniFileWriter(STR_BEAT_SECTION, STR_BEAT_KEY, "set");
                log("Key set.");
            } else {
                log("Key already generated.");
            }

        } catch (CryptException exc) {
            String sMsg = PREFIX + "\n" + exc;
            log(sMsg);
            throw new BeatException(sMsg);
        }
    }

    /**
     * validate the connection data by opening and closing a connection for
     * the given server type.
     * 
     * @param pServerType
     *            The key used to obtain the Rdbms
     * @param pUser
     *            The user name
     * @param pPassword
     *            The password
     * @param pDatabase
     *            The database instance or null
     * @throws BeatException
     *             Something went wrong
     */
    private static void validateConnection(String pServerType,
        String pUser, String pPassword, String pDatabase)
        throws BeatException {

        // Opens a connection with the given credentials and closes it right away; only the absence
        // of an RdbmsException matters.
        log("Testing connection for " + pServerType);

        // --- connect with data specified and close immediately to test.
        try {

            Rdbms r = RdbmsFactory.getRdbms(pServerType);

            r.openConnection(pUser, pPassword);
            // A null database skips changeDatabase, so only the login is tested.
            if (pDatabase != null) {
                r.changeDatabase(pDatabase);
            }

            r.closeConnection();

            log("Connection data for :" + pServerType + " OK");
        } catch (RdbmsException e) {
            // The log entry and the exception name the server, database and user, but not the
            // password.
            log("Invalid connection : " + pServerType + "." + pDatabase + ":"
                + pUser);
            throw new BeatException("Invalid connection : " + pServerType + "."
                + pDatabase + ":" + pUser);
        }
    }

    /**
     * validate the connection data for the given server type without
     * changing the database.
     * 
     */
    private static void validateConnection(String pServerType,
        String pUser, String pPassword) throws BeatException {

        // Passes a null database, so the test never calls changeDatabase.
        validateConnection(pServerType, pUser, pPassword, null);
    }

    /** writeBeatData method. ******************************************************* */
    public static synchronized void writeBeatData(String pServer,
        int pPort, String pInstance, String pUser, String pPassword,
        String pDatabase) throws BeatException {

        // The [server.oracle] entry is validated and stored first; the four [beat] keys are
        // written only after that succeeds.
        String connectstring = pServer + "_" + pInstance;
        // --- check authentication for server data
        // and write the servertype section
        // will throw an appropriate exception if necessary
        // no stranded servertype sections and all consistent
        try {
            writeConnectInfoAndValidate(pServer, pPort, pInstance, pUser,
                pPassword, pDatabase);
        } catch (Exception e) {
            throw e;
        }

        // --- write consolidator section

        try {

            log("Encrypting data");
            Encrypter enc = new Encrypter(false);
            enc.readKey(PHRASE, ALIAS, KEYSTORE);
            // The password bytes use the platform default charset and are stored as hex text;
            // readBeatData reverses this with decryptHex.
            byte[] passwordBytes = pPassword.getBytes();
            String encryptedPassword = enc.encryptHex(passwordBytes);

            log("Storing connection " + connectstring + "." + pDatabase + ":"
                + pUser);
            // Each of these four calls is a separate full rewrite of the file.
            beatIniFileWriter(STR_BEAT_SECTION, STR_BEAT_SERVER, connectstring);
            beatIniFileWriter(STR_BEAT_SECTION, STR_BEAT_USER, pUser);
            beatIniFileWriter(STR_BEAT_SECTION, STR_BEAT_PASSWORD, encryptedPassword);
            beatIniFileWriter(STR_BEAT_SECTION, STR_BEAT_DATABASE, pDatabase);
        } catch (CryptException exc) {
            throw new BeatException(
                "Failure writing connection for consolidation server\n"
                    + exc);
        }

    }

    /** readBeatData method. ******************************************************* */
    public static String[] readBeatData() throws BeatException {
        // The result is indexed by the INT_BEAT_* constants, and only the password slot is
        // decrypted.
        String[] connection;
        connection = new String[INT_NROF_BEATSECTION_PARAMS];

        try {
            log("Reading [" + STR_BEAT_SECTION + "] section from "
                + "../ini/beat.ini");
            // IniProperties takes its file name from a static setting, so each reader sets it
            // before it builds a section object.
            IniProperties.setFilename("../ini/beat.ini");
            IniProperties beatSection = new IniProperties(STR_BEAT_SECTION, "");
            String encryptedPassword = beatSection.getProperty(STR_BEAT_PASSWORD);
            Encrypter enc = new Encrypter(false);
            enc.readKey(PHRASE, ALIAS, KEYSTORE);

            connection[INT_BEAT_SERVER] = beatSection
                .getProperty(STR_BEAT_SERVER);
            connection[INT_BEAT_USER] = beatSection.getProperty(STR_BEAT_USER);
            connection[INT_BEAT_PASSWORD] = new String(enc.decryptHex(encryptedPassword));
            connection[INT_BEAT_DATABASE] = beatSection
                .getProperty(STR_BEAT_DATABASE);

        } catch (CryptException exc) {
            log("Failure reading consolidation connection");
            throw new BeatException(exc.getMessage());
        }

        return connection;
    }

    /**
     * Example: copy_threshold = "abc" fails to parse and yields COPY_THRESHOLD_DEF, 1000000. The
     * logged name joins the file name and the key, not the section name.
     */
    protected static int getIntProperty(IniProperties pIniProp,
        String pProperty, int pDefault) {
        int result = 0;
        String name = IniProperties.getFilename() + "." + pProperty;
        try {
            String strVal = pIniProp.getProperty(pProperty);
            Util.debug("Read property '" + name + "' : " + strVal);
            result = new Integer(strVal).intValue();
            log("Read property '" + name + "' : " + result);
        } catch (NumberFormatException e) {
            log("Could not read property '" + name
                + "', defaulting to " + pDefault);
            result = pDefault;
        }

        return result;
    }

    /** readAggrData method. ******************************************************* */
    public static String[] readAggrData() throws BeatException {
        String[] aggrData;
        aggrData = new String[INT_NROF_AGGRSECTION_PARAMS];

        try {
            // needs to be here in case ini file changes !
            log("Reading [" + STR_AGGRDATA_SECTION + "] section from "
                + "../ini/beat.ini");
            IniProperties.setFilename("../ini/beat.ini");
            IniProperties aggrDataSection = new IniProperties(
                STR_AGGRDATA_SECTION, "");

            // Each integer is turned back into a decimal string, because the result array holds
            // strings.
            aggrData[INT_COPY_THRESHOLD] = getIntProperty(aggrDataSection,
                STR_COPY_THRESHOLD, COPY_THRESHOLD_DEF) + "";

            aggrData[INT_SUMM_THRESHOLD] = getIntProperty(aggrDataSection,
                STR_SUMM_THRESHOLD, SUMM_THRESHOLD_DEF) + "";

            aggrData[INT_BEAT_DAYSDELETE] = getIntProperty(aggrDataSection,
                STR_DAYS_DELETE, DAYS_DELETE_DEF) + "";
        } catch (Exception exc) {
            log("Failure reading consolidation connection");
            throw new BeatException(exc.getMessage());
        }

        return aggrData;
    }

    /** writeServerData method. ****************************************************** */
    public static synchronized void writeServerData(String pServer,
        int pPort, String pInstance, String pUser, String pPassword)
        throws BeatException {
        // A null database means the test connection in writeConnectInfoAndValidate skips
        // changeDatabase.
        final String pDatabase = null;
        String connectstring = pServer + "_" + pInstance;

        // --- check authentication for server data
        // and write the servertype section
        // will throw an appropriate exception if necessary
        // and keep errors & stranded servertype sections out

        try {
            writeConnectInfoAndValidate(pServer, pPort, pInstance, pUser,
                pPassword, pDatabase);
        } catch (BeatException e) {
            throw e;
        }

        // --- check multiple usernames going to a single server, write *

        try {
            // --- encrypt password
            log("Encrypting data");
            // A [servers] value is a flat comma list of user,password pairs. A user already listed
            // has the password replaced in place, and a new user is appended. Example:
            // "alice,AA,bob,BB" with user bob gives "alice,AA,bob,<new>", and with user carol
            // gives "alice,AA,bob,BB,carol,<new>".
            Encrypter enc = new Encrypter(false);
            enc.readKey(PHRASE, ALIAS, KEYSTORE);
            byte[] passwordBytes = pPassword.getBytes();
            String encryptedPassword = enc.encryptHex(passwordBytes);

            // --- parse server and write into sections.

            boolean foundUser = false;

            // fetch the current connect strings
            IniProperties ioIP = new IniProperties(STR_SERVERS_SECTION, "");
            java.lang.StringBuffer newServerData = new java.lang.StringBuffer();

            // No setFilename call comes before this read; it relies on
            // writeConnectInfoAndValidate, which set the file name at its start.
            String servers = ioIP.getProperty(connectstring);
            if (servers != null) {

                StringTokenizer t = new StringTokenizer(servers, ",");
                while (t.hasMoreTokens()) {
                    String theName = t.nextToken();
                    String thePassword = t.nextToken();
                    if (theName.equals(pUser)) {
                        foundUser = true;
                        thePassword = encryptedPassword;
                    }
                    // Commas are added only between entries, so the stored list never starts or
                    // ends with a comma.
                    if (newServerData.length() != 0) {
                        newServerData.append(",");
                    }
                    newServerData.append(theName + "," + thePassword);
                }
            }

            if (!foundUser) {
                if (newServerData.length() != 0) {
                    newServerData.append(",");
                }
                newServerData.append(pUser + "," + encryptedPassword);
            }

            log("Storing connection " + connectstring + ":" + pUser);
            beatIniFileWriter(STR_SERVERS_SECTION, connectstring, newServerData
                .toString());

        } catch (CryptException exc) {
            Engine.s_log.printStackTrace(exc);
            throw new BeatException(
                "Failure writing connection for Server " + connectstring + "\n"
                    + exc);
        }

    }

    /**
     * read data from a given [servers] section. will be of the form : <br>
     * Server = &lt;user1&gt;,&lt;password1&gt;,&lt;user2&gt;,&lt;password2&gt; <br>
     * 
     * @return a list with String[] (3) elementes
     * @param pServer
     *            server to search in Repository.
     * @throws BeatException
     *             on failure
     */
    public static synchronized List readServerData(String pServer)
        throws BeatException {
        // Each user,password pair becomes a String[3] of server key, user and decrypted password,
        // in stored order. An empty value gives an empty list.
        List result = new ArrayList();

        try {

            Encrypter enc = new Encrypter(false);
            enc.readKey(PHRASE, ALIAS, KEYSTORE);

            IniProperties.setFilename("../ini/beat.ini");
            IniProperties oIP = new IniProperties(STR_SERVERS_SECTION, "");

            String buff = oIP.getProperty(pServer);

            StringTokenizer t = new StringTokenizer(buff, ",");
            while (t.hasMoreTokens()) {
                String user = t.nextToken();

                // An odd token count means a user without a password, and that is reported with an
                // unchecked RuntimeException rather than a BeatException.
                if (!t.hasMoreTokens()) {
                    throw new java.lang.RuntimeException(
                        "Invalid serverinfo: " + buff);
                }
                String password = t.nextToken();
                String[] connection = new String[3];

                connection[0] = pServer;
                connection[1] = user;
                connection[2] = new String(enc.decryptHex(password));
                result.add(connection);
            }

        } catch (CryptException e) {
            log("Encryptionfailure reading Server connection for " + pServer);
            throw new BeatException(
                "Encryptionfailure reading Server connection for " + pServer
                    + "\n" + e);
        }

        return result;
    }

    /**
     * deleteServerData method
     * <P>
     * Removes a user from a particular server entry. The connectstring in the
     * server.oracle section is only removed when the server is no longer used.
     */
    public static synchronized void deleteServerData(String pServer,
        int pPort, String pInstance, String pUser, String pPassword)
        throws BeatException {
        // The caller's credentials are tested first, so a user can be removed only with a working
        // password. The list is rebuilt without every pair for that user and stored even if
        // nothing was removed.
        String connectstring = pServer + "_" + pInstance;
        try {

            // --- check for file existence

            log("Testing inifile ../ini/beat.ini");
            if (!(new File("../ini/beat.ini")).exists()) {
                throw new BeatException("inifile ../ini/beat.ini does not exist");
            }

            IniProperties.setFilename("../ini/beat.ini");
            // will throw an appropriate exception if necessary
            validateConnection(connectstring, pUser, pPassword);

            // --- write paramter-section entry
            Encrypter enc = new Encrypter(false);
            enc.readKey(PHRASE, ALIAS, KEYSTORE);

            IniProperties oIP = new IniProperties(STR_SERVERS_SECTION, "");
            String servers = oIP.getProperty(connectstring);
            StringTokenizer t = new StringTokenizer(servers, ",");
            StringBuffer newServerData = new StringBuffer();
            String user, password;
            while (t.hasMoreTokens()) {
                user = t.nextToken();
                if (!t.hasMoreTokens()) {
                    throw new java.lang.RuntimeException(
                        "Invalid serverinfo: " + servers + ": user " + user
                            + " has no password");
                }
                password = t.nextToken();

                // Pairs for other users are copied unchanged with their encrypted passwords; no
                // decryption is needed here.
                if (!user.equals(pUser)) {
                    if (newServerData.length() > 0) {
                        newServerData.append(",");
                    }
                    newServerData.append(user + "," + password);
                } else {
                    log("deleting connection " + connectstring + ":" + pUser);
                }
            }

            IniProperties.setFilename("../ini/beat.ini");
            beatIniFileWriter(STR_SERVERS_SECTION, connectstring,
                newServerData.toString());

            // delete servertype-entry if not necessary
            if (newServerData.length() == 0 && !isServerUsed("../ini/beat.ini",connectstring)) {
                deleteServerTypeSection(connectstring);
            }

        } catch (CryptException exc) {
            throw new BeatException(
                "Failure deleting a connection for Server " + connectstring
                    + "\n" + exc);
        }
    }

    /**
     * Get specified part from a connectstring.
     * 
     * @param pOption
     *            The option that shall retrieve the part
     * @param pConnectString
     *            The key of the connectstring in the server.oracle section;
     *            its value is formatted as &lt;host&gt;,&lt;port&gt;,&lt;oracle_sid&gt;
     * @return The retrieved part.
     */
    public static synchronized String getOracleConnectionInfo(
        int pOption, String pConnectString) throws BeatException {
        // Example: a stored value of "db1,1521,ORCL" with option INT_ORA_PORT (2) returns "1521".
        // A missing or empty value throws instead of returning the initial empty string.
        String result = "";
        debuglog("Testing inifile ../ini/beat.ini");

        // --- check for file existence

        if (!(new File("../ini/beat.ini")).exists()) {
            throw new BeatException("inifile ../ini/beat.ini does not exist");
        }

        IniProperties.setFilename("../ini/beat.ini");
        String connectstring = getIniFileProperty("../ini/beat.ini",
            STR_SERVERTYPE_SECTION, pConnectString);

        // if current connectstring not null or empty
        if (!(connectstring == null || connectstring.length() == 0)) {
            // extract port part
            StringTokenizer tokens = new StringTokenizer(connectstring, ",");

            // The token count is checked before any token is taken, so a malformed value never
            // yields a partial result.
            int nrOfTokens = tokens.countTokens();
            debuglog("  Found " + nrOfTokens + " in connect string '"
                + connectstring);

            // check correct number of tokens
            if (nrOfTokens != INT_ORA_NR_ARGS) {
                throw new BeatException("Connectstring " + connectstring
                    + " does not have the correct number of tokens.");
            }
            // get host part

            String host = tokens.nextToken();
            String port = tokens.nextToken();
            String instance = tokens.nextToken();

            // return requested part
            switch (pOption) {
                case INT_ORA_SERVER:
                    result = host;
                break;
                case INT_ORA_PORT:
                    result = port;
                break;
                case INT_ORA_INSTANCE:
                    result = instance;
                break;
                default:
                    throw new BeatException(
                        "getOracleConnectionInfo():: invalid option '"
                            + pOption + "'");
            }

        } else {
            String sMsg = "No connect string found for '" + pConnectString
                + "' in file ../ini/beat.ini";
            log(sMsg);
            throw new BeatException("getOracleConnectionInfo():: " + sMsg);
        }
        return result;
    }

    /**
     * Retrieve timezone offset for consolidation server from the inifile
     * @return Offset in milliseconds
     * @throws BeatException
     */
    public static synchronized int getTimezoneOffset()
        throws BeatException {
        // Parses an offset written as hh, hhH or hhHmm, with an optional sign, into milliseconds.
        int result;
        
        log("Reading [" + STR_TIMEZONE_SECTION + "] section from "
                + "../ini/beat.ini");
            IniProperties.setFilename("../ini/beat.ini");
            IniProperties tzSection = new IniProperties(STR_TIMEZONE_SECTION, "");


       String timezone  = tzSection.getProperty(STR_TZ_OFFSET);
       String tzname  = tzSection.getProperty(STR_TZ_NAME);
        
       // Unlike the [aggrdata] values, a missing offset has no default and stops the caller.
       if (timezone == null || timezone.equals("")) {
           throw new BeatException("getTimezoneOffset()::"+"No timezone offset found in file ../ini/beat.ini");
       }
       //if offset starts with '+' (positive Offset) just remove the sign
       timezone = timezone.replaceFirst("[+]?","");
       try {
           //can be hh/hhH/hhHmm etc
           StringTokenizer tzst = new StringTokenizer(timezone,"hHmM");
           int hh = Integer.parseInt(tzst.nextToken());
           int mm = 0;
           if (tzst.hasMoreTokens()) {
                mm = Integer.parseInt(tzst.nextToken());
           }
           
           // The hour keeps its own sign through parseInt, while the minutes take the sign from
           // the text. Example: "-05H30" gives hh = -5 and mm = -30, so both parts point the same
           // way.
           result = Util.hourToMillis(hh) + Util.minuteToMillis(timezone.startsWith("-") ? -mm : mm);
                                       
       } catch(NumberFormatException e) {
           throw new BeatException(
               "getTimezoneOffset()::"+
               "Invalid value '"+timezone+"' for property " +STR_TIMEZONE_SECTION+"."+STR_TZ_OFFSET +
               " in file" +"../ini/beat.ini");

       }
       
       // The log shows the stored zone name beside the offset text with the sign already stripped,
       // and the computed milliseconds.
       log("Consolidation Timezone : " + " '" + tzname +"', "+timezone+" ("+result+" ms)") ;
        
        return result;
    }
    
}
