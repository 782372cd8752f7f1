package nl.cyrofen.beatutil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * The tnsnames.ora file of the Oracle home that TNSFinder finds: its aliases,
 * and new entries appended to it.
 */
public class TNSnamesFile
{
    /** From this Oracle Net version on an entry names its database by SERVICE_NAME, before it by SID. */
    static final int SERVICE_NAME_VERSION = 8;

    private final File d_file;

    public TNSnamesFile() throws IOException
    {
        d_file = new TNSFinder().getTNSnamesFile();
        if (d_file == null) {
            throw new IOException("no " + TNSFinder.TNSNAMES_ORA_FILENAME + " found in the Oracle homes");
        }
    }

    /**
     * @return whether an entry is named alias (names are not case sensitive).
     */
    public boolean isExistsAlias(String alias) throws IOException
    {
        FileReader in = new FileReader(d_file);
        StringBuffer names = new StringBuffer();
        boolean found = false;
        boolean comment = false;
        int depth = 0;
        for (int c; !found && (c = in.read()) != -1;) {
            if (comment) {
                comment = c != '\n';
            } else if (c == '#') {
                comment = true;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && c == '=') {
                // one entry may have several names: "alias1, alias2 = (DESCRIPTION ...)"
                String[] list = names.toString().split(",");
                for (int i = 0; i < list.length; i++) {
                    found = found || list[i].trim().equalsIgnoreCase(alias);
                }
                names.setLength(0);
            } else if (depth == 0) {
                names.append((char) c);
            }
        }
        in.close();
        return found;
    }

    /**
     * Appends an entry for the alias, unless there is one already.
     * @param version the Oracle Net version the entry is written for
     * @param indent the number of spaces each level of the entry is indented by
     * @return false when the entry was not added
     */
    public boolean addTNSnamesEntry(String alias, int version, String host, String port,
        String serviceName, int indent) throws IOException
    {
        if (isExistsAlias(alias)) {
            return false;
        }
        String step = "";
        for (int i = 0; i < indent; i++) {
            step += " ";
        }
        PrintWriter out = new PrintWriter(new FileWriter(d_file, true));
        out.println();
        out.println("# added " + new Date());
        out.println(alias + " =");
        out.println(step + "(DESCRIPTION =");
        out.println(step + step + "(ADDRESS = (PROTOCOL = TCP)(HOST = " + host + ")(PORT = " + port + "))");
        out.println(step + step + "(CONNECT_DATA =");
        out.println(step + step + step + "(" + (version >= SERVICE_NAME_VERSION ? "SERVICE_NAME" : "SID")
            + " = " + serviceName + ")");
        out.println(step + step + ")");
        out.println(step + ")");
        out.close();
        return !out.checkError();
    }
}
