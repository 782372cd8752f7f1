package nl.cyrofen.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** Read several files in a single seriel. In effect this collects several
 * files into a single large file.
 */
public class MultiFileReader extends Reader
{
    /**
     * The empty reader lets read and close work on an empty list, where read returns -1 at once.
     */
    Reader d_current = new StringReader("");
    Iterator d_files;

    public MultiFileReader(List files)
    throws FileNotFoundException
    {
        // Only the first file is opened here. A missing later file surfaces as an exception from
        // read, not from the constructor.
        d_files = files.iterator();
        if (d_files.hasNext())
            d_current = new FileReader((File)d_files.next());
    }

    public MultiFileReader(File[] files)
    throws FileNotFoundException
    {
        this(Arrays.asList(files));
    }

    public void close()
    throws IOException
    {
        d_current.close();
    }

    public int read(char[] cbuf, int off, int len)
    throws IOException
    {
        int     read = 0;
        read = d_current.read(cbuf, off, len);
        // at the end of a file continue with the next one, separated by a newline
        while (read == -1 && d_files.hasNext())
        {
            d_current.close();
            File nextfile = (File)d_files.next();
            d_current = new FileReader(nextfile);
            cbuf[off] = '\n';
            read = 1;
        }
        return read;
    }
}
