/*
 * Collects the tokens received through putToken into one logical line at a time, then parses that
 * line as either a section header or a body line and passes the parsed pieces to the
 * IniParserClient given at construction. Token types and values sit in two parallel lists that
 * putToken fills and handleLine consumes. Both lists are cleared after each dispatched line, so
 * nothing carries over from one line to the next. Reading past the end of a line reports an
 * end-of-line token, which lets the grammar methods peek ahead without bounds checks.
 */
package nl.cyrofen.util.inifile;

import java.util.ArrayList;
import java.util.List;

/**
 * Transforms tokens received into an ini-region.
 *
 * Token types: 1 '=', 2 ',', 3 ':', 4 '[', 5 ']', 6 end of line,
 * 7 ini string, 8 comment, 9 end-of-line comment, 10 quoted string,
 * 11 end of file.
 */

class IniParser implements IniTokenizerClient {
  private IniParserClient client;
  /**
   * Parallel lists: index i of lineTokenTypes (a boxed Integer) and of lineTokenValues describe
   * the same token of the current line.
   */
  private List lineTokenTypes = null;
  private List lineTokenValues = null;

  IniParser(IniParserClient client) {
    this.client = client;
    lineTokenTypes = new ArrayList();
    lineTokenValues = new ArrayList();
  }

  public void putToken(int c, String value) throws IniException {
      // End of file is treated like end of line, so a last line without a line break is still
      // parsed, and a line with no tokens (a blank line) produces no callback.
      if (c == TOKEN_ENDOFLINE || c == TOKEN_EOF) {
	  if (lineTokenTypes.size() > 0) {
	      // An explicit end-of-line token is appended so the grammar methods find the terminator
	      // they check for as the last type.
	      lineTokenTypes.add(new Integer(TOKEN_ENDOFLINE));
	      lineTokenValues.add(null);
	      handleLine();
	      lineTokenTypes.clear();
	      lineTokenValues.clear();
	  }
      } else {
	  lineTokenTypes.add(new Integer(c));
	  lineTokenValues.add(value);
      }
  }

  private int getType(int i) {
    // Indexes past the end yield TOKEN_ENDOFLINE, so a lookahead such as getType(pos+1) on the
    // last token reads as end of line instead of throwing.
    if (getLength() > i) {
      return ((Integer)(lineTokenTypes.get(i))).intValue();
    }
    return TOKEN_ENDOFLINE;
  }
  private String getValue(int i) {
    if (getLength() > i) {
      return (String)lineTokenValues.get(i);
    }
    return null;
  }

  private int getLength() {
    return lineTokenTypes.size();
  }

  private void handleLine () throws IniException {
    // A line is either a section-header or a inifile-line
    if (getType(0) == TOKEN_BRACKETOPEN) { 
      handleIniHeader();
    } else {
      // A comment token may precede a header, so a comment followed by '[' still counts as a
      // header; every other line, including one holding only a comment, goes to handleIniLine.
      if (   getType(0) == TOKEN_COMMENT 
	  && getType(1) == TOKEN_BRACKETOPEN
	  ) {
	handleIniHeader();
      } else {
        handleIniLine();
      }
    }
  }

