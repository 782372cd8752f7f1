/*
 * Checked exception thrown by the storage and preload calls; toString yields only the stored
 * message text.
 */
package nl.cyrofen.gem2beat;

/** Exceptions for the G2B.
  */

public class BeatException extends Exception
{
  private String message;

  public BeatException()
  {
  }

  public BeatException(String message)
  {
    super(message);
    this.message = new String(message);
  }

  public String toString()
  {
    return message;
  }
}
