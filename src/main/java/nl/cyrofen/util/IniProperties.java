package nl.cyrofen.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import nl.cyrofen.util.inifile.IniException;
import nl.cyrofen.util.inifile.IniFile;
import nl.cyrofen.util.inifile.IniLine;
import nl.cyrofen.util.inifile.IniSection;

/**
 * Properties that are collected from several sources: a resource file
 * called 'name'.props, a section called 'name' in an ini file, and the
 * files listed in the system property 'name'.
 * The ini file is shared by all instances once it has been loaded;
 * by default this is default.ini.
 */
public class IniProperties extends Properties
{
    /**
     * The ini file and its file list are static and shared by every instance; d_inifile and
     * d_inifilelist belong to one instance. An instance reads its section only from d_inifile.
     */
    private static final String DEFAULT_INI = "default.ini";
    static IniFile      s_inifile = null;
    static List         s_inifilelist = null;
    List                d_inifilelist;
    IniFile      d_inifile;
    static boolean      s_ignorecase = false;

    /**
     * Loads properties out of an ini file.
     * First it loads the resource 'name'.props relative to the class
     * named by packagename.
     * Then, if no ini file has been loaded yet, it loads the files set with
     * setFilename(s), or else default.ini, and loads the section named after
     * 'name'. A non-existing inifile other than default.ini results
     * in a warning being send to System.err.
     * Finally any system property with key name is
     * read as a concatenation of filenames and is attempted to be loaded.
     * @param name The name of the program searched for.
     * @param packagename Fully qualified name of the class whose resources
     * are used.
     */
    public IniProperties(String name, String packagename)
    {
        super();
        loadClass(name, packagename);
        // loadIniFile sets d_inifile as a side effect, so after this branch d_inifile and
        // s_inifile refer to the same file. In the else branch d_inifilelist stays null, so
        // getCurrentFilename returns an empty string.
        if (s_inifile == null)
        {
            // ini file not loaded yet
            if (s_inifilelist != null)
            {
               // If the list cannot be opened, s_inifile stays null and the next instance tries
               // again.
               s_inifile = loadIniFile(s_inifilelist);
            }
            else
                s_inifile = loadIniFile(DEFAULT_INI);
        }
        else
            d_inifile = s_inifile;
        // Order matters. Resource values come first, section values override them, and
        // system-property files override both.
        loadSection(name);
        loadFromSystemProperties(name);
    }

    /**
     * Loads properties out of an ini file. First it loads the resource
     * 'name'.props relative to the given class, if it exists. Then, if no
     * ini file has been loaded yet and files were set with setFilename(s),
     * these are loaded, and the section named after 'name' is used.
     * A non-existing inifile will result
     * in a warning being send to System.err.
     * Finally any system property with key name is
     * read as a concatenation of filenames and is attempted to be loaded.
     * @param name The name of the program searched for.
     * @param cls A Class instance, upon which a call to getResourceAsStream is
     * performed.
     */
    public IniProperties(String name, Class cls)
    {
        super();
        loadClass(name, cls);
        // Unlike the other constructor, this one has no default.ini fallback. With no list set and
        // no file loaded, only the resource and the system-property files apply.
        if (s_inifile == null)
        {
            // ini file not loaded yet
            if (s_inifilelist != null)
                s_inifile = loadIniFile(s_inifilelist);
        }
        else
            d_inifile = s_inifile;
        loadSection(name);
        loadFromSystemProperties(name);
    }

    /**
     * Loads properties out of an ini file. First it loads the resource
     * 'name'.props relative to the given class, if it exists. Then it loads
     * the optional ini file whose name is passed as third argument and uses
     * the section named after 'name'.
     * Finally any system property with key name is
     * read as a concatenation of filenames and is attempted to be loaded.
     * @param name The name of the program searched for.
     * @param cls A Class instance, upon which a call to getResourceAsStream is
     * performed.
     * @param filename name of the ini file to read unless null
     */
    public IniProperties(String name, Class cls, String filename)
    {
        super();
        loadClass(name, cls);
        // The file loaded here is never stored in s_inifile, so it serves only this instance and
        // leaves the shared file untouched.
        if (filename != null)
            loadIniFile(filename);
        loadSection(name);
        loadFromSystemProperties(name);
    }