  private void handleIniHeader () throws IniException {
    // sectionhdr ::= [ COMMENT ] '[' name [ ':' arg { ',' arg } ] ']' [ EOLCOMMENT ]
    // arg ::= argname [ '=' argvalue ]
    int pos = 0;
    String comment = null;
    String header = null;
    List args = new ArrayList();
    String eolcomment = null;

    if ( getType(pos) == TOKEN_COMMENT ) {
      comment = getValue(pos++);
    }
    if (   getType(pos) == TOKEN_BRACKETOPEN
	&& getType(pos+1) == TOKEN_VALUE
	) {
      header = getValue(pos+1);
    } else {
      throw new IniException("expected a '[' followed by the sectionname");
    }
    pos += 2;
    // Arguments are optional. "[name:]" with no name after the colon leaves haveId false, skips
    // the loop and is accepted with an empty argument list.
    if (   getType(pos) == TOKEN_COLON
	) {
      boolean haveId;
      String argname;
      String argvalue;
      pos++;
      // After each argument a comma demands another name, so "[s:a,]" throws "argument name
      // expected".
      haveId = getType(pos) == TOKEN_VALUE;
      while (haveId) {
	if (getType(pos) != TOKEN_VALUE) {
	  throw new IniException("argument name expected");
	}
	argname = getValue(pos++);
	argvalue = null;
	if (getType(pos) == TOKEN_EQUAL) {
	  pos++;
	  if (getType(pos) != TOKEN_VALUE) {
	    throw new IniException("argument value expected");
	  }
	  argvalue = getValue(pos++);
	}
	// Each argument is stored as a two-element list [name, value], with value null when no '=' was
	// given; IniSection.getArgName and getArgValue read these two positions.
	List nv = new ArrayList(2);
	nv.add(argname);
	nv.add(argvalue);
	args.add(nv);
	haveId = getType(pos) == TOKEN_COMMA;
	if (haveId) {
	  pos++;
	}
      }
    } // name : arg = value , ...

    if (getType(pos++) != TOKEN_BRACKETCLOSE) {
      throw new IniException("expected ] to close section header");
    }
    if (getType(pos) == TOKEN_EOLCOMMENT) {
      eolcomment = getValue(pos++);
    }
    if (getType(pos) != TOKEN_ENDOFLINE) {
      throw new IniException("unexpected items after ]");
    }
    client.iniSectionHeader(comment, header, args, eolcomment);
  }

  /**
   * Puts a backslash before every double quote, so the text a"b becomes a\"b.
   */
  private String escapeQuotes(String value) {
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<value.length(); i++) {
      char c = value.charAt(i);
      if (c == '"') {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  private void handleIniLine () throws IniException {
  // iniline ::= [ COMMENT ] id-list [ '=' value-list ] [ EOLCOMMENT ]
  // id-list ::= [ ID ] { ',' [ ID ] }
  // value-list ::= value { ',' value }
    int pos = 0;
    String comment = null;
    List nid = new ArrayList();
    List nvpairs = new ArrayList();
    boolean haveid;
    boolean havevalue;
    String value = null;
    String eolcomment = null;

    if (getType(pos) == TOKEN_COMMENT) {
      comment = getValue(pos++);
    }
    haveid = true;
    // Each pass yields one name. An empty slot before a comma, before the end or before an
    // end-of-line comment adds null, so ",b" gives [null, "b"] and "a," gives ["a", null].
    while (haveid) {
      if (   getType(pos) == TOKEN_VALUE
          || getType(pos) == TOKEN_STRING ) {
	nid.add(getValue(pos++));
      } else if (   getType(pos) == TOKEN_COMMA
                 || getType(pos) == TOKEN_ENDOFLINE
                 || getType(pos) == TOKEN_EOLCOMMENT
                 ) {
	nid.add(null);
      } else {
	throw new IniException("expected name");
      }
      haveid = getType(pos) == TOKEN_COMMA;
      if (haveid) {
	pos++;
      }
    }
    if (getType(pos) == TOKEN_EQUAL) { // value specified
      pos++;
      // An '=' followed directly by the end of the line gives an empty value list instead of an
      // error.
      havevalue = getType(pos) != TOKEN_ENDOFLINE;
      while (havevalue) {
	value = "";
	if (   getType(pos) == TOKEN_VALUE
            || getType(pos) == TOKEN_STRING
            ) {
          // Adjacent value and string tokens join into one value. The first is appended as is; a
          // string token after text already collected is wrapped in double quotes with its inner
          // quotes escaped, so the tokens a and b"c build a"b\"c".
          while(   getType(pos) == TOKEN_VALUE
                || getType(pos) == TOKEN_STRING ) {
            if (getType(pos) == TOKEN_STRING && !value.equals("")) {
              value += '"'+escapeQuotes(getValue(pos++))+'"';
            } else {
              value += getValue(pos++);
            }
          }
	} else {
	  throw new IniException("expected string or value"+getType(pos));
	}
	nvpairs.add(value);

	havevalue = getType(pos) == TOKEN_COMMA;
	if (havevalue) {
	  pos++;
	}
      }
    } // value specified
    if (getType(pos) == TOKEN_EOLCOMMENT) {
      eolcomment = getValue(pos++);
    }

    // Anything left after the optional end-of-line comment is rejected.
    if (getType(pos++) != TOKEN_ENDOFLINE) {
      throw new IniException("not a legal iniline");
    }
    client.iniSectionBodyLine(comment, nid, nvpairs, eolcomment);
  }
}
