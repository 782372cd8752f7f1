/*
 * Finds the server type under which a named server is configured. It then creates, by reflection,
 * the ExtRdbms implementation registered for that type and gives it the log sink and connection
 * details.
 */
package nl.cyrofen.cea.gem;

import java.util.Enumeration;

import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.rdbms.RdbmsFactory;

public class ExtRdbmsFactory extends RdbmsFactory {
    
    public static final String STR_EXTCLASS = ExtRdbmsFactory.class.getName();
    
    public static final Rdbms getRdbms(String serverName) throws RdbmsException {
        if (serverName == null) {
            throw new RdbmsException(
                    "no name of desired server given: "
                            + serverName);
        }
        // Called with this class's name on every lookup, before s_ipServerTypes is read.
        init(STR_EXTCLASS);
        ExtRdbms rdbms = null;
        Enumeration servertypes = s_ipServerTypes.keys();
        // Server types are tried in Properties enumeration order, which is unspecified. The loop
        // stops at the first type whose server list names serverName and which also has an
        // implementation entry.
        while (servertypes.hasMoreElements() && rdbms == null) {
            String type = (String) servertypes.nextElement();
            String implementation = s_ipServerTypes.getProperty(type);
            String connectinfo = getServerNames(type).getProperty(serverName);
            if (connectinfo != null && implementation != null) {
                implementation = implementation.trim();
                connectinfo = connectinfo.trim();
                String first = getFirst(implementation);
                // Only the value getFirst returns from the trimmed implementation entry is used as
                // the class name.
                rdbms = getRdbms(serverName, connectinfo, type, first);
            }
        }
        if (rdbms == null) {
            throw new RdbmsException(
                    "no specification of server " + serverName
                            + " in " + getServerNames());
        }
        return (rdbms);
    }

    private static ExtRdbms getRdbms(String servername, String connect, String vendor,
            String implementation) throws RdbmsException {
        ExtRdbms result = null;
        try {
            // Class.newInstance needs an accessible no-argument constructor. A class that does not
            // implement ExtRdbms fails the cast with a ClassCastException, which is not caught
            // here.
            Class klasse = Class.forName(implementation);
            result = (ExtRdbms) klasse.newInstance();
            result.setLogSink(s_log);
            result.setConnectInfo(servername, vendor, connect);
        } catch (RdbmsException sqle) {
            throw sqle;
        } catch (ClassNotFoundException cnfe) {
            throw new RdbmsException("unable to create "
                    + implementation + " for " + servername + "(" + vendor + ") : " + cnfe);
        } catch (IllegalAccessException iae) {
            throw new RdbmsException("unable to create "
                    + implementation + " for " + servername + "(" + vendor + ") : " + iae);
        } catch (InstantiationException ie) {
            throw new RdbmsException("unable to create "
                    + implementation + " for " + servername + "(" + vendor + ") : " + ie);
        }
        return result;
    }


    /**
     * remove all server types
     */
    protected static void resetServerTypes() {
        s_ipServerTypes = null;
    }
    
}
