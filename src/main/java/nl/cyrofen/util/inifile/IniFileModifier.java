package nl.cyrofen.util.inifile;

import java.util.Hashtable;

/**
 * Reads, modifies and writes inifiles.
 * <p>
 * <br>Section and key names are compared case-insensitively.
 * <pre>
 * <b>Comment Types</b>:
 * <b> ;      </b> MS INI
 * <b> #      </b> UNIX fashion
 * <b> //     </b> Java and C++ Programmers
 * <b> rem    </b> DOS
 * </pre>
*/
public class IniFileModifier {

	/**
	 * <b>private</b>
	 */
	private String d_name;
	
	/**
	 * <b>private</b>
	 */
	private java.util.List d_sections;

	private static final int DECIMAL_RADIX = 10;

	/* Public Construction */
	/**
	 * ctor
	 */
	public IniFileModifier()
	{
		d_sections = new java.util.Vector();
		d_name = "";
	}

	/**
	 * ctor
	 */
	public IniFileModifier(String p_name)
	{
		// Loads at once; a missing or unreadable file is only logged and leaves no sections.
		this();
		d_name = p_name;
		load();
	}

	/**
	 *
	 */
	public void clear()
	{
		d_sections.clear();
	}

	/**
	 *
	 */
	public boolean load()
	{
		// Clearing first means a failed load leaves the object empty, not holding the previous
		// contents.
		clear();
		try
		{
			java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(d_name));
			String line = null;
			IniFileModifier.ReportSection report = null;
			boolean useLine = true;
			// Stops once the reader reports that a read might block, which for a local file
			// normally means its end.
			while (reader.ready())
			{
				// With useLine false the inner loop has already read the next header, which is
				// reused here instead of reading past it.
				if (useLine)
				{
					line = reader.readLine();
					if (line != null)
					{
						if ((line.trim()).startsWith("["))
						{
							if ((line.trim()).endsWith("]"))
							{
								report = new IniFileModifier.ReportSection(line);
							}
						}
					}
				}
				// The first line is not a header: it opens the remark section, and every line up
				// to the first header is added to it.
				if (report == null)
				{
					// the lines before the first section: a remark section of their own
					report = new IniFileModifier.ReportSection(line);
					report.d_remark = true;
					d_sections.add(report);
					continue;
				}
				// Lines go through put, so key=value lines before the first header merge by name
				// like ordinary entries; remark lines are always appended.
				if (report.isRemark())
				{
					report.put(new IniFileModifier.ReportValue(line));
					continue;
				}
				// Only header sections get here; the inner loop then collects their lines until
				// the next header or the end.
				d_sections.add(report);
				String trimmed = line.trim();
				if (trimmed.startsWith("[") && trimmed.endsWith("]"))
				{
					useLine = true;
					while (reader.ready())
					{
						line = reader.readLine();
						if (line == null)
						{
							// A null line is stored as an empty remark line.
							line = "";
						}
						String trim = line.trim();
						if (trim.startsWith("["))
						{
							if (trim.endsWith("]"))
							{
								// The next header ends this section and is handed to the outer
								// loop through useLine.
								report = new IniFileModifier.ReportSection(trim);
								useLine = false;
								break;
							}
						}
						report.put(new IniFileModifier.ReportValue(line));
					}
				}
			}
			reader.close();
			return true;
		}
		catch (java.io.FileNotFoundException e)
		{
			log("load:"+e);
		}
		catch (java.io.IOException e)
		{
			log("load:"+e);
		}
		return false;
	}

	/**
	 *
	 */
	public boolean save()
	{
		try
		{
			// The file is truncated on open and rewritten from memory; each section is written in
			// the loop's update step, after it is fetched.
			java.io.DataOutputStream dos = new java.io.DataOutputStream(new java.io.FileOutputStream(d_name, false));
			IniFileModifier.ReportSection section;
			for (java.util.Iterator iter = d_sections.iterator(); iter.hasNext() ; section.write(dos))
			{
				synchronized (this)
				{
					section = (IniFileModifier.ReportSection)iter.next();
				}
			}
			dos.close();
		}
		catch (java.io.IOException e)
		{
			log("save:"+e);
			return false;
		}
		return true;
	}

	/**
	 *
	 * @param p_name java.lang.String
	 * 	name of the IniFile
	 * @return boolean
	 * 	returns false, if file <code>p_name</code> does not exist
	 */
	public boolean reload(String p_name)
	{
		// The name is changed even when loading the file fails.
		setName(p_name);
		return load();
	}

	/**
	 *
	 * @return java.lang.String
	 * 	name of the associated IniFile
	 */
	public String getName()
	{
		return d_name;
	}

	/**
	 *
	 * @param p_name java.lang.String
	 * 	name of the associated IniFile
	 */
	public void setName(String p_name)
	{
		d_name = p_name;
	}

	/*------------------------------------------------------------+
	 |	Services
	 +------------------------------------------------------------*/
	/**
	 *  converts the contents of the given section
	 *  into an array of Strings
	 *  <pre>
	 *  [Array] 		=> should look like:
	 *  [[key,value],]
	 *  Strings: [[price,10],[size,12],[width,1.234]]
	 *
	 *  Identical Section-names cause chaos: the 1st one wins !
	 *  Use put/get/remove instead !
	 *  </pre>
	 *
	 *  @param p_sectionName java.lang.String
	 *  @return java.lang.String[][]
	 *  	returns an Array of strings;
	 * 	returns null if the section is not found
	 */
	public String[][] getSection2String(String p_sectionName)
	{
		Hashtable hashtab = get(p_sectionName); // impact of synchronize(hashtab)

		if (hashtab==null)
			return null;

		String[][] retVal = new String[hashtab.size()][2];
		java.util.Enumeration keys = hashtab.keys();
		// Filled from the last row down, so rows come in the reverse of the Hashtable's
		// enumeration order, which is itself unspecified.
		int pos = hashtab.size()-1;
		String l_key;

		while (keys.hasMoreElements())
		{
			synchronized(hashtab)
			{
				l_key = (String)keys.nextElement();
			}
			String l_value = (String)hashtab.get(l_key);
			retVal[pos][0] = l_key;
			retVal[pos][1] = l_value;
			pos--;
		}
		return retVal;
	}

	/**
	 * Returns the names of the loaded sections
	 * as a String array
	 * identical sections are possible
	 * @return the Sections of the inifile
	 */
	public String[] getNameSections()
	{
		// Sized for all sections, remarks included, then cut to the named ones.
		String[] retVal = new String[d_sections.size()];
		int pos = 0;
		java.util.Iterator iter = d_sections.iterator();
		IniFileModifier.ReportSection section;

		while (iter.hasNext())
		{
			synchronized(this)
			{
				section = (IniFileModifier.ReportSection)iter.next();
			}
			if (!section.isRemark())
			{
				retVal[pos] = section.getName();
				pos++;
			}
		}
		String[] tmp_retVal = new String[pos];
		for (int i=0; i<pos ; i++)
			tmp_retVal[i] = retVal[i];
		return tmp_retVal;
	}

	/**
	 * size
	 * @param p_name java.lang.String
	 * 	name of the section
	 * @return int
	 * 	the total number of the entries found
	 * 	in the given section
	 */
	public int size(String p_name)
	{
		java.util.Hashtable section = get(p_name);
		return (section == null) ? 0 : section.size();
	}

	/*------------------------------------------------------------+
	 |	getters
	 +------------------------------------------------------------*/
	/**
	 * sets all entries found
	 * in the given section name
	 * in a Hashtable
	 * identical entries/names in the same section
	 * are possible, but can not be supported
	 * by a Hashtable
	 * @param p_name java.lang.String
	 * 	name of the section
	 * @return java.util.Hashtable
	 * 	returns null if the section does not exist
	 */
	public Hashtable get(String p_name)
	{
		// The probe matches names ignoring case and never matches a remark section, so the first
		// named section wins and a comment-like name such as #x is never found.
		int pos = d_sections.indexOf(new IniFileModifier.ReportSection(p_name));
		if (pos == -1)
		{
			return null;
		}
		IniFileModifier.ReportSection section = (IniFileModifier.ReportSection)d_sections.get(pos);
		java.util.Hashtable hashtab = new java.util.Hashtable();
		java.util.Iterator iter = section.elements();
		IniFileModifier.ReportValue value;

		while (iter.hasNext())
		{
			synchronized(section)
			{
				value = (IniFileModifier.ReportValue)iter.next();
			}
			if (!value.isRemark())
			{
				// Remark lines are skipped; keys keep the case they have in the file.
				hashtab.put(value.getName(), value.getValue());
			}
		}
		return hashtab;
	}

	/**
	 * returns the String value fetched
	 * from the inifile with respect to
	 * the given section and name
	 * @param p_section java.lang.String
	 * 	the section's name
	 * @param p_name java.lang.String
	 * 	the entry's name of the value searched for
	 * @return java.lang.String
	 * 	returns null if the entry is not
	 * 	found in the named section
	 */
	public String get(String p_section, String p_name)
	{
		Hashtable hashtab = get(p_section);
		if (hashtab == null)
		{
			return null;
		}
		// Hashtable keys are case-sensitive, so matching while ignoring case needs a scan.
		for (java.util.Iterator iter = hashtab.keySet().iterator(); iter.hasNext() ; )
		{
			String name = (String)iter.next();
			if (name.equalsIgnoreCase(p_name))
			{
				return (String)hashtab.get(name);
			}
		}
		return null;
	}

	/**
	 * returns the String value fetched
	 * from the inifile with respect to
	 * the given section and name
	 * @param p_section java.lang.String
	 * 	the section's name
	 * @param p_name java.lang.String
	 * 	the entry's name of the value searched for
	 * @param p_default java.lang.String
	 * 	the default value assigned
	 * 	if the entry is not found in
	 * 	the section and name given
	 * @return java.lang.String
	 * 	returns the default value if the entry is not
	 * 	found in the named section
	 */
	public String get(String p_section, String p_name, String p_default)
	{
		String value = get(p_section, p_name);
		if (value != null)
		{
			return value;
		}
		else
		{
			return p_default;
		}
	}

	/**
	 * returns the int value fetched
	 * from the inifile with respect to
	 * the given section and name
	 * @param p_section java.lang.String
	 * 	the section's name
	 * @param p_name java.lang.String
	 * 	the entry's name of the value searched for
	 * @param p_default int
	 * 	the default value assigned
	 * 	if the entry is not found in
	 * 	the section and name given
	 * @return int
	 * 	returns the default value if the entry is not
	 * 	found in the named section
	 */
	public int get(String p_section, String p_name, int p_default)
	{
		String strval = get(p_section, p_name);
		int retVal = p_default;
		if (strval != null)
		{
			try
			{
				// Values are already trimmed, so " 42 " reads as 42; empty text, text that does
				// not parse or a number beyond int range gives the default.
				retVal = Integer.parseInt(strval, DECIMAL_RADIX);
			}
			catch (NumberFormatException nf)
			{
				nf.getMessage();
			}
		}
		return retVal;
	}

	/**
	 * returns the long value fetched
	 * from the inifile with respect to
	 * the given section and name
	 * @param p_section java.lang.String
	 * 	the section's name
	 * @param p_name java.lang.String
	 * 	the entry's name of the value searched for
	 * @param p_default long
	 * 	the default value assigned
	 * 	if the entry is not found in
	 * 	the section and name given
	 * @return long
	 * 	returns the default value if the entry is not
	 * 	found in the named section
	 */
	public long get(String p_section, String p_name, long p_default)
	{
		String strval = get(p_section, p_name);
		long retVal = p_default;
		if (strval != null)
		{
			try
			{
				// Same rules as the int form, with long range.
				retVal = Long.parseLong(strval, DECIMAL_RADIX);
			}
			catch (NumberFormatException nf)
			{
				nf.getMessage();
			}
		}
		return retVal;
	}

	/**
	 * returns the boolean value fetched
	 * from the inifile with respect to
	 * the given section and name
	 * @param p_section java.lang.String
	 * 	the section's name
	 * @param p_name java.lang.String
	 * 	the entry's name of the value searched for
	 * @return boolean
	 * 	returns true if the value fetched is a
	 * 	positive number or "true" (any case),
	 * 	else false
	 */
	public boolean getBool(String p_section, String p_name)
	{
		String strval = get(p_section, p_name);
		boolean retVal = false;
		if (strval != null)
		{
			try
			{
				// Any positive number is true, zero and negatives false; otherwise only "true" in
				// any case counts, so "yes" is false.
				retVal = (Long.parseLong(strval, DECIMAL_RADIX) > 0L) ? true : false;
			}
			catch (NumberFormatException nf)
			{
				retVal = (strval.trim()).equalsIgnoreCase("true") ? true : false;
			}
		}
		return retVal;
	}

	/*------------------------------------------------------------+
	 |	put (overloaded)
	 +------------------------------------------------------------*/
	/**
	 * appends a provided Section
	 * @param p_name java.lang.String
	 * 	the Section's name
	 */
	public void put(String p_name)
	{
		// With no entry name, only the section is created.
		put(p_name, null, null);
	}

	/**
	 * appends a provided Entry to the Section
	 * @param p_section java.lang.String
	 * 	the Section's name
	 * @param p_name java.lang.String
	 * 	the entry's name
	 */
	public void put(String p_section, String p_name)
	{
		put(p_section, p_name, "");
	}

	/**
	 * appends a provided Entry to the Section
	 * @param p_section java.lang.String
	 * 	the Section's name
	 * @param p_name java.lang.String
	 * 	the entry's name
	 * @param p_value java.lang.String
	 * 	the entry's value
	 */
	public void put(String p_section, String p_name, String p_value)
	{
		if (p_section == null)
		{
			return;
		}
		// A comment-like name gives a remark probe that never matches, so each such call appends
		// another section.
		IniFileModifier.ReportSection section = new IniFileModifier.ReportSection(p_section);
		int pos = d_sections.indexOf(section);
		if (pos == -1)
		{
			d_sections.add(section);
		}
		else
		{
			section = (IniFileModifier.ReportSection)d_sections.get(pos);
		}
		if (p_name == null)
		{
			return;
		}
		// The pair is joined as name=value and parsed again: both parts are trimmed and split at
		// the first '=', so name a=b with value c is stored as a with value b=c.
		section.put(p_name, ((p_value == null) ? "" : p_value));
	}

	/**
	 * appends a provided Entry to the Section
	 * @param p_section java.lang.String
	 * 	the Section's name
	 * @param p_name java.lang.String
	 * 	the entry's name
	 * @param p_value int
	 * 	the entry's value
	 */
	public void put(String p_section, String p_name, int p_value)
	{
		put(p_section, p_name, String.valueOf(p_value));
	}

	/**
	 * appends a provided Entry to the Section
	 * @param p_section java.lang.String
	 * 	the Section's name
	 * @param p_name java.lang.String
	 * 	the entry's name
	 * @param p_value long
	 * 	the entry's value
	 */
	public void put(String p_section, String p_name, long p_value)
	{
		put(p_section, p_name, String.valueOf(p_value));
	}

	/**
	 * stores the Hashtable as a section to the inifile
	 * existing entries with the same name are changed
	 * non-existing entries are added
	 * unreferenced entries are left unchanged
	 * @param p_section java.lang.String
	 * 	the section's name
	 * @param p_values java.util.Hashtable
	 * 	the hashtable to be saved
	 */
	public void put(String p_section, Hashtable p_values)
	{
		put(p_section); /* if needed
						 creates an empty section;
						 if existing, nothing is done */
		if (p_values == null)
		{
			return;
		}
		java.util.Enumeration keys = p_values.keys();
		String key;

		while (keys.hasMoreElements())
		{
			synchronized(p_values)
			{
				key = (String)keys.nextElement();
			}
			// Each pair goes through put, so names already present, ignoring case, are updated in
			// place.
			put(p_section, key, (String)p_values.get(key));
		}
	}

	/*------------------------------------------------------------+
	 |	remove
	 +------------------------------------------------------------*/
	/**
	 * removes an entry
	 * @param p_section java.lang.String
	 * 	the section's name
	 * @param p_name java.lang.String
	 * 	the entry's name
	 */
	public void remove(String p_section, String p_name)
	{
		// Only the first named section with this name is searched.
		int pos = d_sections.indexOf(new IniFileModifier.ReportSection(p_section));
		if (pos == -1)
		{
			return;
		}
		((IniFileModifier.ReportSection)d_sections.get(pos)).remove(p_name);
	}

	/**
	 * removes a section and
	 * all its entries
	 * @param p_section java.lang.String
	 * 	the section's name
	 */
	public void remove(String p_section)
	{
		// List.remove drops only the first matching section; later ones with the same name stay.
		d_sections.remove(new IniFileModifier.ReportSection(p_section));
	}

	/*------------------------------------------------------------+
	 |	toString
	 +------------------------------------------------------------*/
	public String toString()
	{
		// Remark sections and remark lines render as empty here, so this differs from the saved
		// text.
		StringBuffer buffered = new StringBuffer();
		java.util.Iterator iter = d_sections.iterator();
		IniFileModifier.ReportSection section;

		while (iter.hasNext())
		{
			synchronized(this)
			{
				section = (IniFileModifier.ReportSection)iter.next();
			}
			buffered.append(section.toString());
		}
		return new StringBuffer().append("IniFile::\n").append(buffered.toString()).toString();
	}


