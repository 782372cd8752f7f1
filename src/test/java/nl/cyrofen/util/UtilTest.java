/*
 * Tests assorted nl.cyrofen.util helpers on fixed inputs with exact expected results. It covers
 * Schedule due times, Graph ordering and cycle checks, EscapedStringTokenizer, FileUtils commands
 * and file checks, and the joining readers MultiFileReader and SequenceReader. It also covers
 * Table lookups through TableManager and PropertiesEx. Files come from write into a temporary
 * folder for each test, and table rows come from row.
 */
package nl.cyrofen.util;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Schedules, graphs, tokens, files and commands, readers,
 *  tables and properties. */
public class UtilTest
{
  @Rule public TemporaryFolder d_dir = new TemporaryFolder();

  @Test public void scheduleIsDueAtTheNextMatchingTime()
  {
    // Minute 30 and hour 14 are set and every other field is DONTCARE, so the schedule is due at
    // 14:30 each day.
    Schedule daily = new Schedule(30, 14, Schedule.DONTCARE, Schedule.DONTCARE,
      Schedule.DONTCARE, Schedule.DONTCARE, Schedule.DONTCARE);
    Calendar from = new GregorianCalendar(2026, Calendar.DECEMBER, 10, 10, 0);
    assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 10, 14, 30).getTime(), daily.due(from.getTime()));
    // At 15:00 the day's 14:30 has passed, so the next due time moves to 14:30 on the following
    // day.
    from.set(Calendar.HOUR_OF_DAY, 15);
    assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 11, 14, 30).getTime(), daily.due(from.getTime()));

    // Only the month is set. From a time in April the due time is the first minute of July, day 1
    // at 00:00, not the same day and hour in July.
    Schedule july = new Schedule(Schedule.DONTCARE, Schedule.DONTCARE, Schedule.DONTCARE, Calendar.JULY,
      Schedule.DONTCARE, Schedule.DONTCARE, Schedule.DONTCARE);
    from = new GregorianCalendar(2026, Calendar.APRIL, 15, 10, 20);
    assertEquals("a later month from its start", new GregorianCalendar(2026, Calendar.JULY, 1, 0, 0).getTime(), july.due(from.getTime()));
    // The element built with -1 goes in the last field. From a time in June the test expects the
    // last day of the year at 00:00, not the last day of June.
    Schedule lastDay = new Schedule(0, 0, Schedule.DONTCARE, Schedule.DONTCARE, Schedule.DONTCARE, Schedule.DONTCARE,
      daily.element(-1, 0, 0));
    assertEquals("the last day of a common year", new GregorianCalendar(2026, Calendar.DECEMBER, 31, 0, 0).getTime(),
      lastDay.due(new GregorianCalendar(2026, Calendar.JUNE, 1, 10, 0).getTime()));
  }

  @Test public void graphSortsTopologicallyAndFindsCycles()
  {
    Graph graph = new Graph();
    // Each edge runs from a node to one that must come after it. There are four distinct nodes, so
    // the order has four entries with every source before its target.
    graph.addDirectedEdge("table", "index");
    graph.addDirectedEdge("table", "view");
    graph.addDirectedEdge("view", "procedure");
    List order = graph.topologicalSort();
    assertEquals(4, order.size());
    assertTrue(order.indexOf("table") < order.indexOf("view"));
    assertTrue(order.indexOf("view") < order.indexOf("procedure"));
    assertTrue(order.indexOf("table") < order.indexOf("index"));
    assertFalse(graph.isCyclic());
    // This edge closes the path table, view, procedure, table, so the graph becomes cyclic.
    graph.addDirectedEdge("procedure", "table");
    assertTrue(graph.isCyclic());
  }

  @Test public void escapedTokenizerKeepsQuotedAndEscapedDelimiters()
  {
    // The delimiter is a space. Quoted tokens keep their quotes, while the escaped space in "d\ e"
    // joins it into the single token "d e" with the backslash dropped.
    EscapedStringTokenizer tokens = new EscapedStringTokenizer("a 'b c' d\\ e \"f\"", " ");
    List result = new ArrayList();
    while (tokens.hasMoreTokens()) {
      result.add(tokens.nextToken());
    }
    assertEquals(Arrays.asList(new String[] { "a", "'b c'", "d e", "\"f\"" }), result);
  }

  @Test public void systemCallReturnsStatusAndOutput() throws Exception
  {
    StringWriter out = new StringWriter();
    assertEquals(0, FileUtils.systemCall("echo hello", out));
    assertEquals("hello", out.toString().trim());
    File file = new File(d_dir.getRoot(), "out.txt");
    // ls of a missing directory exits with status 2. The file then holds one line, so the
    // command's error output is written there too.
    assertEquals(2, FileUtils.systemCall("ls /no/such/dir", file.getPath()));
    assertEquals(1, FileUtils.readTrimmedLinesFromFile(file.getPath()).size());
    assertTrue(FileUtils.canReadDataFromFile(file.getPath()));
  }

  @Test public void systemCallToSystemOutLeavesItOpen()
  {
    java.io.PrintStream old = System.out;
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    // systemCall with no destination writes to System.out. After the call the stream must still
    // accept "after" without error, and both lines must arrive in order.
    System.setOut(new java.io.PrintStream(bytes, true));
    try {
      assertEquals(0, FileUtils.systemCall("echo first"));
      System.out.println("after");
      assertFalse(System.out.checkError());
    } finally {
      System.setOut(old);
    }
    assertEquals("first\nafter\n", bytes.toString());
  }

  @Test public void filesAreComparedLineByLine() throws Exception
  {
    File a = write("a.txt", "one\ntwo\n");
    File b = write("b.txt", "one\ntwo\n");
    File c = write("c.txt", "one\nthree\n");
    assertTrue(FileUtils.compareFiles(a.getPath(), b.getPath()));
    assertFalse(FileUtils.compareFiles(a.getPath(), c.getPath()));
    // The property name is not set and no class is given, so FindFile falls back to the path and
    // returns it as the same URL as File.toURL.
    assertEquals(a.toURL(), FileUtils.FindFile("no.such.property.", (Class) null, a.getPath()));
  }

  @Test public void readersJoinSeveralSources() throws Exception
  {
    File a = write("a.ini", "[a]");
    File b = write("b.ini", "[b]");
    // Neither file ends in a newline, yet readLine returns them as separate lines, so a line break
    // must lie between the two files.
    BufferedReader files = new BufferedReader(new MultiFileReader(new File[] { a, b }));
    assertEquals("[a]", files.readLine());
    assertEquals("[b]", files.readLine());
    assertNull(files.readLine());
    // The empty middle reader is skipped, and read returns -1 only after the last reader is done.
    SequenceReader sequence = new SequenceReader(new StringReader("ab"), new StringReader(""), new StringReader("c"));
    char[] buffer = new char[10];
    StringBuffer text = new StringBuffer();
    for (int n; (n = sequence.read(buffer, 0, buffer.length)) != -1;) {
      text.append(buffer, 0, n);
    }
    assertEquals("abc", text.toString());
    sequence.reset();
    sequence.read(buffer, 0, 3);
    sequence.reset();
    // After reset, a single read crosses readers: "ab" from the first and "c" from the third give
    // 3 chars.
    assertEquals("a reset starts at the first reader again", 3, sequence.read(buffer, 0, buffer.length));
    assertEquals("abc", new String(buffer, 0, 3));
  }

  @Test public void tableLooksUpRowsByAnyColumn()
  {
    TableImpl table = new TableImpl();
    table.addMap(row("1", "Mon"));
    table.addMap(row("2", "Tue"));
    TableManager manager = new TableManager();
    manager.putTable("days", table);
    Table days = manager.getTable("days");
    // lookup(keyColumn, value, resultColumn) works from any column. A missing key gives null from
    // lookup, while lookupIfExists returns the key itself, here "3".
    assertEquals("Tue", days.lookup("ix", "2", "name"));
    assertEquals("1", days.lookup("name", "Mon", "ix"));
    assertNull(days.lookup("ix", "3", "name"));
    assertEquals("3", days.lookupIfExists("ix", "3", "name"));
    assertEquals(2, days.getAll("name").size());
  }

  @Test public void tableFindsARowAddedAfterALookup()
  {
    TableImpl table = new TableImpl();
    table.addMap(row("1", "Mon"));
    assertEquals("Mon", table.lookup("ix", "1", "name"));
    table.addMap(row("2", "Tue"));
    // A lookup before a row is added must not keep the table from seeing that row afterwards.
    assertEquals("Tue", table.lookup("ix", "2", "name"));
  }

  @Test public void propertiesExReadsResourceAndFilesOfTheSystemProperty() throws Exception
  {
    File extra = write("extra.props", "colour=blue\n");
    // The system property named UtilTest holds the extra file's path, and PropertiesEx reads the
    // files named there. The finally block clears the property.
    System.setProperty("UtilTest", extra.getPath());
    try {
      PropertiesEx props = new PropertiesEx("UtilTest", UtilTest.class.getName());
      assertEquals("blue", props.getProperty("colour"));
    } finally {
      System.clearProperty("UtilTest");
    }
  }

  /**
   * Builds one table row with the columns ix and name, both as strings.
   */
  private static Map row(String ix, String name)
  {
    Map row = new HashMap();
    row.put("ix", ix);
    row.put("name", name);
    return row;
  }

  /**
   * Writes the text exactly, adding no newline, to a file in this test's temporary folder.
   */
  private File write(String name, String text) throws Exception
  {
    File file = new File(d_dir.getRoot(), name);
    FileWriter w = new FileWriter(file);
    w.write(text);
    w.close();
    return file;
  }
}
