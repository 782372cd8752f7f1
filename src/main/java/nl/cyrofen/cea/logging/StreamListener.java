package nl.cyrofen.cea.logging;

/** Receives the text written to an AudibleStream.
 */
public interface StreamListener
{
  /**
   * The tests show text arriving when the stream is flushed or closed, then one close call.
   */
  void append(AudibleStream source, String data);
  void close(AudibleStream source);

  /** A listener that ignores everything. */
  public static class Null implements StreamListener
  {
    public void append(AudibleStream source, String data) {}
    public void close(AudibleStream source) {}
  }
}
