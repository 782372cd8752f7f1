/*
 * Appends to an existing file and starts its byte count at the file's current length, so earlier
 * content counts toward the limit. The limit is checked before each write, so a file can pass it
 * by up to one write's length. Rotation shifts the numbered files up by one and drops the oldest.
 */
package nl.cyrofen.cea.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A log file that starts a new file once it has passed its size (in
 *  kilobytes); the older files are kept as name.1 .. name.(files-1).
 */
public class BinLogger extends OutputStream
{
  public BinLogger(File file, int size, int files) throws FileNotFoundException
  {
    d_file = file;
    d_size = size * 1024L;
    d_files = files;
    d_written = file.length();
    d_out = new FileOutputStream(file, true);
  }

  /**
   * A single byte goes through the synchronized array write, so rotation is checked for it too.
   */
  public void write(int b) throws IOException
  {
    write(new byte[] { (byte) b }, 0, 1);
  }

  public synchronized void write(byte[] b, int off, int len) throws IOException
  {
    // With size 1 (1024 bytes), a 100-byte write at 1000 bytes goes into this file, bringing it to
    // 1100. The next write rotates first.
    if (d_written >= d_size) {
      rotate();
    }
    d_out.write(b, off, len);
    d_written += len;
  }

  public void flush() throws IOException
  {
    d_out.flush();
  }

  public void close() throws IOException
  {
    d_out.close();
  }

  private void rotate() throws IOException
  {
    d_out.close();
    new File(d_file.getPath() + "." + (d_files - 1)).delete();
    for (int i = d_files - 2; i >= 1; i--) {
      new File(d_file.getPath() + "." + i).renameTo(new File(d_file.getPath() + "." + (i + 1)));
    }
    // With files 1 nothing is renamed, and reopening without append empties the log in place.
    if (d_files > 1) {
      d_file.renameTo(new File(d_file.getPath() + ".1"));
    }
    d_out = new FileOutputStream(d_file);
    d_written = 0;
  }

  final File d_file;
  final long d_size;
  final int d_files;
  long d_written;
  OutputStream d_out;
}
