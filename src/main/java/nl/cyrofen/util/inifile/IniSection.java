/*
 * Holds one parsed section: its header name, optional leading and end-of-line comments, the header
 * arguments, and the IniLine objects of its body in file order. Lookups and updates scan the lines
 * in order and stop at the first line that answers. write prints the header and then the body as
 * text.
 */
package nl.cyrofen.util.inifile;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A section of ini lines.
 * Usualy has a name, but sometimes a line-ident can be easier.
 */

public class IniSection {
  private String name;
  private String comment;
  private String eolcomment;
  private List args;
  private List lines;

  /**
   * Create a section with given name.
  */
  public IniSection(String comment, String linename, List arguments, String eolcomment) {
    // linename must not be null, because new String(null) throws; either comment may be null, and
    // write then leaves it out.
    this.name = new String(linename);
    this.comment = comment != null ? new String(comment) : null;
    this.eolcomment = eolcomment != null ? new String(eolcomment) : null;
    // The argument list is kept as passed, not copied. Each entry must be a two-element List
    // [name, value], as IniParser builds it.
    this.args = arguments;
    this.lines = new ArrayList();
  }

  public void addLine(IniLine line) {
    lines.add(line);
  }

  public String name() {
    return name;
  }

  public Iterator lines() {
    return lines.iterator();
  }

  public Iterator arguments() {
    return args.iterator();
  }
  public int sizeArgs() {
      return args.size();
  }
  /**
   * i must be below sizeArgs(); the value may be null for an argument written without '='.
   */
  public String getArgName(int i) {
      return (String)((List)args.get(i)).get(0);
  }
  public String getArgValue(int i) {
      return (String)((List)args.get(i)).get(1);
  }



  public String ident() {
    return name;
  }
  
  /**
   * Sets a single key to a value.
   *
   * @param key - ',' separated list, for example "key1,key2,..."
   * @param value - ',' separated list, for example "value1,value2,..."
   */
  public boolean setValue(String key, String value) {
    boolean done = false;

    // try to change existing line(s)
    for (Iterator iter = this.lines(); iter.hasNext() && !done;) {
      IniLine line = (IniLine)iter.next();
      done = line.setValue(key, value);
    }

    if (!done) {
      // add line as last line of this section
      List lst_key   = new ArrayList();
      // StringTokenizer skips empty pieces, so the key "a,,b" yields two keys, not three.
      for (StringTokenizer st = new StringTokenizer(key,","); st.hasMoreElements();) {
        lst_key.add(st.nextToken());
      }
      List lst_value = new ArrayList();
      for (StringTokenizer st = new StringTokenizer(value,","); st.hasMoreElements();) {
        lst_value.add(st.nextToken());
      }
      // Appended lines get empty strings as both comments.
      this.addLine(new IniLine("", lst_key, lst_value, ""));
    }
    // Returns true whether an existing line changed or a new line was added.
    return true;
  }

  public String getValue(String key) {
    // search existing line(s)
    String value = null;
    // Lines are asked in order and the first non-null value wins; null means no line answered for
    // the key.
    for (Iterator iter = this.lines(); iter.hasNext() && value == null;) {
      IniLine line = (IniLine)iter.next();
      value = line.getValue(key);
    }
    return value;
  }

  public void write(PrintWriter out) {
      
    if (comment != null) {
      out.print(comment);
    }
    out.print("["+name);
    // The first argument is preceded by ':' and each later one by ',', giving for example
    // [name:a=1,b].
    String sep = ":";
    for (Iterator iter = args.iterator(); iter.hasNext();) {
      String argname;
      String argvalue;
      out.print(sep);
      if (":".equals(sep)) {
	 sep = ",";
      }
      List nv = (ArrayList)iter.next();
      argname = (String)nv.get(0);
      argvalue = (String)nv.get(1);
      if (    argvalue == null
	   ) {
         IniFile.writeValue(out, argname);
      } else {
         IniFile.writeValue(out, argname);
	 out.print("=");
         IniFile.writeValue(out, argvalue);
      }
    }
    out.print("]");
    if (eolcomment != null) {
       out.print(eolcomment);
    }
    out.println("");
    for (Iterator iter = this.lines(); iter.hasNext();) {
      IniLine line = (IniLine)iter.next();
      line.write(out);
    }
    // A blank line follows the body of each section.
    out.println("");
  }

}
