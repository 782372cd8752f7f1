package nl.cyrofen.util;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This extension to the normal Properties class is specifically
 * made in order to postpone the loading of its properties until after
 * class-initialization in order to allow an addtional load from the
 * system properties.
 * Usage example:
 *<CODE>
 * class LocalVars
 * {
 *        static Properties         s_pe = new PropertiesEx("LocalVars", "nl.cyrofen.util.LocalVars");
 *        static String      s_somename = s_pe.getProperty("somename", "alpha");
 *        static int          s_somenumber = Integer.parseInt(s_pe.getProperty("somenumber", "0"));
 * }
 * </CODE>
 */
public class PropertiesEx extends Properties
{

    /**
     * Loads properties. First it loads the resource 'name'.props relative
     * to the class named by packagename, if it exists.
     * Finally any system property with key name is
     * read as a concatenation of filenames and is attempted to be loaded.
     * @param name The name of the file to read. This is appended with .props.
     * @param packagename The name of the package. Should be the fully
     * qualified name e.g. for class A in package nl.cyrofen.util a
     * correct argument to this call would be "nl.cyrofen.util.A".
     */
    public PropertiesEx(String name, String packagename)
    {
        // Same order as IniProperties: first the resource, then the files in the system property,
        // with later loads overriding earlier keys.
        super();
        try
        {
            Class cls = Class.forName(packagename);
            // A missing resource yields a null stream; the resulting exception is swallowed.
            java.io.InputStream in = cls.getResourceAsStream(name + ".props");
            try { load(in); } finally { in.close(); }
        }
        catch (Exception e) {}
        try
        {
            // Every failure is swallowed, so construction never fails because of loading. Missing
            // sources simply contribute no keys.
            String system_props_filename = System.getProperty(name);
            if (system_props_filename != null)
            {
                // Example on Unix: "a.props:b.props" loads a.props and then b.props, and b.props
                // wins on shared keys.
                StringTokenizer st = new StringTokenizer(system_props_filename,
                System.getProperty("path.separator"));
                while (st.hasMoreTokens())
                {
                    system_props_filename = st.nextToken();
                    try
                    {
                        FileInputStream in = new FileInputStream(system_props_filename);
                        try { load(in); } finally { in.close(); }
                    }
                    catch (Exception ex) {}
                }
            }
        }
        catch (Exception ex) {}
    }
}
