package nl.cyrofen.beatutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Finds 'tnsnames.ora' file on the Oracle servername where the JVM is running. <br />
 * HKEY_LOCAL_MACHINE\\SOFTWARE\\ORACLE\\KEY_OraClient8_home|home1<br />
 * HKEY_LOCAL_MACHINE\\SOFTWARE\\ORACLE\\ALL_HOMES<br />           <br />
 * HKEY_LOCAL_MACHINE\\SOFTWARE\\ORACLE\\ORACLE_HOME<br />       Ex.: "c:\\oracle\\ora81"<br />
 * HKEY_LOCAL_MACHINE\\SOFTWARE\\ORACLE\\ORACLE_HOME_KEY <br />      Ex.: "OraClient8_home1"<br />
 *
 *  The way the method is implemented, at every startup, a 'temp' external regedit process is
 *  created. The only way the regedit process can return any information to this class is by putting
 *  the information in a temp file. The temp file is created and then read / parsed by TNSFinder.
 *
 *      * Note: this class relies on the Windows system registry.
 */
public class TNSFinder
{
    protected static final String TMP_FILENAME = "orahome.out";
    protected static final String ORA_REG_ROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\ORACLE";
    /**
     * The first entry is a JVM system property and may be null. Null and blank entries are skipped
     * when the list is built.
     */
    protected static String[] defaultDirs = { System.getProperty("ORACLE_HOME")
                                             ,"c:\\oracle\\ora81"
                                             ,"d:\\oracle\\ora81"
                                             ,"c:\\consul\\engine"
                                             ,"d:\\consul\\engine"
                                             ,"..\\..\\engine"
                                            };
    protected static final String TNSNAMES_ORA_FILENAME = "tnsnames.ora";
    protected static final String SQLNET_ORA_FILENAME = "sqlnet.ora";
    protected static final boolean DEBUG = false;

    private List oracleHomeList = null;


    /**
     * Runs regedit once per construction, writing a dump into the working directory.
     */
    public TNSFinder() throws IOException
    {
        oracleHomeList = getListOfOraHomesDirs();
    }

    public TNSFinder(String pOracleHome) throws IOException
    {
        List thelist = new LinkedList();
        // A path that is not an existing directory leaves the list empty, so both file lookups
        // then return null.
        if (new File(pOracleHome).isDirectory())
        {
            // adding value to linked list
               debuglog("Adding '"+pOracleHome+"' to List of paths.");
               thelist.add( pOracleHome.toLowerCase() );
        }
        oracleHomeList = thelist;
    }

    /**
     * Find 'sqlnet.ora' by looking throughout all Oracle home dirs.
     * @return A fully-qualifed File listing of the 'sqlnet.ora' file. Null if not found.
     * @see #getTNSnamesFile()
     */
    public File getSQLnetFile() throws IOException
    {
        File thefile = null;
        // Homes are tried in list order, registry ones before the default dirs, and the first hit
        // wins.
        for (int i=0; i < oracleHomeList.size(); i++)
        {
            thefile = searchForSQLnetFile( new File((String)oracleHomeList.get(i)) );
            if (thefile != null)
            {
                debuglog("Found file: '"+thefile.toString()+"'");
                return thefile;
            }
        }
        return null;
    }

    /**
     * Find 'tnsnames.ora' by looking throughout all Oracle home dirs.
     * @return A fully-qualifed File listing of the 'tnsnames.ora' file. Null if not found.
     * @see #getSQLnetFile()
     */
    public File getTNSnamesFile() throws IOException
    {
        File thefile = null;
        for (int i=0; i < oracleHomeList.size(); i++)
        {
            thefile = searchForTNSnamesFile( new File((String)oracleHomeList.get(i)) );
            if (thefile != null)
            {
                debuglog("Found file: '"+thefile.toString()+"'");
                return thefile;
            }
        }
        return null;
    }



