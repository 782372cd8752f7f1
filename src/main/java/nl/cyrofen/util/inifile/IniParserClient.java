package nl.cyrofen.util.inifile;

import java.util.List;

/**
 * Interface to get data that the parser has parsed.
 */

interface IniParserClient {
  /**
   * Each argument is a two-element list [name, value]. The value is null when no '=' was given.
   */
  public void iniSectionHeader(String comment, String header, List arguments, String eolcomment) throws IniException;
  /**
   * Entries in idl are null for empty id slots.
   */
  public void iniSectionBodyLine(String comment, List idl, List nvl, String eolcomment) throws IniException;
}