/* privates **********************************************************
*********************************************************************/
	/*
	 | internal class for comfort
	 */
	static final class ReportSection
	{
		/**
		 * One section: its header plus its lines in file order. The remark section holds the lines
		 * before the first header and writes them back verbatim.
		 */
		private boolean d_remark; /* true if the line is a remark */
		private String    d_name;  /* name of the section in this INI-file */
		private String    d_line;  /* private dump of this section */
		private java.util.List  d_values;

		ReportSection(String p_name)
		{
			d_remark = false;
			d_name = "";
			d_values = new java.util.Vector();
			d_line = p_name;
			if (d_line == null)
			{
				d_line = "";
			}
			setName(d_line);
		}

		protected void write(java.io.DataOutputStream dos) throws java.io.IOException
		{
			if (dos == null)
			{
				return;
			}
			try
			{
				if (!d_remark)
				{
					// Named sections are rewritten from the name, so surrounding whitespace on the
					// header line is lost.
					d_line = new StringBuffer().append("[").append(d_name).append("]").toString();
				}
				// getBytes uses the platform default charset; lines end with a bare newline.
				dos.write(new StringBuffer().append(d_line).append("\n").toString().getBytes());
				IniFileModifier.ReportValue value;
				
				for (java.util.Iterator iter = d_values.iterator(); iter.hasNext() ; value.write(dos))
				{
					synchronized(this)
					{
						value = (IniFileModifier.ReportValue)iter.next();
					}
				}
			}
			catch (java.io.IOException e)
			{
				log("writeSection:"+e);
				throw e;
			}
		}

		public int size()
		{
			int count = 0;
			IniFileModifier.ReportValue value;
			
			for (java.util.Iterator iter = d_values.iterator(); iter.hasNext() ; )
			{
				synchronized(this)
				{
					value = (IniFileModifier.ReportValue)iter.next();
				}
				if (!value.isRemark())
				{
					count++;
				}
			}
			return count;
		}

		public java.util.Iterator elements()
		{
			return d_values.iterator();
		}

		public void put(IniFileModifier.ReportValue p_rv)
		{
			if (p_rv == null)
			{
				return;
			}
			// An entry equal by name, ignoring case, keeps its position and original name case and
			// only takes the new value; remark lines equal only themselves and are always
			// appended.
			int pos = d_values.indexOf(p_rv);
			if (pos == -1)
			{
				d_values.add(p_rv);
			}
			else
			{
				IniFileModifier.ReportValue value = (IniFileModifier.ReportValue)d_values.get(pos);
				value.setValue(p_rv.getValue());
			}
		}

		public void put(String p_name, String p_value)
		{
			put(new IniFileModifier.ReportValue(new StringBuffer().append(p_name).append("=").append(p_value).toString()));
		}

		public void remove(String p_name)
		{
			// The probe is name=, so a name that itself contains '=' or looks like a comment
			// removes nothing.
			d_values.remove(new IniFileModifier.ReportValue(new StringBuffer().append(p_name).append("=").toString()));
		}

		public int hashCode()
		{
			// Consistent with equals: names hash lower-cased, remarks by identity.
			return (!d_remark) ? d_name.toLowerCase().hashCode() : super.hashCode();
		}

		public boolean equals(Object p_obj)
		{
			if (!(p_obj instanceof IniFileModifier.ReportSection))
			{
				return false;
			}
			IniFileModifier.ReportSection other = (IniFileModifier.ReportSection)p_obj;
			// Remarks are equal only to themselves, so they never merge or match a lookup.
			return (this == other) || (!d_remark && !other.d_remark && d_name.equalsIgnoreCase(other.d_name));
		}

		public String toString()
		{
			if (d_remark)
			{
				return "";
			}
			StringBuffer buffered = new StringBuffer(new StringBuffer().append("[").append(d_name).append("]\n").toString());
			java.util.Iterator iter = d_values.iterator();
			
			while (true)
			{
				synchronized(d_values)
				{
					if(iter.hasNext())
						buffered.append(((IniFileModifier.ReportValue)iter.next()).toString());
					else
						break;
				}
			}
			return buffered.toString();
		}

		public boolean isRemark()
		{
			return d_remark;
		}

		public String getName()
		{
			return d_name;
		}

		public void setName(String p_name)
		{
			p_name = p_name.trim();
			// rem alone or followed by whitespace, in any case, marks a remark; remark as one word
			// does not.
			if ( ((p_name.toLowerCase()).matches("rem(\\s.*)?")) ||
			     (p_name.startsWith("#")) ||
			     (p_name.startsWith(";")) ||
			     (p_name.startsWith("//")) )
			{
				d_remark = true;
			}
			else
			{
				d_remark = false;
			}
			// For a remark the name is left as it was, which is "" after the constructor.
			if (!d_remark)
			{
				d_name = p_name;
				// One bracket is stripped at each end after trimming, so [ Db ] names the section
				// " Db " with the inner spaces kept.
				if (d_name.startsWith("["))
				{
					d_name = d_name.substring(1);
				}
				if (d_name.endsWith("]"))
				{
					d_name = d_name.substring(0, d_name.length()-1);
				}
			}
		}

		private void log(String s)
		{
			System.out.println(new StringBuffer().append("ReportSection::").append(s).toString());
		}

	} // eo class


	/*
	 | internal class for comfort
	 | an entry consists of:
	 | key / name
	 | value
	 | available representation is:   key=value (equals)
	 */
	static final class ReportValue
	{
		private boolean d_remark; /* true if the line is a remark
						 or contains no '=' */
		private String    d_name;  /* name of the entry in this INI-file */
		private String    d_value; /* this entry's value in this INI-file */
		private String    d_line;  /* private dump of this value-entry */

		ReportValue(String p_name)
		{
			d_remark = false;
			d_name = "";
			d_value = "";
			d_line = p_name;
			if (d_line == null)
			{
				d_line = "";
			}
			// The rem test runs on the trimmed line and is case-sensitive, while the '#', ';' and
			// '//' tests look at the untrimmed line; so "  #a=b" is an entry named #a, and "REM
			// x=1" an entry named "REM x".
			if ( ((d_line.trim()).matches("rem(\\s.*)?")) ||
			     (d_line.startsWith("#")) ||
			     (d_line.startsWith(";")) ||
			     (d_line.startsWith("//")) ||
				 (d_line.indexOf("=") == -1) )
			{
				d_remark = true;
			}
			if (!d_remark)
			{
				int posequ = d_line.indexOf("=");
				// Split at the first '=', both sides trimmed: "a = b=c" gives name a and value
				// b=c; "key=" gives an empty value.
				if (posequ+1 < d_line.length())
				{
					d_value = (d_line.substring(posequ+1)).trim();
				}
				d_name = (d_line.substring(0, posequ)).trim();
			}
		}

		protected void write(java.io.DataOutputStream dos) throws java.io.IOException
		{
			try
			{
				if (!d_remark)
				{
					// Entries are rewritten without spaces, so "key = 5" is saved as key=5; remark
					// lines are written as read.
					d_line = new StringBuffer().append(d_name).append("=").append(d_value).toString();
				}
				dos.write(new StringBuffer().append(d_line).append("\n").toString().getBytes());
			}
			catch (java.io.IOException e)
			{
				log("writeValue:"+e);
				throw e;
			}
		}

		public int hashCode()
		{
			return (!d_remark) ? d_name.toLowerCase().hashCode() : super.hashCode();
		}

		public boolean equals(Object p_obj)
		{
			if (!(p_obj instanceof IniFileModifier.ReportValue))
			{
				return false;
			}
			IniFileModifier.ReportValue other = (IniFileModifier.ReportValue)p_obj;
			return (this == other) || (!d_remark && !other.d_remark && d_name.equalsIgnoreCase(other.d_name));
		}

		public String toString()
		{
			return (!d_remark) ? new StringBuffer().append(d_name).append("=").append(d_value).append("\n").toString() : "";
		}

		public boolean isRemark()
		{
			return d_remark;
		}

		public String getName()
		{
			return d_name;
		}

		public void setName(String p_name)
		{
			d_name = p_name;
			if (d_name == null)
			{
				d_name = "";
			}
		}

		public String getValue()
		{
			return d_value;
		}

		public void setValue(String p_value)
		{
			// null becomes "", so write never prints null.
			d_value = p_value;
			if (d_value == null)
			{
				d_value = "";
			}
		}

		private void log(String s)
		{
			System.out.println(new StringBuffer().append("ReportValue::").append(s).toString());
		}

	} // eo class

	/**
	 * writes a log entry to stdout
	 */
	private void log(String p_logEntry)
	{
		// The hex hash tells messages from different instances apart.
		System.out.println(new StringBuffer().append("IniFileModifier::").append(p_logEntry).append(" 0x").append(Integer.toHexString(this.hashCode())).toString());
	}

	/**
	 * checks the inifile's existance
	 * @param p_name java.lang.String
	 * 	the filename to search for
	 * @return boolean
	 * 	returns true if file exists, else false
	 */
	public static boolean existsFile(String p_name)
	{
		// Also true for a directory of that name.
		return ((new java.io.File(p_name)).exists());
	}
} // eo class with Contents (aka nested classes)
