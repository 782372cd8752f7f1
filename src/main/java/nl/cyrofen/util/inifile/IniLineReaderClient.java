package nl.cyrofen.util.inifile;

/** 
  * Client of IniLineReader.
  * This interface is used to interact with the client.
  */

interface IniLineReaderClient {
  /** line == null signals end of file.
   */
  public void line(StringBuffer token) throws IniException;
}