    /** Establish a single ini-file name to use.
     * @param filename name of the ini file
     */
    public static void setFilename(String filename)
    {
        // Clearing s_inifile makes the next constructor reload from this name.
        s_inifilelist = new ArrayList();
        File f = new File(filename);
        s_inifilelist.add(f);
        s_inifile = null;
    }

    /** Establish a (list of) files to use.
     * @param filenames list of File's
     */
    public static void setFilenames(List filenames)
    {
        // s_inifile is not cleared here, so a list set after a file was loaded takes effect only
        // after resetIniFile. The list is kept as given.
        s_inifilelist = filenames;
    }
    
    public static String getFilename()
    {
        // Paths are joined with ',' and use '/' as separator. With no list the result is an empty
        // string.
        return toString(s_inifilelist);
    }

    public static List getFilenames()
    {
        return s_inifilelist;
    }
    
    public String getCurrentFilename()
    {
        return toString(d_inifilelist);
    }

    public List getCurrentFilenames()
    {
        return d_inifilelist;
    }

    public static  void setIgnoreCase(boolean ignorecase)
    {
        s_ignorecase = ignorecase;
    }

    /** reset properties read (for testing purposes)
     */
    public static void resetIniFile()
    {
        s_inifile = null;
    }
    
    public String getProperty(String key)
    {
        String          ret;

        // Only this one-argument form is routed through the case-insensitive search.
        if (s_ignorecase)
            ret = getPropertyIgnoreCase(key);
        else
            ret = super.getProperty(key);
        return ret;
    }

    /**
     * Gets a property, but ignoring CASE of key
     * @param key The key to search on.
     * @return The value corresponding with the key, or null if non existent.
     */
    private String getPropertyIgnoreCase(String key)
    {
        String      ret = null;
        boolean     searching = true;

        // This is a linear scan over all names, defaults included. If several keys differ only in
        // case, the one returned depends on enumeration order, not on load order.
        for (Enumeration e = propertyNames() ; e.hasMoreElements() && searching ;)
        {
            String k = (String)e.nextElement();
            if (key.equalsIgnoreCase(k))
            {
                ret = super.getProperty(k);
                searching = false;
            }
        }
        return ret;
    }

    /** Loads properties out of the class-loader's resource space.
     * Any errors are ignored.
     * @param name The name of the 'program'. This is appended with ".props" for the
     * actual file.
     * @param cls The class upon which getResourceAsStream is performed.
     * @return true if the properties were loaded.
     */
    protected boolean loadClass(String name, Class cls)
    {
        boolean         ok = true;

        try
        {
            // A missing resource gives a null stream, which ends in the catch, so the method
            // returns false.
            java.io.InputStream in = cls.getResourceAsStream(name + ".props");
            try { load(in); } finally { in.close(); }
        }
        catch (Exception e)
        {
            ok = false;
        }
        return ok;
    }

    protected boolean loadClass(String name, String packagename)
    {
        boolean         ok = true;

        try
        {
            // Class.forName initialises the named class. An unknown name also ends in the catch.
            Class cls = Class.forName(packagename);
            java.io.InputStream in = cls.getResourceAsStream(name + ".props");
            try { load(in); } finally { in.close(); }
        }
        catch (Exception e)
        {
            ok = false;
        }
        return ok;
    }

