/*
 * Tests the ini readers and writers. IniFile is parsed from a Reader, changed, written and parsed
 * again. IniProperties reads one section of the shared file set through static setters.
 * IniFileModifier loads, changes and saves a file on disk. IniSectionDbData turns row text into
 * timestamps and back. Each disk test writes its own file into a temporary folder made for that
 * test.
 */
package nl.cyrofen.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import nl.cyrofen.util.inifile.IniFile;
import nl.cyrofen.util.inifile.IniFileModifier;
import nl.cyrofen.util.inifile.IniSectionDbData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Read, change and write ini files. */
public class IniFilesTest
{
  /**
   * As a plain rule, this folder is made anew for each test and deleted after it.
   */
  @Rule public TemporaryFolder d_dir = new TemporaryFolder();

  static final String INI = "[servertypes]\noracle = nl.cyrofen.rdbms.Oracle, a.Driver\n"
    + "[server.oracle]\nOne = host,1521,SID\n";

  @Test public void iniFileReadsChangesAndWrites() throws Exception
  {
    IniFile ini = new IniFile(new StringReader(INI));
    // Section names match without regard to case, so "Server.Oracle" finds [server.oracle].
    assertEquals("host,1521,SID", ini.getValue("Server.Oracle", "One"));
    assertTrue(ini.setValue("server.oracle", "One", "other,1522,X"));
    // setValue returns false for a section that does not exist, and does not create one.
    assertFalse("no such section", ini.setValue("beat", "key", "set"));
    StringWriter out = new StringWriter();
    ini.write(new PrintWriter(out, true));
    IniFile again = new IniFile(new StringReader(out.toString()));
    assertEquals("other,1522,X", again.getValue("server.oracle", "One"));
    // After the round trip the space after the comma is gone, so the value reads
    // "nl.cyrofen.rdbms.Oracle,a.Driver".
    assertEquals("nl.cyrofen.rdbms.Oracle,a.Driver", again.getValue("servertypes", "oracle"));
    // equals and hashCode go by content. Two parses of the same text are equal with equal hashes,
    // while the text with the old One value differs.
    assertEquals(again, new IniFile(new StringReader(out.toString())));
    assertEquals(again.hashCode(), new IniFile(new StringReader(out.toString())).hashCode());
    assertFalse("other values", again.equals(new IniFile(new StringReader(INI))));
  }

  @Test public void iniPropertiesReadASectionOfTheSharedFile() throws Exception
  {
    File file = d_dir.newFile("test.ini");
    FileWriter w = new FileWriter(file);
    w.write(INI);
    w.close();
    // The file name and the ignore-case flag are static and shared by every IniProperties. The
    // finally block undoes both so the state does not carry into other tests.
    IniProperties.setFilename(file.getPath());
    IniProperties.setIgnoreCase(true);
    try {
      IniProperties servers = new IniProperties("SERVER.ORACLE", IniProperties.class);
      assertEquals("host,1521,SID", servers.getProperty("one"));
      // A missing section gives null for any key instead of throwing.
      assertNull(new IniProperties("nosuchsection", IniProperties.class).getProperty("one"));
    } finally {
      IniProperties.setIgnoreCase(false);
      IniProperties.resetIniFile();
      IniProperties.setFilenames(null);
    }
  }

  @Test public void iniFileModifierPutsRemovesAndSaves() throws Exception
  {
    File file = d_dir.newFile("beat.ini");
    FileWriter w = new FileWriter(file);
    w.write("; comment\n[beat]\nkey=unset\n[servers]\n");
    w.close();
    IniFileModifier ini = new IniFileModifier(file.getPath());
    assertEquals("unset", ini.get("beat", "key"));
    ini.put("beat", "key", "set");
    // put takes an int, and get with a default of 0 returns it as an int after the save and
    // reload. put on the absent section aggrdata creates that section.
    ini.put("servers", "host", 5);
    ini.put("aggrdata", "days", "14");
    // The values are visible only through a new modifier on the same path after save returns true.
    assertTrue(ini.save());
    IniFileModifier again = new IniFileModifier(file.getPath());
    assertEquals("set", again.get("beat", "key"));
    assertEquals(5, again.get("servers", "host", 0));
    assertEquals("14", again.get("aggrdata", "days"));
    again.remove("servers", "host");
    again.save();
    // remove takes effect in the file only after save; a fresh load then gives null.
    assertNull(new IniFileModifier(file.getPath()).get("servers", "host"));
  }

  @Test public void iniFileModifierKeepsLeadingCommentsRemoteNamesAndNonAsciiText() throws Exception
  {
    File file = d_dir.newFile("remote.ini");
    FileWriter w = new FileWriter(file);
    w.write("; leading comment\n\n[remote]\nremotehost = db01\n");
    w.close();
    IniFileModifier ini = new IniFileModifier(file.getPath());
    // The key remotehost starts with "rem" and must still be read as an ordinary key.
    assertEquals("a key that begins with rem", "db01", ini.get("remote", "remotehost"));
    ini.put("remarks", "note", "caf\u00e9");
    assertEquals(0, ini.size("nosuchsection"));
    assertTrue(ini.save());
    // save must keep the leading comment, the blank line and the first section header exactly as
    // written.
    String saved = new String(java.nio.file.Files.readAllBytes(file.toPath()));
    assertTrue(saved, saved.startsWith("; leading comment\n\n[remote]\n"));
    IniFileModifier again = new IniFileModifier(file.getPath());
    assertEquals("caf\u00e9", again.get("remarks", "note"));
    // size counts the keys in a section: 0 for a missing one and 1 for remarks after one put.
    assertEquals(1, again.size("remarks"));
  }

  @Test public void dbDataTimestampsRoundTripInUtc() throws Exception
  {
    java.util.TimeZone zone = java.util.TimeZone.getDefault();
    // Amsterdam's offset from UTC is not zero, so a conversion through local time would shift the
    // hour. The finally block restores the caller's zone.
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Amsterdam"));
    try {
      IniFile ini = new IniFile(new StringReader("[Data]\ncolumns = timestamp\nrow1 = 2026-12-10 08:00:00\n"));
      IniSectionDbData data = new IniSectionDbData(ini.getSection("Data"));
      java.sql.Timestamp read = (java.sql.Timestamp) data.getRow("Data", 1).get(0);
      // The text written back must equal the text read: for example "08:00:00" stays "08:00:00"
      // and does not become 07:00 or 09:00.
      assertEquals("2026-12-10 08:00:00", IniSectionDbData.getTimestamp(read));
    } finally {
      java.util.TimeZone.setDefault(zone);
    }
  }

  @Test public void iniFileModifierComparesKeyNamesWithoutCase() throws Exception
  {
    File file = d_dir.newFile("stock.ini");
    FileWriter w = new FileWriter(file);
    w.write("[stock]\napples = 9\n");
    w.close();
    IniFileModifier ini = new IniFileModifier();
    // reload on an empty modifier returns true when the file is read.
    assertTrue(ini.reload(file.getPath()));
    assertEquals("9", ini.get("stock", "APPLES"));
    assertEquals(9, ini.get("STOCK", "Apples", 0));
    // Lookups ignore case, while the key map keeps the key as written in the file, "apples".
    assertTrue(ini.get("stock").containsKey("apples"));
  }
}
