/*
 * Lets a program drive a profiler agent at a host and port. Each public method checks or reshapes
 * its arguments and hands one call to the ControllerImpl built in the constructor. The no-argument
 * constructor finds the port by reflection inside the same JVM, so it works only where the agent's
 * runtime class can be loaded. main turns a host, a port and a command word into a new Controller
 * plus one call, then prints a result line or the usage text. DEFAULT_WALLTIME_SPEC is the
 * wall-time text that the two-argument startCPUProfiling sends.
 */
package com.alvero.api;

import com.alvero.Constants;

import java.lang.reflect.Field;

public final class Controller {
  /**
   * Set once in the constructor, so a Controller stays bound to the host and port it was built
   * with. Every call goes through this object.
   */
  private final ControllerImpl myImpl;

  /**
   * One class-name pattern per line, mostly ending in a * wildcard, with a few lines prefixed by
   * "+" or "$". The last line has no trailing newline.
   */
  public static final String DEFAULT_FILTERS =
      "$Dispatch*\n" +
          "$Http*\n" +
          "$Markup*\n" +
          "$Page*\n" +
          "$Property*\n" +
          "$Proxy*\n" +
          "$Request*\n" +
          "+*TapestryFilter*\n" +

          "+com.ibm.websphere.samples.*\n" +
          "+org.apache.jsp.*\n" +

          "allaire.jrun*\n" +
          "antlr.*\n" +
          "apple.*\n" +
          "atg.*\n" +
          "bsh.*\n" +
          "c8*\n" +
          "com.acumenat.*\n" +
          "com.adventnet.*\n" +
          "com.apple.*\n" +
          "com.asn1c.*\n" +
          "com.bea.*\n" +
          "com.beasys.*\n" +
          "com.borland.*\n" +
          "com.caucho.*\n" +
          "com.certicom.*\n" +
          "COM.cloudscape.*\n" +
          "com.evermind.*\n" +
          "com.ibm.*\n" +
          "com.inprise.*\n" +
          "com.intellij.rt.execution.*\n" +
          "com.iplanet.*\n" +
          "com.livesoftware*\n" +
          "com.netscape.server.http.*\n" +
          "COM.objectspace.*\n" +
          "com.octetstring.*\n" +
          "com.orionserver.*\n" +
          "com.phaos.*\n" +
          "com.pointbase.*\n" +
          "COM.rsa.*\n" +
          "com.rsa.*\n" +
          "com.sssw.*\n" +
          "com.sun.*\n" +
          "com.sybase.*\n" +
          "com.unify.*\n" +
          "com.visigenic.*\n" +
          "com.alvero.probes.*\n" +
          "com.alvero.runtime.*\n" +
          "compressionFilters.*\n" +
          "filters.*\n" +
          "gnu.*\n" +
          "java.*\n" +
          "javax.*\n" +
          "jrockit.*\n" +
          "jrun.*\n" +
          "jrunx.*\n" +
          "junit.*\n" +
          "listeners.*\n" +
          "netscape.*\n" +
          "newatlanta.servletexec.*\n" +
          "org.apache.*\n" +
          "org.eclipse.*\n" +
          "org.enhydra.*\n" +
          "org.hsql.*\n" +
          "org.jboss.*\n" +
          "org.jbossmq.*\n" +
          "org.mozilla.*\n" +
          "org.omg.CORBA.*\n" +
          "org.omg.CosNaming.*\n" +
          "org.w3c.*\n" +
          "org.xml.*\n" +
          "solid.*\n" +
          "ssa.*\n" +
          "sun.*\n" +
          "sunw.*\n" +
          "weblogic.*";

  /**
   * A '#' comment line and a blank line, then one line per method: class, method name and JVM
   * descriptor, separated by spaces. For example, "()I" marks RandomAccessFile.read as taking
   * nothing and returning int.
   */
  public static final String DEFAULT_WALLTIME_SPEC =
      "# Format description: http://www.profiler-docs.example/docs/90/help/times.jsp\n" +
          "\n" +
          "java.io.RandomAccessFile    readBytes    ([BII)I\n" +
          "java.io.RandomAccessFile    read         ()I\n" +
          "java.io.RandomAccessFile    write        (I)V\n" +
          "java.io.RandomAccessFile    writeBytes   ([BII)V\n" +
          "java.net.SocketInputStream  socketRead0  (Ljava/io/FileDescriptor;[BIII)I\n" +
          "java.net.SocketOutputStream socketWrite0 (Ljava/io/FileDescriptor;[BII)V\n";

