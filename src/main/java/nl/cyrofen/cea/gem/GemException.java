/*
 * Checked exception that carries only a message text.
 */
package nl.cyrofen.cea.gem;

public class GemException extends Exception
{

	public GemException( String strMsg)
	{
		super( strMsg);
	}
}
