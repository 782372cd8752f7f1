package nl.cyrofen.util.inifile;

/**
 * Thrown when an error occurs
 * during reading/writing/etc of inifiles
 * @see IniLineReader
 * @see IniParser
*/
public class IniException extends Exception
{
	/**
	 * Without a message, getMessage returns null.
	 */
	public IniException()
	{
		super();
	}
	public IniException(String s)
	{
		super(s);
	}

	public String toString()
	{
		return super.toString();
	}
}
