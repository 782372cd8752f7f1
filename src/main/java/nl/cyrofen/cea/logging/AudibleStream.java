/*
 * Buffers bytes written to an in-memory stream and, on each flush, hands the whole buffered text
 * as one string to every registered listener, then empties the buffer. Close flushes first and
 * then tells each listener to close, so listeners receive the remaining data before their close
 * call. Two listener adapters forward the text to an OutputStream, optionally closing it, or
 * append it to a Swing text area. The closeStreams flag is read when an OutputStream listener is
 * created, so it only affects listeners built after it is set.
 */
package nl.cyrofen.cea.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JTextArea;

public class AudibleStream extends ByteArrayOutputStream
{
  public static class OutputStreamAsListener 
    extends StreamListener.Null
    implements StreamListener
  {
    /**
     * Wraps the target in a PrintStream; closeOut decides whether closing this listener also
     * closes the wrapped stream.
     */
    public OutputStreamAsListener(OutputStream out, boolean closeOut)
    {
      d_out = new PrintStream(out);
      d_close = closeOut;
    }
    
    public void append(AudibleStream source, String data)
    {
      d_out.print(data);
      // Flushed after every append so the text reaches the target at each AudibleStream flush
      // instead of waiting in the PrintStream.
      d_out.flush();
    }
    
    public void close(AudibleStream source)
    {
      if (d_close) {
        d_out.close();
      }
    }
    
    final PrintStream d_out;
    final boolean d_close;
  }
  public static class JTextAreaAsListener 
    extends StreamListener.Null
    implements StreamListener
  {
    public JTextAreaAsListener(JTextArea textArea)
    {
      d_area = textArea;
    }
    
    public void append(AudibleStream source, String data)
    {
      d_area.append(data);
    }
    
    public void close(AudibleStream source)
    {
      // Not closeable ...
      d_area.append("\n"+"**END OF DATA**");
    }
    
    final JTextArea d_area;
  }

  
  public AudibleStream()
  {
    // Initial capacity only; ByteArrayOutputStream grows beyond it as needed.
    super(BUFFER_SIZE);
  }
  
  public AudibleStream(boolean closeStreams) 
  {
    this();
    d_closeStreams = closeStreams;
  }
  
  public AudibleStream(StreamListener listener)
  {
    this();
    addStreamListener(listener);
  }
  
  public AudibleStream(OutputStream out)
  {
    // closeStreams still has its default of true here, so the given stream is closed when this
    // stream closes.
    this();
    StreamListener listener = createStreamListener(out);
    addStreamListener(listener);
  }
  
  public AudibleStream(JTextArea textArea)
  {
    this();
    StreamListener listener = createStreamListener(textArea);
    addStreamListener(listener);
  }

  public boolean isCloseStreams() { return d_closeStreams; }
  public void setCloseStreams(boolean closeStreams) { d_closeStreams = closeStreams; }
  
  public void flush() throws IOException {
    int size = size();
    // Nothing is sent when the buffer is empty, so listeners never get empty strings.
    if (0 < size) {
      for (Iterator i = d_listeners.iterator(); i.hasNext();) {
        StreamListener listener = (StreamListener) i.next();
        // toString decodes the buffer with the platform default charset on each pass, so every
        // listener gets the same text.
        listener.append(this, toString());
      }
      // Reset after delivery so the next flush sends only data written since; without it text
      // would be repeated.
      reset();
    }
  }  
  
  public void close() throws IOException {
    flush();
    for (Iterator i = d_listeners.iterator(); i.hasNext();) {
      StreamListener listener = (StreamListener) i.next();
      listener.close(this);
    }
    super.close();
  }
  
  public StreamListener createStreamListener(OutputStream out)
  {
    // The flag is read at creation time; later changes to closeStreams do not affect listeners
    // already created.
    return new OutputStreamAsListener(out, isCloseStreams());
  }
  
  public StreamListener createStreamListener(JTextArea textArea)
  {
    return new JTextAreaAsListener(textArea);
  }
  
  public void addStreamListener(StreamListener listener)
  {
    d_listeners.add(listener);
  }
  
  public void removeStreamListener(StreamListener listener)
  {
    d_listeners.remove(listener);
  }
    
  /**
   * A HashSet, so adding the same listener twice keeps one entry, and the order of delivery is not
   * defined.
   */
  Set   d_listeners    = new HashSet();
  boolean d_closeStreams = true;
  
  protected static final int   BUFFER_SIZE = 255;
}
