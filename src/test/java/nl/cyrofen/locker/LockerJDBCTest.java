/*
 * Checks LockerJDBC, which records one lock row per GEM database in the AGGR g2b_system table.
 * addLock writes such rows with property lock.<db>, the process id as value and millis@host as
 * description. connect makes sure the table exists and is empty, so each test starts without
 * locks, and switches the connection to AGGR. The tests show a lock refused while its holder
 * lives, taken over once the holder has ended, and waitForUnlock waiting on an older lock of
 * another database until its process ends or the time runs out.
 */
package nl.cyrofen.locker;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.sql.ResultSet;

import nl.cyrofen.cea.logging.NullLogger;
import nl.cyrofen.procinfo.ProcessInfoTest;
import nl.cyrofen.rdbms.OracleStandIn;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One aggregation at a time per aggregation database, as AggrEngine locks it. */
public class LockerJDBCTest
{
  @ClassRule public static TemporaryFolder s_dir = new TemporaryFolder();
  Rdbms d_rdbms;

  /** A Java process that lives until it is ended. */
  public static class Sleeper
  {
    /**
     * Sleeps two minutes, longer than the waits below; the test ends it with destroy.
     */
    public static void main(String[] args) throws Exception
    {
      Thread.sleep(120000);
    }
  }

  @Before public void connect() throws Exception
  {
    // Without ORACLE_HOME a temporary home with an AGGR schema and a default.ini of the server
    // types is made; with it set, the configured server is used.
    if (System.getProperty("ORACLE_HOME") == null) {
      File home = OracleStandIn.home(s_dir.newFolder("oracle"));
      OracleStandIn.createSchema(home, "AGGR", "pw");
      OracleStandIn.ini(new File(s_dir.getRoot(), "default.ini"), OracleStandIn.SERVERTYPES);
    }
    d_rdbms = RdbmsFactory.getRdbms(OracleStandIn.SERVER);
    d_rdbms.openConnection("aggr", "pw");
    // Creating only if missing and then deleting all rows lets the tests run on an existing AGGR
    // schema too; changeDatabase makes the unqualified g2b_system in addLock and count resolve to
    // AGGR.
    d_rdbms.execute("CREATE TABLE IF NOT EXISTS AGGR.g2b_system (property varchar2(60) PRIMARY KEY, value number(10), description varchar2(255))");
    d_rdbms.execute("DELETE FROM AGGR.g2b_system");
    d_rdbms.changeDatabase("AGGR");
  }

  @After public void close() throws Exception
  {
    d_rdbms.closeConnection();
  }

  void addLock(String gemDb, long pid, long millis) throws Exception
  {
    // The description is millis@ plus the local host name, so the lock belongs to a process on
    // this machine.
    d_rdbms.execute("INSERT INTO g2b_system VALUES ('lock." + gemDb + "', " + pid + ", '" + millis + "@"
      + InetAddress.getLocalHost().getHostName() + "')");
  }

  int count(String gemDb) throws Exception
  {
    ResultSet rs = d_rdbms.getResultSet("SELECT COUNT(*) FROM g2b_system WHERE property = 'lock." + gemDb + "'");
    rs.next();
    int result = rs.getInt(1);
    // The result set is released after reading so it does not stay open.
    d_rdbms.release(rs);
    return result;
  }

  @Test public void aLiveLockRefusesASecondOneAndIsRemoved() throws Exception
  {
    LockerJDBC locker = new LockerJDBC(d_rdbms, new NullLogger());
    Lock lock = locker.lockAggregationDatabase("GEMDB");
    assertEquals(1, count("GEMDB"));
    try {
      // While the first lock's holder lives, a second lock on GEMDB is refused with LockException.
      new LockerJDBC(d_rdbms, new NullLogger()).lockAggregationDatabase("GEMDB");
      fail("second lock while the first holder lives");
    } catch (LockException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("still an active aggregation") >= 0);
    }
    locker.removeLock(lock);
    assertEquals(0, count("GEMDB"));
  }

  @Test public void theLockOfAnEndedProcessIsTakenOver() throws Exception
  {
    // ProcessInfoTest.endedProcess gives the id of a process that no longer runs, so its lock is
    // replaced, leaving one row that getLockForGemDb returns.
    addLock("GEMDB", ProcessInfoTest.endedProcess(), 1000);
    Lock lock = new LockerJDBC(d_rdbms, new NullLogger()).lockAggregationDatabase("GEMDB");
    assertEquals(1, count("GEMDB"));
    assertEquals(lock, new LockerJDBC(d_rdbms, new NullLogger()).getLockForGemDb("GEMDB"));
  }

  @Test public void waitForUnlockWaitsForTheOlderLockOfAnotherRun() throws Exception
  {
    // A separate JVM gives the other lock a live holder with a real process id.
    Process other = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-cp", System.getProperty("java.class.path"), Sleeper.class.getName()).start();
    try {
      // Dated one second before mine, which makes it the older lock to wait for.
      addLock("OTHERDB", other.pid(), System.currentTimeMillis() - 1000);
      Lock mine = new LockerJDBC(d_rdbms, new NullLogger()).lockAggregationDatabase("GEMDB");
      try {
        // With 0 as third argument the wait times out at once while the older lock's holder lives.
        new LockerJDBC(d_rdbms, new NullLogger(), 0, 1).waitForUnlock(mine);
        fail("timed out while the older lock stays");
      } catch (LockException e) {
        assertTrue(e.getMessage(), e.getMessage().indexOf("time-out") >= 0);
      }
      // Ends the other JVM after 1.5 seconds, during the second wait below.
      new Thread() {
        public void run() {
          try {
            Thread.sleep(1500);
            other.destroy();
          } catch (InterruptedException e) {
            // the wait below then times out
          }
        }
      }.start();
      long start = System.currentTimeMillis();
      new LockerJDBC(d_rdbms, new NullLogger(), 1, 1).waitForUnlock(mine);
      // The wait returned only after the holder had ended, at least one second later, and removed
      // the ended run's lock.
      assertTrue(System.currentTimeMillis() - start >= 1000);
      assertEquals("the ended run's lock is removed", 0, count("OTHERDB"));
    } finally {
      // Ends the Sleeper even when an assertion fails, so no JVM keeps running for two minutes.
      other.destroy();
    }
  }
}
