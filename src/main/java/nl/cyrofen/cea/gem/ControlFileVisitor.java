/*
 * Sets the table prefixes from the database, then hands each table to visit(GemTable), which
 * writes that table's control file. The prefixes must be set first, because each file and target
 * table is named by prefix plus table name. The directory string is put in front of each file name
 * as it is, so a non-empty directory must end with a path separator.
 */
package nl.cyrofen.cea.gem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * This Visitor writes a SQL*Loader control file for each table of the
 * database: <table prefix><table>.ctl, loading <table prefix><table>.dat
 * into the table of the given schema.
 */
public class ControlFileVisitor extends AbstractVisitor
{
    /** The date mask of the GEM data files, used when no mask is given. */
    public static String d_datemask_gem = "YYYY-MM-DD HH24:MI:SS";

    static final String STR_SEPARATOR = ",";

    private final String d_schema;
    private final String d_datemask;
    private final String d_directory;

    public ControlFileVisitor(ExtRdbms dbs, String schema, String datemask) throws GemException
    {
        // An empty directory means the files are written relative to the working directory.
        this(dbs, schema, datemask, "");
    }

    public ControlFileVisitor(ExtRdbms dbs, String schema, String datemask, String directory)
            throws GemException
    {
        super(dbs);
        d_schema = schema;
        d_datemask = (datemask == null) ? d_datemask_gem : datemask;
        d_directory = directory;
    }

    public final void visit(GemDb db) throws GemException
    {
        setPrefixType(db.prefixType());
        setPrefixes(d_dbs);
        // The directory is created only when one is given, and any missing parent directories are
        // created with it.
        if (d_directory.length() > 0) {
            new File(d_directory).mkdirs();
        }
        for (Iterator it = db.tablenames(); it.hasNext(); ) {
            db.getTable((String) it.next()).accept(this);
        }
    }

    public final void visit(GemTable table) throws GemException
    {
        String name = d_strPreTableShort + table.getName();
        try {
            // For example, directory "out/" and name "ORDERS" give "out/ORDERS.ctl". Directory
            // "out" would give "outORDERS.ctl" instead.
            PrintWriter out = new PrintWriter(new FileWriter(d_directory + name + ".ctl"));
            out.println("LOAD DATA");
            out.println("INFILE '" + name + ".dat'");
            out.println("APPEND");
            out.println("INTO TABLE " + d_schema + "." + name);
            out.println("FIELDS TERMINATED BY '" + STR_SEPARATOR + "' OPTIONALLY ENCLOSED BY '\"'");
            out.println("TRAILING NULLCOLS");
            // The first column opens the list with "( " and every later one starts with ", ", so
            // the list reads "( a", ", b", then ")".
            String separator = "( ";
            for (Iterator it = table.columnnames(); it.hasNext(); ) {
                String column = (String) it.next();
                String type = table.getColumn(column).getType();
                // Types such as "DATE" or " date" get the date mask. A null type is loaded as
                // plain text.
                boolean isDate = type != null && type.trim().toLowerCase().startsWith("date");
                out.println(separator + column + (isDate ? " DATE \"" + d_datemask + "\"" : ""));
                separator = ", ";
            }
            out.println(")");
            out.close();
        } catch (IOException e) {
            throw new GemException("unable to write control file " + d_directory + name + ".ctl: " + e);
        }
    }
}
