/*
 * Tests the options of beat.Engine through BeatIniFile, Engine and TNSnamesFile, each called
 * directly or by running Engine as its own process with engine(). The class creates an Oracle home
 * with schemas BEAT (password pw) and AGGR (password apw) once. Before every test it copies the
 * shipped beat.ini again, deletes bin/beat.dat and empties tnsnames.ora, so every test starts
 * without a key, servers or aliases. Tests that store passwords call setKey first.
 */
package nl.cyrofen.beat;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import nl.cyrofen.beatutil.TNSnamesFile;
import nl.cyrofen.gem2beat.BeatException;
import nl.cyrofen.rdbms.OracleStandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The options of beat.Engine, from bin/ on a copy of the shipped ini/beat.ini. */
public class EngineOptionsTest
{
  @ClassRule public static TemporaryFolder s_dir = new TemporaryFolder();
  static File s_home;
  static File s_tnsnames;
  static final String SERVER = "localhost_ORCL";

  @BeforeClass public static void install() throws Exception
  {
    s_home = OracleStandIn.home(s_dir.newFolder("oracle"));
    OracleStandIn.createSchema(s_home, "BEAT", "pw");
    OracleStandIn.createSchema(s_home, "AGGR", "apw");
    // The tests check this file's content after -setsrv, TNSnamesFile and -check.
    s_tnsnames = new File(s_home, "network/admin/tnsnames.ora");
    s_tnsnames.getParentFile().mkdirs();
    new File("../log").mkdirs();
  }

  @Before public void freshInstallation() throws Exception
  {
    OracleStandIn.copyShipped("ini/beat.ini");
    new File("../bin/beat.dat").delete();
    Files.write(s_tnsnames.toPath(), new byte[0]);
  }

  static String ini() throws Exception
  {
    return new String(Files.readAllBytes(new File("../ini/beat.ini").toPath()));
  }

  @Test public void theKeyIsMadeOnceAndHidesTheConsolidationPassword() throws Exception
  {
    BeatIniFile.setKey();
    // The key bytes are kept so they can be compared after the second setKey.
    byte[] key = Files.readAllBytes(new File("../bin/beat.dat").toPath());
    assertTrue(ini().indexOf("key=set") > 0);
    BeatIniFile.setKey();
    assertArrayEquals("a second -setkey keeps the key", key, Files.readAllBytes(new File("../bin/beat.dat").toPath()));

    BeatIniFile.writeBeatData("localhost", 1521, "ORCL", "beat", "pw", "BEAT");
    assertEquals(Arrays.asList(new String[] { SERVER, "beat", "pw", "BEAT" }), Arrays.asList(BeatIniFile.readBeatData()));
    // A server is stored in the [server.oracle] section as name=host,port,instance.
    assertTrue(ini(), ini().indexOf("[server.oracle]\n" + SERVER + "=localhost,1521,ORCL") > 0);
    assertFalse("the password is stored encrypted", ini().indexOf("pwd=pw") >= 0);
    String stored = ini();
    BeatIniFile.writeBeatData("localhost", 1521, "ORCL", "beat", "pw", "BEAT");
    // The stored text changes on every write even though the password read back stays "pw".
    assertFalse("the same password is not encrypted to the same text twice", stored.equals(ini()));
    assertEquals("pw", BeatIniFile.readBeatData()[2]);
  }

  @Test public void serversAreAddedWithTheirAliasAndRemovedPerUser() throws Exception
  {
    BeatIniFile.setKey();
    Engine.setServerDbConnection(new String[] { "-setsrv", "localhost", "1521", "ORCL", "aggr", "apw" });
    Engine.setServerDbConnection(new String[] { "-setsrv", "localhost", "1521", "ORCL", "beat", "pw" });
    List users = BeatIniFile.readServerData(SERVER);
    assertEquals(2, users.size());
    // Users come back in the order they were added.
    assertEquals(Arrays.asList(new String[] { SERVER, "aggr", "apw" }), Arrays.asList((String[]) users.get(0)));
    assertEquals(Arrays.asList(new String[] { SERVER, "beat", "pw" }), Arrays.asList((String[]) users.get(1)));
    // The mixed-case alias matches because isExistsAlias compares names ignoring case.
    assertTrue(new TNSnamesFile().isExistsAlias("LOCALHOST_orcl"));
    // Splitting on "localhost_ORCL =" gives 2 pieces when the entry occurs once; the second
    // -setsrv for the same server adds none.
    assertEquals("one entry for the server", 2, new String(Files.readAllBytes(s_tnsnames.toPath())).split(SERVER + " =").length);

    BeatIniFile.deleteServerData("localhost", 1521, "ORCL", "beat", "pw");
    users = BeatIniFile.readServerData(SERVER);
    assertEquals(1, users.size());
    assertEquals("aggr", ((String[]) users.get(0))[1]);
    assertTrue("the server stays while a user is left", ini().indexOf(SERVER + "=localhost,1521,ORCL") > 0);
  }

