/*
 * Checks that AudibleStream hands written text to its listeners only when flushed, still writes it
 * to the wrapped stream, and tells listeners when it closes.
 */
package nl.cyrofen.cea.logging;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Text pushed to listeners. */
public class AudibleStreamTest
{
  @Test public void listenersGetTheTextOnFlushAndAreClosed() throws Exception
  {
    final StringBuffer seen = new StringBuffer();
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    AudibleStream stream = new AudibleStream(copy);
    stream.addStreamListener(new StreamListener.Null() {
      public void append(AudibleStream source, String data) { seen.append(data); }
      public void close(AudibleStream source) { seen.append("|closed"); }
    });
    PrintStream out = new PrintStream(stream);
    out.print("first ");
    // PrintStream.print does not flush by itself, so the listener has nothing yet.
    assertEquals("nothing before the flush", "", seen.toString());
    out.flush();
    out.print("second");
    // close passes on the pending text "second" before the close notice.
    out.close();
    assertEquals("first second|closed", seen.toString());
    assertEquals("first second", copy.toString());
  }
}