  /**
   * These are the command words for main. main compares them with the lowercased third argument,
   * so they must stay lowercase to match.
   */
  private static final String CMD_PRINT_STATUS = "print-current-status";
  private static final String CMD_CAPTURE_PERFORMANCE_SNAPSHOT = "capture-performance-snapshot";
  private static final String CMD_CAPTURE_MEMORY_SNAPSHOT = "capture-memory-snapshot";
  private static final String CMD_START_CPU_SAMPLING = "start-cpu-sampling";
  private static final String CMD_START_CPU_TRACING = "start-cpu-tracing";
  private static final String CMD_NOJ2EE = "noj2ee";
  private static final String CMD_STOP_CPU_PROFILING = "stop-cpu-profiling";
  private static final String CMD_START_ALLOC_ALL = "start-alloc-recording-all";
  private static final String CMD_START_ALLOC_ADAPTIVE = "start-alloc-recording-adaptive";
  private static final String CMD_STOP_ALLOC = "stop-alloc-recording";
  private static final String CMD_START_MONITOR_PROFILING = "start-monitor-profiling";
  private static final String CMD_STOP_MONITOR_PROFILING = "stop-monitor-profiling";

  /**
   * If the agent's runtime class is not loaded in this JVM, getUsedPort throws before any
   * ControllerImpl is created.
   */
  public Controller() throws Exception {
    this("localhost", getUsedPort());
  }

  public Controller(String host, int port) throws Exception {
    myImpl = new ControllerImpl(host, port);
  }

  public String getHost() {
    return myImpl.getHost();
  }

  public int getPort() {
    return myImpl.getPort();
  }

  /**
   * Reads the static field ourPort of com.alvero.runtime.Core through the system class loader. Any
   * failure, such as a missing class or field, denied access, a null value failing to unbox, or a
   * non-Integer value, is swallowed and leaves -1. That -1 then becomes the single Exception with
   * its message. A field that really holds -1 is reported the same way.
   */
  static int getUsedPort() throws Exception {
    int port = -1;
    try {
      ClassLoader loader = ClassLoader.getSystemClassLoader();
      Class aClass = loader.loadClass("com.alvero.runtime.Core");
      Field field = aClass.getDeclaredField("ourPort");
      port = (Integer) field.get(null);
    } catch (Throwable e) {
    }
    if (port == -1) {
      throw new Exception("To profile application, you should run it with the profiler agent");
    }
    return port;
  }

  /**
   * Exactly three values pass the check: 0, 1 (SNAPSHOT_WITH_HEAP) and 17 (heap plus HPROF).
   * Anything else, such as 8 (SNAPSHOT_WITH_COUNTS), throws IllegalArgumentException before the
   * agent is contacted. main prints the returned string as the snapshot path.
   */
  public String captureSnapshot(long snapshotFlags) throws Exception {
    // accepted: performance snapshot, memory snapshot, memory snapshot in HPROF format
    if (snapshotFlags != 0
        && snapshotFlags != Constants.SNAPSHOT_WITH_HEAP
        && snapshotFlags != (Constants.SNAPSHOT_WITH_HEAP | Constants.SNAPSHOT_HPROF)) {
      throw new IllegalArgumentException("illegal snapshotFlags value " + snapshotFlags + "; should be one of ProfilingModes.SNAPSHOT_xxx");
    }
    return myImpl.captureSnapshot(snapshotFlags, null, null, null);
  }

  public String captureMemorySnapshot() throws Exception {
    return captureSnapshot(Constants.SNAPSHOT_WITH_HEAP);
  }

  /**
   * composeAllocationRecordingSettings takes the size limit first, which is the reverse of this
   * method's order. main's adaptive command (true, 10, true, 1048576) sends (1048576, 10, false),
   * and its record-all command (true, 1, false, 0) sends (-1, 1, false).
   */
  public void startAllocationRecording(boolean recordEachEnabled, int recordEach, boolean sizeLimitEnabled, int sizeLimit) throws Exception {
    // A disabled limit is sent as its "off" value: recordEach 0 and a negative sizeLimit.
    myImpl.startAllocationRecording(ControllerImpl.composeAllocationRecordingSettings(
        sizeLimitEnabled ? sizeLimit : -1, recordEachEnabled ? recordEach : 0, false));
  }

