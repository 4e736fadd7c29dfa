/*
 * STAND-IN: the state and the request handling of the profiler agent stand-in (see Core and the
 * README). Every answer comes from what earlier requests set, from files it really wrote, or from
 * the JVM it runs in.
 */
package com.alvero.runtime;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.Deflater;

public final class AgentSession {
  // status bits, as the controller's ProfilingModes and the add-in's ProfilerFlags name them
  private static final long CPU_BITS = 0x4 | 0x8 | 0x1000 | 0x60000;
  private static final long ALLOCATION_BITS = 0x2 | 0x2000 | 0x4000;
  private static final long MONITORS = 0x80;
  private static final long STACK_TELEMETRY = 1 << 9;
  private static final long EXCEPTION_TELEMETRY = 1 << 10;
  private static final long DEADLOCK_DETECTED = 1 << 11;
  private static final long SNAPSHOT_HPROF = 0x10;

  private static final int PROTOCOL_VERSION = 20190410;
  private static final int FIRST_USER_TABLE = 32;
  private static final String MESSAGES_TABLE = "Messages";

  private final long mySessionId = new Random().nextLong() | 1;
  private final long myStartNs = System.nanoTime();
  private final String mySessionName;
  private final File mySnapshotDir;

  private long myStatus;
  private String myCpuSettings;
  private int myRecordEach = 10;
  private int mySizeLimit = 4096;
  private String myTriggers = "";
  private int myPeriodSec;
  private long myPeriodFlags;
  private int myUsedMemoryThreshold;
  private int myGeneration;
  private String myGenerationDescription = "";
  private int myStamp;
  private final Map<String, Integer> myProbes = new LinkedHashMap<String, Integer>();
  private final Map<String, Integer> myTableIndices = new LinkedHashMap<String, Integer>();
  private final Map<String, List<String>> myTableRows = new LinkedHashMap<String, List<String>>();
  private final Map<String, Long> mySnapshotFlags = new HashMap<String, Long>();
  private final Map<Long, Long> myFrozenSinceNs = new HashMap<Long, Long>();

  AgentSession(File snapshotDir) {
    mySnapshotDir = snapshotDir;
    String command = System.getProperty("sun.java.command", "");
    String main = command.split(" ")[0].replaceFirst("\\.jar$", "");
    mySessionName = System.getProperty("alvero.session.name", main.substring(Math.max(main.lastIndexOf('.'), main.lastIndexOf('/')) + 1));
  }

  public long getSessionId() {
    return mySessionId;
  }

  public File getSnapshotDir() {
    return mySnapshotDir;
  }

  public String getCpuSettings() {
    return myCpuSettings;
  }

  public int getGeneration() {
    return myGeneration;
  }

  public String getGenerationDescription() {
    return myGenerationDescription;
  }

  public synchronized long getStatus() {
    long[] deadlocked = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
    return myStatus | (deadlocked != null ? DEADLOCK_DETECTED : 0);
  }