  @Test public void aWrongPasswordIsRefusedAndLeavesTheIniAsItWas() throws Exception
  {
    BeatIniFile.setKey();
    String before = ini();
    try {
      BeatIniFile.writeServerData("localhost", 1521, "ORCL", "aggr", "wrong");
      fail("wrong password accepted");
    } catch (BeatException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("Invalid connection") >= 0);
    }
    // The only change expected is a bare line holding the server name in [server.oracle].
    assertEquals("the server entry written for the check is emptied again", before.replace("[server.oracle]\n",
      "[server.oracle]\n" + SERVER + "\n"), ini());
  }

  @Test public void anIniWithoutKeyIsReported() throws Exception
  {
    // The ini is left without any key property.
    Files.write(new File("../ini/beat.ini").toPath(), "[beat]\n[servers]\n".getBytes());
    try {
      BeatIniFile.setKey();
      fail("no key property");
    } catch (BeatException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("Error Reading beat.key property") >= 0);
    }
  }

  @Test public void theConsolidationTimezoneGivesItsSignToTheMinutes() throws Exception
  {
    Files.write(new File("../ini/beat.ini").toPath(), ini().replace("offset = +0", "offset = -3h30").getBytes());
    // -3h30 gives -(180 + 30) = -210 minutes, which is -12,600,000 ms; if the sign were applied to
    // the hours only, the result would be -150 minutes.
    assertEquals(-(3 * 60 + 30) * 60 * 1000, BeatIniFile.getTimezoneOffset());
  }

  /** Runs Engine as its users start it, with the stand-in cmd.exe on the PATH. */
  static int engine(StringBuffer output, String[] args) throws Exception
  {
    return OracleStandIn.start(null, output, Engine.class, args);
  }

  @Test public void checkAddsTheAliasThatSetsrvWouldHaveAdded() throws Exception
  {
    BeatIniFile.setKey();
    Engine.setServerDbConnection(new String[] { "-setsrv", "localhost", "1521", "ORCL", "aggr", "apw" });
    // The entry written by -setsrv is kept and the file emptied, so -check has to add the alias
    // again.
    String written = new String(Files.readAllBytes(s_tnsnames.toPath()));
    Files.write(s_tnsnames.toPath(), new byte[0]);
    StringBuffer output = new StringBuffer();
    assertEquals(output.toString(), 0, engine(output, new String[] { "-check" }));
    assertTrue(output.toString(), output.toString().indexOf("Alias '" + SERVER + "' added to tnsnames.ora file") >= 0);
    String added = new String(Files.readAllBytes(s_tnsnames.toPath()));
    // The comparison starts at the alias, which skips the "# added" line with its time stamp, and
    // expects the rest to be identical.
    assertEquals(written.substring(written.indexOf(SERVER)), added.substring(added.indexOf(SERVER)));
    // The entry names its database by SERVICE_NAME, the form addTNSnamesEntry writes from Oracle
    // Net version 8 on.
    assertTrue(added, added.indexOf("(HOST = localhost)(PORT = 1521))") > 0 && added.indexOf("(SERVICE_NAME = ORCL)") > 0);
  }

  @Test public void versionAndUsage() throws Exception
  {
    StringBuffer output = new StringBuffer();
    // -version exits with 0; -help and an incomplete -setsrv exit with 1 and print the usage.
    assertEquals(0, engine(output, new String[] { "-version" }));
    assertTrue(output.toString(), output.toString().indexOf("name=nl.cyrofen.beat.java") > 0);
    output.setLength(0);
    assertEquals(1, engine(output, new String[] { "-help" }));
    assertTrue(output.toString(), output.toString().indexOf("Valid arguments:") > 0);
    output.setLength(0);
    assertEquals(1, engine(output, new String[] { "-setsrv", "localhost", "1521" }));
    assertTrue(output.toString(), output.toString().indexOf("-setserverconnection hostname port serverinstance user password") > 0);
  }
}
