/*
 * Reads several Readers one after another as if they were one stream, in list order. The
 * single-character read() holds the logic: it picks the first reader on first use through
 * nextReader, and at each end of stream moves on and retries. The array read fills the buffer from
 * it one char at a time. close() and reset() act on every reader in the list.
 */
package nl.cyrofen.util;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Vector;

public class SequenceReader extends Reader
{
    private List readers; // list of Reader's.
    /**
     * -1 means no reader is selected yet, since nextReader increments before use.
     */
    private int index = -1;
    private Reader in = null;

    public SequenceReader()
    {
        this(new Vector());
    }

    public SequenceReader(Reader reader1, Reader reader2, Reader reader3)
    {
        this(makeReaderList(reader1, reader2, reader3));
    }

    public SequenceReader(List readers)
    {
        this.readers = readers;
    }

    public void close()
    throws IOException
    {
        // close all readers and remove them from the list of readers.
        for (int i = 0; i < readers.size(); i++)
        {
            ((Reader)readers.get(i)).close();
        }
        // Once the list is cleared, later reads find no reader and return -1.
        readers.clear();
    }

    static List makeReaderList(Reader reader1, Reader reader2, Reader reader3)
    {
        List readers = new Vector();
        // Null arguments are skipped, so passing one or two readers gives a shorter list.
        if (reader1 != null)
            readers.add(reader1);
        if (reader2 != null)
            readers.add(reader2);
        if (reader3 != null)
            readers.add(reader3);
        return readers;
    }

    public int read()
    throws IOException
    {
        int result = 0;
        if (in == null)
        {
            nextReader();
            if (in == null)
                result = -1;
            else
                result = in.read();
        }
        else
        {
            result = in.read();
            if (result == -1)
            {
                nextReader();
                // Retries on the next reader, so an empty reader in the middle is stepped over.
                // Past the last reader, in is null and the call returns -1.
                result = read();
            }
        }
        return result;
    }

    public int read(char[] cbuf, int off, int len)
    throws IOException
    {
        int result = 0;
        int c = 0;
        while ((result < len) && ((c = read()) != -1))
        {
            cbuf[off + result++] = (char)c;
        }
        // End of data is reported only when nothing was copied. With len 5 and 3 chars left it
        // returns 3, and the next call returns -1. With len 0 it returns 0.
        return ((result == 0) && (len > 0)) ? -1 : result;
    }

    protected final void nextReader()
    {
        index++;
        if (index < readers.size())
            in = (Reader)readers.get(index);
        else
            in = null;
    }

    public void reset()
    throws IOException
    {
        for (int i = 0; i < readers.size(); i++)
        {
            ((Reader)readers.get(i)).reset();
        }
        // Rewinding index to -1 makes the next read start again from the first reader.
        index = -1;
        in = null;
    }
}