    /**
     * Looks for system-properties for a single system property with key name.
     * This property is then split in a list of filenames to read
     * properties from. (File lists are separated by the value of
     * path.separator, e.g. ':' or ';'. If no such property exists
     * little more is done. An attempt to read properties from nonexistent
     * files is ignored. Any previous contents is not removed.
     * @param name The name of the property to read.
     * @return true if at least one file was loaded.
     */
    protected boolean loadFromSystemProperties(String name)
    {
        boolean         ok = false;
        try
        {
            // The value is split on path.separator, and files load left to right, so later files
            // override earlier keys. Unreadable files are skipped. The result is true once any
            // file loads.
            String systemprops = System.getProperty(name);
            if (systemprops != null)
            {
                StringTokenizer st = new StringTokenizer(systemprops,
                System.getProperty("path.separator"));
                while (st.hasMoreTokens())
                {
                    String file_name = st.nextToken();
                    try
                    {
                        FileInputStream in = new FileInputStream(file_name);
                        try { load(in); } finally { in.close(); }
                        ok = true;
                    }
                    catch (Exception e) {}
                }
            }
        }
        catch (Exception ex) {ok = false;}
        return ok;
    }

    /** determine filename and store
     * @param filename name of the .ini file to open
     */
    protected IniFile loadIniFile(String filename)
    {
        List files = new ArrayList();
        files.add(new File(filename));
        return loadIniFile(files);
    }

    protected IniFile loadIniFile(List files)
    {
        // The list is recorded before opening so that the messages below can name it. It stays
        // recorded even when opening fails.
        d_inifilelist = files;

        if (files != null)
        {
            MultiFileReader mfr = null;
            try
            {
                mfr = new MultiFileReader(files);
                d_inifile = new IniFile(mfr);
            }
            catch (FileNotFoundException ex)
            {
                // Only a list whose joined name is exactly default.ini is silent when missing; a
                // multi-file list never matches.
                if (!DEFAULT_INI.equals(getCurrentFilename()))
                    System.err.println("IniProperties could not open file " +
                    getCurrentFilename());
                d_inifile = null;
            }
            catch (IniException iniex)
            {
                iniex.printStackTrace();
                System.err.println("Error parsing ini file " + getCurrentFilename());
                d_inifile = null;
            }
            finally
            {
                if (mfr != null)
                {
                    try
                    {
                        mfr.close();
                    }
                    catch (IOException ioex) {}
                }
            }
        }
        return d_inifile;
    }

    /** try to load properties from section given
     * @param section section to be used
     * @return success code
     */
    protected boolean loadSection(String section)
    {
        boolean         ret = false;

        if (d_inifile != null)
        {
            IniSection sec;
            if (s_ignorecase)
                sec = d_inifile.getSectionIgnoreCase(section);
            else
                sec = d_inifile.getSection(section);
            // A missing section returns false and sets nothing.
            if (sec != null)
            {
                ret  = true;
                for (Iterator e = sec.lines(); e.hasNext();)
                {
                    IniLine line = (IniLine)e.next();
                    String name = line.name();
                    StringBuffer sb = null;
                    Iterator i = line.values();
                    // A line with no values sets nothing, so any earlier value for that name is
                    // kept. Values "a" and "b" become "a,b".
                    if (i.hasNext())
                    {   // multiple values are joined with ','
                        sb = new StringBuffer((String)i.next());
                        while (i.hasNext())
                        {
                            sb.append(",");
                            sb.append((String)i.next());
                        }
                        setProperty(name, sb.toString());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * The inner loop consumes the rest of the list, so the outer loop runs once. Elements must be
     * File. Example: conf\a.ini and b.ini on Windows give "conf/a.ini,b.ini".
     */
    protected static String toString(List files)
    {
        String          ret = "";

        if (files != null)
        {
            StringBuffer sb = new StringBuffer();
            for (Iterator i = files.iterator(); i.hasNext();)
            {
                sb.append(((File)i.next()).getPath());
                while (i.hasNext())
                {
                    sb.append(",");
                    sb.append(((File)i.next()).getPath());
                }
            }
            ret = sb.toString().replace(File.separatorChar, '/');
        }
        return ret;
    }
}
