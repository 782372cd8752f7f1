package nl.cyrofen.util.inifile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
* Contains/represents/reads/writes complete IniFiles
* @see IniLine
* @see IniSection
*/
public class IniFile implements IniParserClient
{

/**
 * Constructs an empty IniFile
 */
public IniFile()
{

}

/**
 * Constructs and reads a Initfile from an existing reader.
 * @exception IniException thrown, if an error occurs
 * @param r     the reader to read the file from
 */
public IniFile(Reader r)
		throws IniException
{
	this();
	read(r);
}

/**
 * Constructs and reads a Initfile from an existing stream.
 * @exception IniException thrown, if an error occurs
 * @param r     the stream to read the file from
 */
public IniFile(InputStream r)
		throws IniException
{
	// Decodes the stream with the platform's default charset.
	this(new InputStreamReader(r));
}


/**
 * Reads the inifile from a reader
 * @param r the Reader to read from
 */
synchronized
public void read(Reader r)
	throws IniException
{
	// connects the ParserClient
	IniParser    parser    = new IniParser(this);
	// The line reader feeds the tokenizer, which feeds the parser, which calls iniSectionHeader
	// and iniSectionBodyLine on this object. Sections are appended to those already held, not
	// replaced.
	IniTokenizer tokenizer = new IniTokenizer(parser);
	IniLineReader reader    = new IniLineReader(tokenizer,r);
	reader.read();
}


/**
 * Writes the contents to a Writer
 * @param p the stream to write to
 */
public void write(PrintWriter p)
{
	Iterator it = sections.iterator();
	while (it.hasNext()) {
		IniSection s = (IniSection)it.next();
		s.write(p);
	}
}

/**
 * just a lazy helper that writes to stdout.
 */
public void write()
{
	// Autoflushing writer on standard output; it is not closed, so System.out stays usable.
	PrintWriter p = new PrintWriter(System.out, true);
	Iterator it = sections.iterator();
	while (it.hasNext()) {
		IniSection s = (IniSection)it.next();
		s.write(p);
	}
}

/**
 * Returns a Section with a given Name
 * @param s the name of the requested Section
 * @return The section requested or null, if it does not exist
 */
public IniSection getSection(String s)
{
	Iterator it = sections.iterator();
	while (it.hasNext()) {
		IniSection ns = (IniSection)it.next();
		// Case-sensitive; with repeated names the first section wins.
		if (ns.name().equals(s)) {
			return ns;
		}
	}
	return null;
}
/**
 * Returns a Section with a given Name
 * ignores the case
 * @param s the name of the requested Section
 * @return The section requested or null, if it does not exist
 */
public IniSection getSectionIgnoreCase(String s)
{
	Iterator it = sections.iterator();
	while (it.hasNext()) {
		IniSection ns = (IniSection)it.next();
		if (ns.name().equalsIgnoreCase(s)) {
			return ns;
		}
	}
	return null;
}


public boolean setValue(String section, String key, String value)
{
	boolean found=false;
	IniSection iniSection = null;
	Iterator it = sections.iterator();
	// A matching section that lacks the key does not stop the search, so a later section of the
	// same name can take the value.
	while (it.hasNext() && !found) {
		iniSection=(IniSection) it.next();
		if (iniSection.name().equalsIgnoreCase(section)) {
			found=iniSection.setValue(key, value);
		}
	}
	return found;
}

public String getValue(String section, String key)
{
	boolean found=false;
	String value=null;
	IniSection iniSection = null;
	Iterator it = sections.iterator();
	while (it.hasNext() && !found) {
		iniSection=(IniSection) it.next();
		if (iniSection.name().equalsIgnoreCase(section)) {
			value=iniSection.getValue(key);
			// A key with no values yields "", which still counts as found.
			found=(value != null);
		}
	}
	return value;
}

//-------------------------------------------------------------
//- Iterator returns the Sections
//-------------------------------------------------------------
public Iterator iterator()
{

	return sections.iterator();
}

//- -------------------------------------------------------------
//- methods for the ParserClient
//- -------------------------------------------------------------
public void iniSectionBodyLine
(String comment, List names, List values, String eolcomment)
		throws IniException
{

	// A body line before any header is rejected.
	if (cursec==null)
		throw new IniException("no initial sectionheader found");
	IniLine       il = new IniLine(comment,names,values,eolcomment);
	cursec . addLine (il);
}

public void iniSectionHeader
(String comment, String header, List arguments, String eolcomment)
		throws IniException
{
	// Every header starts a new section, even if its name repeats.
	cursec = new IniSection(comment,header,arguments,eolcomment);
	sections.add (cursec);
}

public boolean equals(Object o)
{
	// Equal exactly when both serialise to the same text; each call writes the whole file again.
	if (o instanceof IniFile)
		return text().equals(((IniFile) o).text());
	return false;
}

public int hashCode()
{
	return text().hashCode();
}

// the file as write(PrintWriter) writes it
private String text()
{
	java.io.StringWriter out = new java.io.StringWriter();
	PrintWriter p = new PrintWriter(out);
	write(p);
	p.flush();
	return out.toString();
}


//-------------------------------------------------------------
//- additional privates and variavles
//-------------------------------------------------------------
private List         sections = new ArrayList();  // Liste aller Sections
private IniSection   cursec;                // aktuelle SectionHeader

/**
 * Backslashes and quotes get a backslash, and the whole value is quoted if it holds any listed
 * character or a space or tab, e.g. a b is written "a b" and abc stays abc.
 */
static public void writeValue (PrintWriter p, String s)
{
	StringBuffer   sb      = new StringBuffer();
	boolean doquot = false;
	for (int i=0; i<s.length(); i++) {
		char c=s.charAt(i);
		if ("\\\"[]^$*+:=\t ".indexOf(c)>=0) doquot=true;
		if (c=='"' ||c=='\\') sb . append('\\');
		sb . append (c);
	}
	if (doquot) {
		p . print ('"');
		p . print (sb);
		p . print ('"');
	} else {
		p . print (sb);
	}
}
}