  public void stopAllocationRecording() throws Exception {
    myImpl.stopAllocationRecording();
  }

  public void clearAllocationData() throws Exception {
    myImpl.clearAllocationData();
  }

  /**
   * This overload always sends a wall-time section. Pass null as the spec to the three-argument
   * form to leave it out.
   */
  public void startCPUProfiling(long mode, String filters) throws Exception {
    startCPUProfiling(mode, filters, DEFAULT_WALLTIME_SPEC);
  }

  public void startCPUProfiling(long mode, String filters, String wallTimeSpec) throws Exception {
    // ControllerImpl's mode check knows no J2EE bit: it travels in the settings text, before the
    // filters and the wall-time spec, each section under its own header line.
    StringBuilder settings = new StringBuilder();
    if ((mode & ProfilingModes.CPU_J2EE) != 0) {
      settings.append("j2ee\n");
    }
    // A newline is appended after the filters so that a following "[walltime]" header starts on
    // its own line. The wall-time spec itself is appended unchanged.
    if (filters != null) {
      settings.append("[filters]\n").append(filters).append('\n');
    }
    if (wallTimeSpec != null) {
      settings.append("[walltime]\n").append(wallTimeSpec);
    }
    // For example, CPU_SAMPLING | CPU_J2EE with null filters and null spec sends the mode with
    // CPU_J2EE cleared and the text "j2ee\n". If no section was written, null is sent rather than
    // an empty string.
    myImpl.startCpuProfiling(mode & ~ProfilingModes.CPU_J2EE, settings.length() == 0 ? null : settings.toString());
  }

  public void stopCPUProfiling() throws Exception {
    myImpl.stopCpuProfiling();
  }

  public void clearCPUData() throws Exception {
    myImpl.clearCpuData();
  }

  public void startMonitorProfiling() throws Exception {
    myImpl.startMonitorProfiling();
  }

  public void stopMonitorProfiling() throws Exception {
    myImpl.stopMonitorProfiling();
  }

  public void clearMonitorData() throws Exception {
    myImpl.clearMonitorData();
  }

  public void enableStackTelemetry() throws Exception {
    myImpl.startStackTelemetry();
  }

  public void disableStackTelemetry() throws Exception {
    myImpl.stopStackTelemetry();
  }

  public void enableExceptionTelemetry() throws Exception {
    myImpl.startExceptionProfiling();
  }

  public void disableExceptionTelemetry() throws Exception {
    myImpl.stopExceptionProfiling();
  }

  public void clearExceptions() throws Exception {
    myImpl.clearExceptions();
  }

  public void advanceGeneration(String description) throws Exception {
    // A null description is replaced by "" before it is sent.
    myImpl.advanceGeneration(description == null ? "" : description);
  }

  public long[] forceGC() throws Exception {
    return myImpl.forceGc();
  }

  /**
   * The result is a bit mask. main tests it against the ProfilingModes bits for allocation, CPU
   * and monitor profiling.
   */
  public long getStatus() throws Exception {
    return myImpl.getStatus();
  }

  /**
   * This is the same three-value flag check as in captureSnapshot. periodSec is not checked here.
   */
  public void setPeriodicSnapshotTrigger(int periodSec, long snapshotFlags) throws Exception {
    if (snapshotFlags != 0
        && snapshotFlags != Constants.SNAPSHOT_WITH_HEAP
        && snapshotFlags != (Constants.SNAPSHOT_WITH_HEAP | Constants.SNAPSHOT_HPROF)) {
      throw new IllegalArgumentException("illegal snapshotFlags value " + snapshotFlags + "; should be one of ProfilingModes.SNAPSHOT_xxx");
    }
    myImpl.setPeriodicSnapshotTrigger(periodSec, snapshotFlags);
  }

  /**
   * The default is a memory snapshot (SNAPSHOT_WITH_HEAP), not a performance snapshot.
   */
  public void setPeriodicSnapshotTrigger(int periodSec) throws Exception {
    setPeriodicSnapshotTrigger(periodSec, Constants.SNAPSHOT_WITH_HEAP);
  }

