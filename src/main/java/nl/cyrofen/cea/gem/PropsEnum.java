package nl.cyrofen.cea.gem;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * PropsEnum objects are used to split the fields of a line into single fields
 * and represent these fields to the user as an Enumeration.
 */
public class PropsEnum implements Enumeration
{
	/**
	 * StringTokenizer throws NullPointerException for a null line.
	 */
	private java.util.StringTokenizer d_st = null;

	/**
	 * splits the given line in fields separated by commas or spaces.
	 *
	 * @param        strLine                a line of fields to return as an enumeration
	 */
	public PropsEnum(String strLine)
	{ d_st = new StringTokenizer(strLine, ", ", false);
	}
	/**
	 * splits the given line in fields separated by the given separator characters
	 *
	 * @param        strLine                a line of fields to return as an enumeration
	 * @param        strSep                the separator characters
	 */
	public PropsEnum(String strLine, String strSep)
	{ d_st = new StringTokenizer(strLine, strSep, false);
	}
	/**
	 * Returns true if the there is at least one more field
	 *
	 * @return        true/false if there is a next element
	 */
	public boolean hasMoreElements()
	{ return(d_st.hasMoreTokens()); }

	/**
	 * Returns the next String element of the enumeration
	 *
	 * @return        the next element of the enumeration
	 */
	public Object nextElement()
	{ String strResult = d_st.nextToken();
		// Trimming removes the spaces around fields when the separators exclude space. For example
		// "a, b" with "," gives "a" and "b".
		strResult = strResult.trim();
		return(strResult);
	}

	// prints the remaining fields to standard output, one per line
	public void show()
	{
		// This consumes the enumeration, so afterwards hasMoreElements is false.
		while (hasMoreElements())
		System.out.println("" + nextElement());
	}
}
