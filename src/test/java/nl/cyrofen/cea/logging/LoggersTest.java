/*
 * Writes through a CrmLogger over a BinLogger and reads the log file back to check the line format
 * and that full files roll over to numbered old files, up to a limit. Each test gets its own
 * temporary folder from the d_dir rule.
 */
package nl.cyrofen.cea.logging;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The log files of the programs: CrmLogger lines over a BinLogger that starts new files. */
public class LoggersTest
{
  @Rule public TemporaryFolder d_dir = new TemporaryFolder();

  @Test public void linesAreTaggedAndOldFilesAreKeptUpToTheLimit() throws Exception
  {
    Properties component = new Properties();
    component.put("name", "nl.cyrofen.test.java");
    component.put("version", "1.2");
    File log = new File(d_dir.getRoot(), "Consolidation.log");
    // With the arguments 1 and 3, five kilobyte messages must create .1 and .2 but never .3.
    LogSink sink = new CrmLogger(new BinLogger(log, 1, 3), component);
    sink.warning("first");
    String first = new String(Files.readAllBytes(log.toPath()));
    // A line is the timestamp, the level, the component name and version in brackets, then the
    // text.
    assertTrue(first, first.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d WARNING \\[nl.cyrofen.test.java 1.2\\] first\\s*"));

    char[] kilobyte = new char[1024];
    java.util.Arrays.fill(kilobyte, 'x');
    for (int i = 0; i < 5; i++) {
      sink.message(new String(kilobyte));
    }
    sink.error("last");
    assertTrue(new String(Files.readAllBytes(log.toPath())).indexOf("ERROR [nl.cyrofen.test.java 1.2] last") > 0);
    assertTrue(new File(log.getPath() + ".1").exists());
    assertTrue(new File(log.getPath() + ".2").exists());
    assertFalse("at most 3 files", new File(log.getPath() + ".3").exists());
  }
}