  /**
   * Element 0 is the period from a freshly fetched status. Element 1 is always 0, whatever the
   * trigger's snapshot flags are.
   */
  public int[] getPeriodicSnapshotTrigger() throws Exception {
    return new int[] {getPeriodicSnapshotTriggerStatus().getPeriodSec(), 0};
  }

  /**
   * cacheStatuses runs before the cached getter on every call, so each request refreshes before it
   * reads.
   */
  public PeriodicSnapshotTriggerStatus getPeriodicSnapshotTriggerStatus() throws Exception {
    myImpl.cacheStatuses();
    return myImpl.getPeriodicSnapshotTriggerStatusCached();
  }

  /**
   * The percentage is passed on without a range check.
   */
  public void setUsedMemoryThreshold(int usedHeapPercent) throws Exception {
    myImpl.setUsedMemoryThreshold(usedHeapPercent);
  }

  public int getUsedMemoryThreshold() throws Exception {
    return myImpl.getUsedMemoryThreshold();
  }

  /**
   * Writes to standard output. The command list is built from the CMD_ constants, but the notes on
   * the two allocation modes are fixed text. Those notes must match the values main passes: every
   * 10th allocation and objects over 1024 * 1024.
   */
  private static void printHelp() {
    System.out.println(Constants.APP_FULL_NAME + " command line tools" + "\n"
            + "\n" + "Usage: java -jar yjp-controller-api-redist.jar <host> <port> <command>\n"
            + "\n" + "where <command> is one of:\n"
            + "\n" + CMD_PRINT_STATUS
            + "\n" + CMD_CAPTURE_MEMORY_SNAPSHOT
            + "\n" + CMD_CAPTURE_PERFORMANCE_SNAPSHOT
            + "\n" + CMD_START_CPU_SAMPLING + " [" + CMD_NOJ2EE + "]\n"
            + CMD_START_CPU_TRACING + " [" + CMD_NOJ2EE + "]\n"
            + CMD_STOP_CPU_PROFILING
            + "\n" + CMD_START_ALLOC_ALL + "  // record each allocation\n"
            + CMD_START_ALLOC_ADAPTIVE + " // record each 10th allocation, and all objects with size > 1M\n"
            + CMD_STOP_ALLOC + "\n"
            + CMD_START_MONITOR_PROFILING + "\n"
            + CMD_STOP_MONITOR_PROFILING + "\n"
            + "\n" + "Examples:\n"
            + "java -jar yjp-controller-api-redist.jar localhost 10001 " + CMD_CAPTURE_MEMORY_SNAPSHOT + "\n"
            + "java -jar yjp-controller-api-redist.jar localhost 10001 " + CMD_START_CPU_SAMPLING + "\n"
            + "java -jar yjp-controller-api-redist.jar localhost 10001 " + CMD_START_CPU_SAMPLING + " " + CMD_NOJ2EE + "\n");
  }