    public void log(String logtext)
    {
        Date date = new Date();
        System.out.println(date.toString()+"::TNSnamesFinder::"+logtext);
    }


    /**
     * Prints only when DEBUG is true. With the constant false it writes nothing.
     */
    public void debuglog(String logtext)
    {
      if (DEBUG)
      {
        Date date = new Date();
        System.out.println(date.toString()+"::TNSnamesFinder::DEBUG::"+logtext);
      }
    }



    /**
     * Find out path or unique Oracle instances on this server.
     * @return a List() of zero, one, or more paths to valid DIRECTORY names. No duplicates.
     * @see #parseRegistryFile(File, String)
     * @see #TMP_FILENAME
     */
    public List getListOfOraHomesDirs() throws IOException
    {
        // Relative to the current working directory. The export of the ORACLE registry subtree is
        // written here.
        String thefile = ".\\" + TMP_FILENAME;
        // construct regedit commandline
        String command = "cmd.exe /c regedit /e " + "\"" + thefile + "\" " + ORA_REG_ROOT;
        List newlist = new LinkedList();

        try
        {
            // create process
            Process p = Runtime.getRuntime().exec(command);
            // Waiting first is required: exitValue throws while the process is still running.
            p.waitFor();
            // catch regedit child process return code
            if (p.exitValue()==0)
            {
                // regedit process return code = 0 -> o.k.
                debuglog("Command '"+command+"' executed successfully.");
                // parse registry file
                File theRegFile = new File(thefile);
                // The dump is deleted only after a successful parse. An empty dump is left in
                // place.
                if (theRegFile.exists() && theRegFile.length() > 0)
                {
                    newlist = parseRegistryFile(theRegFile, "\"ORACLE_HOME\"");
                    if (theRegFile.delete())
                    {
                        debuglog("  File '"+thefile+"' deleted successfully.");
                    }
                    else
                    {
                        debuglog("  File '"+thefile+"' !");
                    }
                }
                else
                {
                    log("Registry dump file '"+theRegFile+"' does not exists or is empty.");
                    log("Probably no ORACLE available on server.");
                }
            }
            else
            {
                // Even when regedit fails, the default directories below are still checked.
                log("Command '"+command+"'  f a i l e d !");
            }

            // adding extra hardcoded lookup paths to list
            for (int i=0; i < defaultDirs.length; i++)
            {
                if (defaultDirs[i]!=null && defaultDirs[i].trim().length() > 0)
                {
                    debuglog("Checking path '"+defaultDirs[i]+"' for existence.");
                    // Paths are stored in lower case so contains() finds duplicates regardless of
                    // case.
                    if ( new File(defaultDirs[i]).isDirectory() && (!newlist.contains(defaultDirs[i].toLowerCase())) )
                    {
                        // dir exists and isnt already in list
                        debuglog("Adding '"+defaultDirs[i]+"' to List of paths.");
                        newlist.add( defaultDirs[i].toLowerCase() );
                    }
                }
            }
            debuglog("Content of list: ");
            for (int i=newlist.size(); i > 0; i--)
            {
                debuglog( (String)newlist.get(i-1) );
            }

            if (DEBUG)
                Thread.sleep(1234);

            return newlist;

        }
        catch (Exception e) // catches IOException and InterruptedException
        {
           // Every failure, checked or not, ends up as an IOException carrying only the original's
           // text.
           throw new IOException("::TNSFinder::getListOfOraHomesDirs()::"+e);
        }
    }