  synchronized void handle(int type, AgentWire wire) throws IOException {
    switch (type) {
      case 102400: // handshake: the standard response without a session id
        wire.integer(AgentWire.STANDARD_RESPONSE).integer(PROTOCOL_VERSION).string("stand-in, protocol " + PROTOCOL_VERSION)
            .longValue(0).string(mySessionName).string("{sessionname}-{date}").longValue(mySessionId)
            .string(ManagementFactory.getRuntimeMXBean().getName().replaceFirst("^[^@]*@", "")).string(mySnapshotDir.getAbsolutePath())
            .integer((int) ProcessHandle.current().pid()).integer(Integer.getInteger("alvero.telemetry.limit", 3600));
        return;
      case 100000:
        wire.ok().longValue(getStatus());
        return;
      case 100301:
        long cpuMode = wire.readLong();
        myCpuSettings = wire.readString();
        setStatus(CPU_BITS, cpuMode);
        break;
      case 100400:
        setStatus(CPU_BITS, 0);
        break;
      case 100106:
        myRecordEach = wire.readInt();
        mySizeLimit = wire.readInt();
        setStatus(ALLOCATION_BITS, wire.readLong());
        break;
      case 100200:
        setStatus(ALLOCATION_BITS, 0);
        break;
      case 102600:
        setStatus(MONITORS, MONITORS);
        break;
      case 102700:
        setStatus(MONITORS, 0);
        break;
      case 104300:
        setStatus(STACK_TELEMETRY, STACK_TELEMETRY);
        break;
      case 104400:
        setStatus(STACK_TELEMETRY, 0);
        break;
      case 104500:
        setStatus(EXCEPTION_TELEMETRY, EXCEPTION_TELEMETRY);
        break;
      case 104600:
        setStatus(EXCEPTION_TELEMETRY, 0);
        break;
      case 103700: // clear CPU, monitor, exception and allocation data: the stand-in collects none
      case 103800:
      case 104200:
      case 103900:
      case 105203: // retransform: the stand-in instruments nothing
        break;
      case 104103:
        wire.ok().integer(myRecordEach).integer(mySizeLimit);
        return;
      case 101700: // the OOME dumper is the JVM's own heap dump on OutOfMemoryError
        boolean dumper = "true".equals(diagnostics().getVMOption("HeapDumpOnOutOfMemoryError").getValue());
        wire.ok().integer(dumper ? 1 : 0);
        return;
      case 100500:
        wire.ok().longValue(0).longValue(collectGarbage());
        return;
      case 102301:
        myGenerationDescription = wire.readString();
        myGeneration++;
        break;
      case 105400:
        wire.ok().string(myTriggers);
        return;
      case 105500:
        String triggers = wire.readString();
        boolean append = wire.readBoolean();
        myTriggers = append && !myTriggers.isEmpty() ? myTriggers + "\n" + triggers : triggers;
        break;
      case 106100:
        myPeriodSec = wire.readInt();
        myPeriodFlags = wire.readLong();
        break;
      case 106200:
        wire.ok().integer(myPeriodSec).longValue(myPeriodFlags);
        return;
      case 106300:
        myUsedMemoryThreshold = wire.readInt();
        break;
      case 106400:
        wire.ok().integer(myUsedMemoryThreshold);
        return;
      case 104900:
        wire.ok();
        for (Map.Entry<String, Integer> probe : myProbes.entrySet()) {
          wire.string(probe.getKey()).integer(probe.getValue());
        }
        wire.string(null);
        return;
      case 105000:
        for (int i = wire.readInt(); i > 0; i--) {
          myProbes.put(wire.readString(), wire.readInt());
        }
        break;
      case 105300:
        List<byte[]> bytecodes = new ArrayList<byte[]>();
        for (int i = wire.readInt(); i > 0; i--) {
          bytecodes.add(wire.readBytes(wire.readInt()));
        }
        for (byte[] bytecode : bytecodes) {
          if (bytecode.length > 0) {
            myProbes.put(defineClass(bytecode), 1);
          }
        }
        break;
      case 104800:
        String category = wire.readString();
        String text = wire.readString();
        String detail = wire.readString();
        addRow(MESSAGES_TABLE, category + "\t" + text + "\t" + detail);
        break;
      case 104700:
        int next = wire.readInt();
        wire.ok();
        for (Map.Entry<String, Integer> table : myTableIndices.entrySet()) {
          if (table.getValue() >= next) {
            wire.integer(table.getValue()).string(table.getKey() + ": " + (table.getKey().equals(MESSAGES_TABLE) ? "category, text, detail" : ""));
          }
        }
        wire.integer(-1);
        return;
      case 105800:
        for (String name : wire.readString().split("\n")) {
          if (myTableRows.containsKey(name)) {
            myTableRows.get(name).clear();
            myStamp++;
          }
        }
        break;
      case 105900:
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, List<String>> table : myTableRows.entrySet()) {
          if (!table.getValue().isEmpty()) {
            names.add(table.getKey());
          }
        }
        wire.ok().string(String.join("\n", names));
        return;
      case 103501: // per table asked for: the current stamp, then whether it differs from the caller's
        int mask = wire.readInt();
        List<Integer> stamps = new ArrayList<Integer>();
        for (int b = 0; b < 32; b++) {
          if ((mask & 1 << b) != 0) {
            stamps.add(wire.readInt());
          }
        }
        wire.ok();
        for (int stamp : stamps) {
          wire.integer(myStamp).bool(stamp != myStamp);
        }
        return;
      case 103600:
        int rows = 0;
        for (List<String> tableRows : myTableRows.values()) {
          rows += tableRows.size();
        }
        wire.ok().string(myTableRows.size() + " tables, " + rows + " rows, stamp " + myStamp);
        return;
      case 106000:
        String value = dispatch(wire.readString());
        wire.ok().string(value);
        return;
      case 105700:
        writeFrozenThreads(wire, wire.readLong());
        return;
      case 101300:
        writeThreadDump(wire);
        return;
      case 104006:
        long flags = wire.readLong();
        String path = wire.readString();
        String format = wire.readString();
        File snapshot = captureSnapshot(wire, flags, path.isEmpty() ? mySnapshotDir : new File(path),
            format.isEmpty() ? "{sessionname}-{date}" : format);
        wire.ok().string(snapshot.getAbsolutePath());
        return;
      case 105601:
        writeTransferableSnapshots(wire);
        return;
      case 101000:
      case 101001:
        transfer(wire, snapshotFile(wire.readString()), type == 101001);
        return;
      default:
        throw new IllegalArgumentException("Unknown request: " + type);
    }
    wire.ok();
  }

  private void setStatus(long bits, long value) {
    myStatus = (myStatus & ~bits) | value;
    myStamp++;
  }

  private void addRow(String table, String row) {
    if (!myTableIndices.containsKey(table)) {
      myTableIndices.put(table, FIRST_USER_TABLE + myTableIndices.size());
      myTableRows.put(table, new ArrayList<String>());
    }
    myTableRows.get(table).add(row);
    myStamp++;
  }

  private static HotSpotDiagnosticMXBean diagnostics() {
    return ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
  }

  /** @return the heap bytes the collection freed */
  private static long collectGarbage() {
    long before = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
    System.gc();
    return Math.max(0, before - ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed());
  }

  private static String defineClass(final byte[] bytecode) {
    class ProbeLoader extends ClassLoader {
      ProbeLoader() {
        super(AgentSession.class.getClassLoader());
      }

      String define() {
        return defineClass(null, bytecode, 0, bytecode.length).getName();
      }
    }
    try {
      return new ProbeLoader().define();
    } catch (LinkageError e) {
      throw new IllegalArgumentException("Cannot load probe: " + e);
    }
  }

  private String dispatch(String command) {
    if ("d_get_platform".equals(command)) {
      return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
    }
    if ("d_getVmInfo".equals(command)) {
      return System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version") + " (" + System.getProperty("java.vm.vendor")
          + ")\nArguments: " + ManagementFactory.getRuntimeMXBean().getInputArguments()
          + "\nUptime: " + ManagementFactory.getRuntimeMXBean().getUptime() + " ms";
    }
    if ("d_get_total_created_object_size".equals(command)) {
      com.sun.management.ThreadMXBean threads = (com.sun.management.ThreadMXBean) ManagementFactory.getThreadMXBean();
      long total = 0;
      for (long allocated : threads.getThreadAllocatedBytes(threads.getAllThreadIds())) {
        total += Math.max(0, allocated);
      }
      return String.valueOf(total);
    }
    if ("d_get_total_created_object_count".equals(command)) {
      return "not offered by this JVM";
    }
    if ("d_clear_charts".equals(command)) {
      myStamp++;
      return "";
    }
    throw new IllegalArgumentException("Unknown command: " + command);
  }

  /** Deadlocked threads count as frozen from when they were first seen so. */
  private void writeFrozenThreads(AgentWire wire, long thresholdMs) throws IOException {
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    long nowNs = System.nanoTime() - myStartNs;
    long[] ids = threads.findDeadlockedThreads();
    Map<Long, Long> frozen = new HashMap<Long, Long>();
    for (long id : ids == null ? new long[0] : ids) {
      Long since = myFrozenSinceNs.get(id);
      frozen.put(id, since != null ? since : nowNs);
    }
    myFrozenSinceNs.clear();
    myFrozenSinceNs.putAll(frozen);
    List<ThreadInfo> mature = new ArrayList<ThreadInfo>();
    for (Map.Entry<Long, Long> entry : frozen.entrySet()) {
      ThreadInfo info = threads.getThreadInfo(entry.getKey(), Integer.MAX_VALUE);
      if (info != null && (nowNs - entry.getValue()) / 1000000 >= thresholdMs) {
        mature.add(info);
      }
    }
    wire.ok().integer(mature.size());
    for (ThreadInfo info : mature) {
      wire.integer((int) info.getThreadId()).integer(info.getStackTrace().length).longValue(frozen.get(info.getThreadId()));
    }
  }

  private static void writeThreadDump(AgentWire wire) throws IOException {
    ThreadInfo[] infos = ManagementFactory.getThreadMXBean().dumpAllThreads(false, false);
    wire.ok().longValue(System.currentTimeMillis()).integer(infos.length);
    for (ThreadInfo info : infos) {
      wire.longValue(info.getThreadId()).string(info.getThreadName()).string(info.getLockName()).longValue(info.getLockOwnerId())
          .integer(info.getThreadState().ordinal()).bool(info.isInNative()).integer(info.getStackTrace().length);
      for (StackTraceElement frame : info.getStackTrace()) {
        wire.string(frame.getClassName()).string(frame.getMethodName()).string(frame.getFileName()).integer(frame.getLineNumber());
      }
    }
  }

  /** Progress packets go out before the file is written and when it is. */
  private File captureSnapshot(AgentWire wire, long flags, File dir, String format) throws IOException {
    boolean hprof = (flags & SNAPSHOT_HPROF) != 0;
    dir.mkdirs();
    String name = format.replace("{sessionname}", mySessionName)
        .replace("{date}", new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()));
    File file = new File(dir, name + (hprof ? ".hprof" : ".snapshot"));
    for (int i = 2; file.exists(); i++) {
      file = new File(dir, name + "-" + i + (hprof ? ".hprof" : ".snapshot"));
    }
    wire.integer(100600).integer(0).flush();
    if (hprof) {
      diagnostics().dumpHeap(file.getAbsolutePath(), true);
    } else {
      writeSnapshot(file, flags);
    }
    wire.integer(100600).integer(99).flush();
    mySnapshotFlags.put(file.getAbsolutePath(), flags);
    return file;
  }

  private void writeSnapshot(File file, long flags) throws IOException {
    MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
      out.println("# snapshot written by the profiler agent stand-in");
      out.println("session=" + mySessionName);
      out.println("captured=" + new Date());
      out.println("flags=" + flags);
      out.println("status=" + getStatus());
      out.println("cpu.settings=" + (myCpuSettings == null ? "" : myCpuSettings.replace("\n", "\\n")));
      out.println("allocation=recordEach " + myRecordEach + ", sizeLimit " + mySizeLimit);
      out.println("generation=" + myGeneration + " " + myGenerationDescription);
      out.println("heap=used " + heap.getUsed() + ", committed " + heap.getCommitted() + ", max " + heap.getMax());
      for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
        out.println("thread \"" + info.getThreadName() + "\" " + info.getThreadState());
        for (StackTraceElement frame : info.getStackTrace()) {
          out.println("  at " + frame);
        }
      }
    }
  }

  private void writeTransferableSnapshots(AgentWire wire) throws IOException {
    File[] files = mySnapshotDir.listFiles();
    List<File> snapshots = new ArrayList<File>();
    for (File file : files == null ? new File[0] : files) {
      if (file.isFile() && (file.getName().endsWith(".snapshot") || file.getName().endsWith(".hprof"))) {
        snapshots.add(file);
      }
    }
    wire.ok().integer(snapshots.size());
    for (File file : snapshots) {
      Long flags = mySnapshotFlags.get(file.getAbsolutePath());
      wire.string(file.getAbsolutePath()).integer(flags != null ? flags.intValue() : 0).longValue(file.length())
          .longValue(file.lastModified()).longValue(file.lastModified());
    }
  }

  private static File snapshotFile(String path) {
    File file = new File(path);
    if (!file.isFile()) {
      throw new IllegalArgumentException("No such snapshot: " + path);
    }
    return file;
  }

  /**
   * Plain: the length, then the bytes. Compressed: the length, then blocks of raw deflate chunks
   * (a length and the bytes, at most 65536 each), each block ended by a zero length.
   */
  private static void transfer(AgentWire wire, File file, boolean compress) throws IOException {
    wire.ok().longValue(file.length());
    byte[] block = new byte[1 << 20];
    byte[] chunk = new byte[65536];
    Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
    try (InputStream in = new FileInputStream(file)) {
      int count;
      while ((count = in.readNBytes(block, 0, block.length)) > 0) {
        if (!compress) {
          wire.bytes(block, count);
          continue;
        }
        deflater.reset();
        deflater.setInput(block, 0, count);
        deflater.finish();
        while (!deflater.finished()) {
          int size = deflater.deflate(chunk);
          if (size > 0) {
            wire.integer(size).bytes(chunk, size);
          }
        }
        wire.integer(0);
      }
    } finally {
      deflater.end();
    }
  }
}