  /**
   * Only three or four arguments are accepted; any other count prints usage. Each recognized
   * command creates a new Controller and makes one call. Any exception from that call propagates
   * out of main rather than being printed as usage.
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 3 && args.length != 4) {
      printHelp();
      return;
    }
    String host = args[0];
    String portStr = args[1];
    // Only the command is lowercased, so "Print-Current-Status" matches. args[3] is compared as
    // typed and must be exactly "noj2ee".
    String command = args[2].toLowerCase();

    int port;
    try {
      // A non-numeric port prints an error and usage. There is no range check, so a value such as
      // 70000 reaches the Controller unchanged.
      port = Integer.parseInt(portStr);
    } catch (Exception e) {
      System.out.println("Error: invalid port number specified: " + portStr);
      printHelp();
      return;
    }

    // If no three-argument command matches, control falls past the four-argument block to
    // printHelp.
    if (args.length == 3) {

      if (CMD_CAPTURE_MEMORY_SNAPSHOT.equals(command)) {
        Controller controller = new Controller(host, port);
        String path = controller.captureSnapshot(Constants.SNAPSHOT_WITH_HEAP);
        System.out.println("Snapshot captured: " + path);
        return;
      }

      if (CMD_CAPTURE_PERFORMANCE_SNAPSHOT.equals(command)) {
        Controller controller = new Controller(host, port);
        String path = controller.captureSnapshot(ProfilingModes.SNAPSHOT_WITHOUT_HEAP);
        System.out.println("Snapshot captured: " + path);
        return;
      }

      if (CMD_START_CPU_SAMPLING.equals(command)) {
        Controller controller = new Controller(host, port);
        // The noj2ee variant below passes CPU_SAMPLING alone.
        controller.startCPUProfiling(ProfilingModes.CPU_SAMPLING | ProfilingModes.CPU_J2EE, null, null);
        System.out.println("CPU sampling started");
        return;
      }

      if (CMD_START_CPU_TRACING.equals(command)) {
        Controller controller = new Controller(host, port);
        // The noj2ee variant passes CPU_TRACING alone.
        controller.startCPUProfiling(ProfilingModes.CPU_TRACING | ProfilingModes.CPU_J2EE, null, null);
        System.out.println("CPU tracing started");
        return;
      }

      if (CMD_STOP_CPU_PROFILING.equals(command)) {
        Controller controller = new Controller(host, port);
        controller.stopCPUProfiling();
        System.out.println("CPU profiling stopped");
        return;
      }

      if (CMD_START_ALLOC_ALL.equals(command)) {
        Controller controller = new Controller(host, port);
        // Records every allocation: recordEach is 1, and because the size limit is disabled it is
        // sent as -1.
        controller.startAllocationRecording(true, 1, false, 0);
        System.out.println("Allocation recording started");
        return;
      }

      if (CMD_START_ALLOC_ADAPTIVE.equals(command)) {
        Controller controller = new Controller(host, port);
        // Records every 10th allocation and sets a size limit of 1024 * 1024 = 1048576, the "1M"
        // in the usage text.
        controller.startAllocationRecording(true, 10, true, 1024 * 1024);
        System.out.println("Allocation recording started");
        return;
      }

      if (CMD_STOP_ALLOC.equals(command)) {
        Controller controller = new Controller(host, port);
        controller.stopAllocationRecording();
        System.out.println("Allocation recording stopped");
        return;
      }

      if (CMD_START_MONITOR_PROFILING.equals(command)) {
        Controller controller = new Controller(host, port);
        controller.startMonitorProfiling();
        System.out.println("Monitor profiling started");
        return;
      }

      if (CMD_STOP_MONITOR_PROFILING.equals(command)) {
        Controller controller = new Controller(host, port);
        controller.stopMonitorProfiling();
        System.out.println("Monitor profiling stopped");
        return;
      }

      // Each of the three features is tested and printed on its own line, independently of the
      // others.
      if (CMD_PRINT_STATUS.equals(command)) {
        Controller controller = new Controller(host, port);
        long status = controller.getStatus();
        if ((status & ProfilingModes.ALLOCATION_RECORDING) != 0) {
          System.out.println("Allocation recording is on");
        } else {
          System.out.println("Allocation recording is off");
        }
        // The tracing bits include the sampling bit, so the tracing test must come before the
        // sampling test.
        if ((status & ProfilingModes.CPU_TRACING) == ProfilingModes.CPU_TRACING) {
          System.out.println("CPU profiling is on (tracing)");
        } else if ((status & ProfilingModes.CPU_SAMPLING) != 0) {
          System.out.println("CPU profiling is on (sampling)");
        } else {
          System.out.println("CPU profiling is off");
        }
        if ((status & ProfilingModes.MONITOR_PROFILING) != 0) {
          System.out.println("Monitor profiling is on");
        } else {
          System.out.println("Monitor profiling is off");
        }
        return;
      }
    }

    // The four-argument form accepts only the two CPU start commands with noj2ee, which pass the
    // mode without CPU_J2EE.
    if (args.length == 4) {
      if (CMD_NOJ2EE.equals(args[3])) {

        if (CMD_START_CPU_SAMPLING.equals(command)) {
          Controller controller = new Controller(host, port);
          controller.startCPUProfiling(ProfilingModes.CPU_SAMPLING, null, null);
          System.out.println("CPU sampling started");
          return;
        }

        if (CMD_START_CPU_TRACING.equals(command)) {
          Controller controller = new Controller(host, port);
          controller.startCPUProfiling(ProfilingModes.CPU_TRACING, null, null);
          System.out.println("CPU tracing started");
          return;
        }

      }
    }

    // Reached for an unknown command, a wrong fourth argument, or a command that is not allowed
    // with a fourth argument.
    printHelp();
  }
}
