package nl.cyrofen.util.inifile;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * One body line: optional leading comment, comma-separated names, '=', comma-separated values,
 * optional trailing comment.
 */
public class IniLine
{
	// comment is the comment in front of this line
	String comment = null;
	// eolcomment is the comment at the end of this line
	String eolcomment = null;
	// List of String
	List   names   = null;
	// List of String
	List   values  = null;

	/**
	 * constructs an IniLine
	 * @param p_comment    the comment in front of this line
	 * @param p_names      List of String,
	 *                     they give one comma-separated Name
	 * @param p_values     List of String
	 * @param p_eolcomment the comment at the end of this line
	 */
	public IniLine(String p_comment, List  p_names,
	               List p_values, String p_eolcomment)
	{
		// Copies are taken so later changes to the caller's lists do not reach this line; p_values
		// must not be null, while null names make a line of values only.
		if (p_comment!=null) {
			comment    = new String(p_comment);
		}
		if (p_eolcomment !=null) {
			eolcomment = new String(p_eolcomment);
		}
		if (p_names!=null) {
			names = new ArrayList(p_names);
		}
		values = new ArrayList(p_values);
	}

	/**
	 * returns the Name of the Key, but only the first part
	 * <pre>
	 * i.e. the Key "color" with the Parts "red","green","blue"
	 * returns "color"
	 * </pre>
	 *
	 * @return Key as a String
	 */
	public String name()
	{
		if (! names.isEmpty()) {
			return (String)names.get(0);
		}
		return null;
	}

	/**
	 * Gets the first value of this Key
	 * @return value as a String
	 */
	public String value()
	{
		if (!values.isEmpty()) {
			return (String)values.get(0);
		}
		return null;
	}

	/**
	 * retrieces the values as an Iterator
	 * @return an Iterator, containing java.lang.String
	 */
	public Iterator values()
	{
		return values.iterator();
	}

	/**
	 * retrieces the names as an Iterator
	 * @return an Iterator, containing java.lang.String
	 */
	public Iterator names()
	{
		return names.iterator();
	}

	/**
	 * sets the value of an Name - IniFile
	 * @param key the key to be searched
	 * @param value the value to be set
	 * @return true value is really set
	 */
	public boolean setValue(String key, String value)
	{
		boolean found=false;
		int i=0;
		Iterator it=names.iterator();
		while (it.hasNext() && (!found)) {
			String l=(String) it.next();
			if (l.equalsIgnoreCase(key)) {
				values.clear();
				// Any of the names may match. All values are replaced by the comma-separated
				// parts; StringTokenizer drops empty parts, so "a,,b" gives a and b, and "" gives
				// none.
				StringTokenizer st=new StringTokenizer(value, ",");
				while (st.hasMoreElements()) {
					values.add(i++, st.nextToken());
				}
				found=true;
			}
		}
		return (found);
	}

	/**
	 * gets the comma-separated values of a Name
	 * @param key the key to be searched
	 * @return the values, or null if the key is not found
	 */
	public String getValue(String key)
	{
		String value=null;
		Iterator it=names.iterator();
		while (it.hasNext() && (value==null)) {
			String l=(String) it.next();
			if (l.equalsIgnoreCase(key)) {
				StringBuffer sb = new StringBuffer();
				Iterator it2=values.iterator();
				while (it2.hasNext()) {
					sb.append(it2.next());
					if (it2.hasNext()) {
						sb.append(",");
					}
				}
				// With no values this is "", which callers treat as found.
				value=sb.toString();
			}
		}
		return value;
	}

	/**
	 * returns a String representation of this IniLine
	 */
	public String toString()
	{
		// The comment is written only when there are names. The first name has no separator, later
		// ones ',', then '=' before the first value, e.g. color=red,green. Values appear unquoted
		// here, unlike in write.
		String s="";
		String comma="";
		if (names!=null) {
			if (comment!=null) s=comment;
			Iterator it=names.iterator();
			while (it.hasNext()) {
				s=s+comma;
				if (!",".equals(comma)) comma=",";
				String n=(String) it.next();
				s=s+n;
			}
			comma="=";
		}
		Iterator it=values.iterator();
		while (it.hasNext()) {
			s=s+comma;
			if (!",".equals(comma)) comma=",";
			String n=(String) it.next();
			s=s+n;
		}

		if (eolcomment!=null) s=s+eolcomment;
		return s;
	}

	/**
	 * print this IniLine to a Writer
	 * @param p the Stream to write to
	 */
	public void write(PrintWriter p)
	{
		String comma="";
		if (names!=null) {
			if (comment!=null) p.print(comment);
			Iterator it=names.iterator();
			while (it.hasNext()) {
				p.print(comma);
				if (!",".equals(comma)) comma=",";
				p.print((String) it.next());
			}
			comma="=";
		}
		Iterator it=values.iterator();
		while (it.hasNext()) {
			p.print(comma);
			if (!",".equals(comma)) comma=",";
			// Values pass through writeValue, so they may be quoted and escaped; toString shows
			// them raw.
			IniFile.writeValue(p,(String) it.next());
		}

		if (eolcomment!=null) p.print(eolcomment);
		// Each line ends with the writer's line separator.
		p.println("");
	}
}
