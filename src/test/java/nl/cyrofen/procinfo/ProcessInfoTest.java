/*
 * Checks ProcessInfo against the running JVM and against a child process that has already
 * finished. The native library is loaded once for the class. The first test compares the reported
 * id, name, validity and command line with what the Java runtime itself reports. The second
 * measures CPU usage over a busy loop between two snapshots.
 */
package nl.cyrofen.procinfo;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Process id, validity, name and CPU usage through ProcLib. */
public class ProcessInfoTest
{
  @BeforeClass public static void load()
  {
    // Every ProcessInfo call needs the library, so it is loaded once before both tests.
    ProcessInfo.loadLibrary();
  }

  /** The id of a process that has ended. */
  public static int endedProcess() throws Exception
  {
    // Starting "true" and waiting for it gives the pid of a process that has already ended.
    Process p = new ProcessBuilder("true").start();
    p.waitFor();
    return (int) p.pid();
  }

  @Test public void answersForThisProcessAndForOneThatEnded() throws Exception
  {
    int pid = ProcessInfo.getProcessID();
    assertEquals(ProcessHandle.current().pid(), pid);
    assertTrue(ProcessInfo.isProcessIDValid(pid));
    assertEquals("java", ProcessInfo.getApplicationName(pid));
    assertTrue(ProcessInfo.isJavaProcess(pid));
    // The message is the command line itself, so a failed match shows what was actually reported.
    assertTrue(ProcessInfo.getCommandLine(), ProcessInfo.getCommandLine().matches(".*java .*-Djava.library.path=.*"));

    int ended = endedProcess();
    assertFalse(ProcessInfo.isProcessIDValid(ended));
    // For an ended process the name is the empty string, not null.
    assertEquals("", ProcessInfo.getApplicationName(ended));
    assertFalse(ProcessInfo.isJavaProcess(ended));
  }

  @Test public void cpuUsageIsMeasuredBetweenSnapshots()
  {
    ProcessInfo.CPUUsageSnapshot start = ProcessInfo.makeCPUUsageSnapshot();
    long until = System.currentTimeMillis() + 300;
    long sum = 0;
    // The loop spins for about 300 ms. sum is put into the assertion message, so the loop's work
    // is used.
    while (System.currentTimeMillis() < until) {
      sum += System.nanoTime() % 7;
    }
    ProcessInfo.CPUUsageSnapshot end = ProcessInfo.makeCPUUsageSnapshot();
    double usage = ProcessInfo.getProcessCPUUsage(start, end);
    // Usage is measured in cores. One busy thread should give about 1, so the result must lie
    // above 0.5 and below the core count plus 0.5.
    assertTrue("busy loop " + sum + ": " + usage, usage > 0.5 && usage < Runtime.getRuntime().availableProcessors() + 0.5);
    double sinceStart = ProcessInfo.getProcessCPUUsage();
    assertTrue("since start: " + sinceStart, sinceStart > 0 && sinceStart < Runtime.getRuntime().availableProcessors() + 0.5);
    try {
      // Taking the same snapshot twice gives no elapsed time, and this must be refused with
      // IllegalArgumentException.
      ProcessInfo.getProcessCPUUsage(end, end);
      fail("snapshots too close together");
    } catch (IllegalArgumentException e) {
      // expected
    }
  }
}