    /**
     * Parse registry file to search and add values for key with tokenname 'keyname'.
     * @return a list with unique ORA home dirs
     */
    public List parseRegistryFile(File file, String keyname) throws IOException
    {
        List newlist = new LinkedList();
        int linecnt = 0;

        try
        {
            // A missing or empty file is reported as an IOException, like any read failure.
            if (! (file.exists() && (file.length() > 0)) )
            {
                log("  Registry file '"+file.getName()+"' NOT found or empty !");
                throw new IOException("Registry file '"+file.getName()+"' NOT found or empty !");
            }

            // Read as UTF-16, the encoding regedit writes its export in.
            BufferedReader br = new BufferedReader(new InputStreamReader( new FileInputStream(file), "UTF-16" )); // using stream reader to be able to specify file *encoding*
            // Regedit seems to export format 'UTF-16' !
            String textline = null;
            String keyValue = null;
            while ((textline = br.readLine()) != null)
            {
                linecnt++;
                // Passing the key with its quotes keeps a line for "ORACLE_HOME_KEY" from matching
                // "ORACLE_HOME".
                int index = textline.indexOf(keyname);
                if (index > -1)
                {
                    int j = textline.indexOf("=", index + keyname.length());
                    // Takes everything after the first '=' behind the key, turns doubled
                    // backslashes into single ones and drops all quotes. Example:
                    // "ORACLE_HOME"="c:\\oracle\\ora81" gives c:\oracle\ora81.
                    if (j > -1)
                    {
                        // ok found value
                        keyValue = textline.substring(j+1).replaceAll("\\\\\\\\", "\\\\").replaceAll("\"", "");
                        log("Found value for registry key '"+keyname+"' = '"+keyValue+"'  on line ["+linecnt+"]");
                        // Only values naming an existing directory are kept, lower-cased and
                        // without duplicates.
                        if ( new File(keyValue).isDirectory() && (!newlist.contains(keyValue.toLowerCase())) )
                            newlist.add( keyValue.toLowerCase() ); // if value is a DIR that not is already in List()
                    }
                }
            }
            br.close();
            return newlist;
        }
        catch (Exception e)
        {
            throw new IOException("parseRegistryFile()::"+e);
        }
    }

    /**
     * See if there is a 'tnsnames.ora' file in the Oracle home directory 'ohome'
     * @return A fully-qualifed File listing of the 'tnsnames.ora' file. Null if not found.
     * @see #searchForSQLnetFile(File)
     * @param ohome
     */
    public File searchForTNSnamesFile(File ohome) throws IOException
    {
        File tryfile = null;

        // Tried in order: the network/admin subfolder, the net80/admin subfolder, then the home
        // itself. The first regular file found is returned.
        tryfile = new File(ohome, "network" + File.separator + "admin" + File.separator + TNSNAMES_ORA_FILENAME);
        if (tryfile.isFile() && tryfile.exists())
        {
            return tryfile;
        }

        tryfile = new File(ohome, "net80" + File.separator + "admin" + File.separator + TNSNAMES_ORA_FILENAME);
        if (tryfile.isFile() && tryfile.exists())
        {
            return tryfile;
        }

        tryfile = new File(ohome, TNSNAMES_ORA_FILENAME);
        if (tryfile.isFile() && tryfile.exists())
        {
            return tryfile;
        }

        // tnsnames.ora file in ohome not found.
        return null;
    }

    /**
     * See if there is a 'sqlnet.ora' file in the Oracle home directory 'ohome'
     * @return A fully-qualifed File listing of the 'sqlnet.ora' file. Null if not found.
     * @see #searchForTNSnamesFile(File)
     * @param ohome
     */
    public File searchForSQLnetFile(File ohome) throws IOException
    {
        File tryfile = null;

        tryfile = new File(ohome, "network" + File.separator + "admin" + File.separator + SQLNET_ORA_FILENAME);
        if (tryfile.isFile() && tryfile.exists())
        {
            return tryfile;
        }

        tryfile = new File(ohome, "net80" + File.separator + "admin" + File.separator + SQLNET_ORA_FILENAME);
        if (tryfile.isFile() && tryfile.exists())
        {
            return tryfile;
        }

        tryfile = new File(ohome, SQLNET_ORA_FILENAME);
        if (tryfile.isFile() && tryfile.exists())
        {
            return tryfile;
        }

        // sqlnet.ora file in ohome not found.
        return null;
    }


}
