package nl.cyrofen.util.inifile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/** 
  * Reads lines from an ini file.
  * Handles line-continuation.
  */

class IniLineReader {
  Reader in;
  IniLineReaderClient client;

  IniLineReader (IniLineReaderClient client, Reader in) {
    this.in = in;
    this.client = client;
  }

  /**
   * reads all lines from the reader.
   * Signals end of file too
   */
  public void read() throws IniException {
    String line;
    int linenr = 0;
    try {
      BufferedReader br = new BufferedReader(in);
      StringBuffer sb = new StringBuffer(80);
      linenr = 1;
      for (int nr=1; (line = br.readLine ()) != null; nr++) {
        // Each physical line is trimmed before it is appended, so only a backslash that is the
        // very last non-blank character continues the line.
        sb.append (line.trim());
        if (   sb.length() > 0
            && sb.charAt(sb.length()-1) == '\\'
           ) {
          // The backslash becomes a space so the joined pieces stay separated, e.g. "a=1,\" then
          // "2" gives "a=1, 2".
          sb.setCharAt(sb.length()-1, ' ');
        } else {
          // Blank lines are never passed to the client.
          if (sb.length() > 0) {
            client.line(sb);
            sb.setLength(0);
          }
          // the next logical line starts on the next physical line
          linenr = nr+1;
        }
      }
      if (sb.length() > 0) {
        client.line(sb); // the last line ended with a continuation
      }
      // Sent even after a dangling continuation, so the client always sees end of file last.
      client.line(null); // signal eof
    } catch (IOException e) {
      throw new IniException("error while reading ini file:"+ e);
    } catch (IniException e) {
      // linenr is the first physical line of the logical line the client rejected.
      throw new IniException("line "+linenr+":"+ e);
    }
  }
}
