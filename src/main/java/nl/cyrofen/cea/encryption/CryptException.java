package nl.cyrofen.cea.encryption;

/** A failure of Encrypter: no key, a key store that cannot be read or
 *  written, or text that does not decrypt. */
public class CryptException extends Exception
{
  public CryptException(String message)
  {
    super(message);
  }

  public CryptException(String message, Throwable cause)
  {
    super(message + ": " + cause, cause);
  }
}
