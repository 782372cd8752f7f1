package nl.cyrofen.procinfo;

import java.util.Stack;

public class ProcessInfo {
  /**
   * Applied to the lower-cased name, and matches() must match the whole string. It accepts "java",
   * "javaw", "java.exe" and "javaw.exe", with or without a leading path.
   */
  static final String JAVA_EXE = ".*javaw?(\\.exe)?$";
  static final String ENGINE = "nl.cyrofen.gem2beat.Engine";
  static final String DUPLICATE_LINK = "already loaded in another classloader";
  static final String CLASS = "nl.cyrofen.procinfo.ProcessInfo";
  /**
   * Snapshots closer together than this many milliseconds are rejected by getProcessCPUUsage.
   */
  public static final int MIN_ELAPSED_TIME = 100;

  /**
     * Class describing a CPU usage snapshot at a given moment.
     * In concept, an opaque object: do not read any instance variables.
     * Instances can be supplied as arguments to the <code>getProcessCPUUsage()</code>
     * method to obtain CPU usage during the period between the moments of particular
     * snapshots.
     * @see #getProcessCPUUsage(CPUUsageSnapshot,CPUUsageSnapshot)
     */
    public static final class CPUUsageSnapshot {
        /**
         * Wall-clock time from System.currentTimeMillis, in milliseconds.
         */
        private final long d_time;
        /**
         * CPU time from getProcessCPUTime, in milliseconds, so both fields share one unit.
         */
        private final long d_cpuTime;
        private CPUUsageSnapshot(long time, long cpuTime) {
            d_time = time;
            d_cpuTime = cpuTime;
        }
    }

    /**
     * Creates a CPU usage snapshot.
     * The snapshot can then be supplied as arguments to the
     * <code>getProcessCPUUsage()</code> method.
     * @return snapshot
     */
    public static CPUUsageSnapshot makeCPUUsageSnapshot() {
        // The wall clock is read before the CPU time. Both readings go into one immutable
        // snapshot.
        return new CPUUsageSnapshot(System.currentTimeMillis(), getProcessCPUTime());
    }

    /**
     * Gets the CPU utilization between two snapshots.
     * The end snapshot must be taken at least <code>MIN_ELAPSED_TIME</code> milliseconds
     * after the start snapshot.
     * @param start snapshot as returned by <code>makeCPUUsageSnapshot</code>
     * @param end snapshot as returned by <code>makeCPUUsageSnapshot</code>
     * @return CPU time used by this process divided by the elapsed wall-clock time
     * between the two snapshots; a value of 0.01 equals 1% of one CPU.
     */
    public static double getProcessCPUUsage(CPUUsageSnapshot start, CPUUsageSnapshot end) {
        if (start == null) throw new IllegalArgumentException("null input: start");
        if (end == null) throw new IllegalArgumentException("null input: end");
        // This also rejects an end snapshot taken before the start, so the divisor below is always
        // at least MIN_ELAPSED_TIME.
        if (end.d_time < start.d_time + MIN_ELAPSED_TIME)
            throw new IllegalArgumentException("end time must be at least " + MIN_ELAPSED_TIME + " ms later than start time");
        // Example: 50 ms of CPU over 200 ms of wall time gives 0.25, which is 25% of one CPU.
        return (end.d_cpuTime - start.d_cpuTime) / (double)(end.d_time - start.d_time);
    }

  /**
     * @return CPU time used by this process, in milliseconds.
     */
    public static native long getProcessCPUTime();

  /**
     * Gets the CPU utilization of this process.
     * @return see <code>getProcessCPUUsage</code> method with snapshots.
     * @see #getProcessCPUUsage
     * @see #makeCPUUsageSnapshot
     */
    public static native double getProcessCPUUsage();

  public static native int getProcessID();

  public static native boolean isProcessIDValid(int p_processID);

  public static native String getCommandLine();

  public static native String getApplicationName(int p_processID);

    public static boolean isJavaProcess(int p_processID) {
        // A null name from getApplicationName makes toLowerCase throw NullPointerException.
        return getApplicationName(p_processID).toLowerCase().matches(JAVA_EXE);
    }

  private static Stack nativeLibraryContext = new Stack();
  /**
   * A second load of the same library from another class loader is reported and ignored. Any other
   * link failure is printed and rethrown to the caller.
   */
  public static void loadLibrary(){
    try{
      // The JVM maps the library name to the platform file name and searches java.library.path for
      // it.
      System.loadLibrary(PROCLIB);
    } catch (UnsatisfiedLinkError e){
      // The two cases are told apart only by the error text containing DUPLICATE_LINK.
      if(e.toString().indexOf(DUPLICATE_LINK)<0){
        System.out.println("ERROR::"+e);
        throw e;
      } else{
        System.out.println("WARNING::"+DUPLICATE_LINK);
      }
    }
  }
  /**
   * This is a compile-time constant, so its use above in loadLibrary does not depend on
   * declaration order.
   */
  private static final String PROCLIB = "ProcLib";

}
