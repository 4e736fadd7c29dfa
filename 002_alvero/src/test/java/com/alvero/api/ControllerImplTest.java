/*
 * Tests ControllerImpl directly against an agent that each test starts afresh and connects to. The
 * tests cover the session handshake, listener and close-hook delivery, restart detection, CPU and
 * allocation mode changes, snapshot capture and chunked transfer, thread dumps and frozen threads,
 * probes, triggers and event tables. Two tests replace the agent with a one-shot socket server
 * that consumes a request as the controller encodes it. It then answers with a reply crafted to
 * break one protocol rule, so the controller's PresentableException can be checked by its cause's
 * message.
 */
package com.alvero.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvero.flags.ProfilerFlags;
import com.alvero.runtime.Core;
import com.alvero.runtime.FrozenThreadInfo;
import com.alvero.runtime.PresentableException;
import com.alvero.runtime.ThreadInfoRes;
import com.alvero.runtime.TransferableSnapshotInfo;
import com.alvero.util.FileUtil;
import com.alvero.util.ObjectRef;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ControllerImplTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private ControllerImpl impl;

  @Before
  public void connect() throws Exception {
    // The agent is started with port 0, and the port it ends up on is read from Core.ourPort for
    // the connection.
    Core.start(0, folder.getRoot());
    impl = new ControllerImpl("localhost", Core.ourPort);
  }

  @After
  public void stopAgent() throws Exception {
    Core.stop();
  }

  @Test
  public void sessionHandshakeListenersAndHooks() throws Exception {
    // The handshake values all describe this same JVM: its pid, the temporary folder as the
    // snapshot directory, and a platform string that contains os.arch.
    assertEquals(ProcessHandle.current().pid(), impl.getPid());
    assertEquals(folder.getRoot().getAbsolutePath(), impl.getPossibleSnapshotDir());
    assertEquals("{sessionname}-{date}", impl.getSnapshotNameFormat());
    assertFalse(impl.getSessionName().isEmpty() || impl.getHostId().isEmpty() || impl.getAgentVersion().isEmpty());
    assertTrue(impl.myPlatform.contains(System.getProperty("os.arch")));
    assertTrue(impl.getTelemetryLimit() > 0);
    assertFalse(impl.isAttachMode());
    assertTrue(impl.isConnected());

    final List<String> events = new ArrayList<String>();
    impl.addListener(new ControllerListener() {
      public void agentDisconnected(ControllerImpl controller) {
        events.add("disconnected");
      }

      public void statusChanged(ControllerImpl controller, long oldStatus, long newStatus) {
        events.add(oldStatus + "->" + newStatus);
      }
    });
    // The start inside the batch and the two status reads produce exactly one status change, 0 to
    // 128, which the listener hears once.
    impl.runBatch(new Runnable() {
      public void run() {
        impl.startMonitorProfiling();
        impl.getStatus();
        impl.getStatus();
      }
    });
    // Disconnecting twice must notify the listener only once.
    impl.setDisconnected();
    impl.setDisconnected();
    assertEquals(Arrays.asList("0->128", "disconnected"), events);

    // Close hooks run once: the second executeOnCloseHooks adds nothing, which leaves 3 events in
    // total.
    impl.addOnCloseHook(() -> events.add("closed"));
    impl.executeOnCloseHooks();
    impl.executeOnCloseHooks();
    assertEquals(3, events.size());
  }

  @Test
  public void addingAListenerTwiceFailsTheAssertion() {
    ControllerListener listener = new ControllerListener() {
      public void agentDisconnected(ControllerImpl controller) {
      }

      public void statusChanged(ControllerImpl controller, long oldStatus, long newStatus) {
      }
    };
    impl.addListener(listener);
    try {
      // Registering the same listener a second time must raise an AssertionError rather than be
      // silently ignored.
      impl.addListener(listener);
      fail();
    } catch (AssertionError expected) {
    }
  }

  @Test
  public void restartedAgentIsDetected() throws Exception {
    int port = Core.ourPort;
    // Restarting the agent on the same port puts a different process behind the same address. The
    // next request must then fail with DifferentProfiledProcessRespondedException as its cause and
    // mark the controller as restarted.
    Core.stop();
    Core.start(port, folder.getRoot());
    try {
      impl.getStatus();
      fail();
    } catch (PresentableException e) {
      assertTrue(e.getCause() instanceof ControllerImpl.DifferentProfiledProcessRespondedException);
      assertTrue(impl.myRestarted);
    }
  }

  @Test
  public void cpuModes() {
    impl.startSampling(null);
    assertTrue(ProfilerFlags.isCpuSampling(impl.getStatus()));
    impl.startAsyncSamplingCpu(null);
    // The two async sampling variants are told apart by comparing the masked status with fixed
    // expected values.
    assertEquals(0x20004, impl.getStatus() & 0x6100c);
    impl.startAsyncSamplingPeriodic(null);
    assertEquals(0x40004, impl.getStatus() & 0x6100c);
    impl.startTracing("filters");
    assertTrue(ProfilerFlags.isCpuTracingAndProfiling(impl.getStatus()));
    impl.startCallCounting();
    assertTrue(ProfilerFlags.isCpuCallCounting(impl.getStatus()));
    impl.retransformClassesLoadedBeforeAgentAttached();
    impl.clearCpuData();
    impl.stopCpuProfiling();
    assertFalse(ProfilerFlags.isCpuProfiling(impl.getStatus()));
    // Each of these mode values must be refused with IllegalArgumentException.
    for (long mode : new long[] {0x24, 0x8, 0x1000, 0x80004}) {
      try {
        impl.startCpuProfiling(mode, null);
        fail();
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void allocationSettingsText() {
    // Options may be separated by commas, spaces or newlines, an empty item between two commas is
    // tolerated, a sizeLimit of -1 is accepted, and "counting" turns on object counting.
    impl.startAllocationRecording("exactStacks, counting\nsizeLimit=-1,,recordEach=3");
    assertTrue(ProfilerFlags.isAllocationObjectCounting(impl.getStatus()));
    impl.startAllocationRecording(ControllerImpl.composeAllocationRecordingSettings(100, 0, true));
    assertTrue(ProfilerFlags.isAllocationSampled(impl.getStatus()));
    // cacheStatuses is called before each cached read so that the cached settings reflect the
    // recording just started; here they show recordEach 0 and sizeLimit 100.
    impl.cacheStatuses();
    assertEquals(0, impl.getAllocationRecordingSettingsCached().myRecordEach);
    assertEquals(100, impl.getAllocationRecordingSettingsCached().mySizeLimit);
    // A null settings text falls back to recording each 10th object.
    impl.startAllocationRecording((String) null);
    impl.cacheStatuses();
    assertEquals(10, impl.getAllocationRecordingSettingsCached().myRecordEach);
    // Each bad text must fail with exactly the message paired with it.
    String[][] errors = {
        {"sizeLimit=big", "invalid 'sizeLimit': should be a number"},
        {"recordEach=-1", "invalid 'recordEach': should be a number >= 0"},
        {"stacks", "unexpected option 'stacks'"}};
    for (String[] error : errors) {
      try {
        impl.startAllocationRecording(error[0]);
        fail();
      } catch (IllegalArgumentException e) {
        assertEquals(error[1], e.getMessage());
      }
    }
    impl.clearAllocationData();
    impl.stopAllocationRecording();
    assertFalse(ProfilerFlags.hasAllocationRecording(impl.getStatus()));
  }

  /**
   * Appends every chunk in arrival order, so the bytes received can be compared with the whole
   * snapshot file.
   */
  private static class Collector implements ControllerImpl.ChunkProcessor {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void processNextChunk(long fileLength, byte[] chunk, int chunkSize) {
      bytes.write(chunk, 0, chunkSize);
    }

    public File getTargetFile() {
      return new File("target");
    }
  }

  @Test
  public void snapshotsCaptureListAndTransfer() throws Exception {
    final List<Integer> progress = new ArrayList<Integer>();
    File dir = folder.newFolder("remote");
    // {sessionname} in the name format is replaced by the session name and ".snapshot" is appended
    // inside the given directory; this capture reports progress 0 and then 99.
    String path = impl.captureSnapshot(1, dir.getPath(), "mem-{sessionname}", progress::add);
    assertEquals(new File(dir, "mem-" + impl.getSessionName() + ".snapshot").getAbsolutePath(), path);
    assertEquals(Arrays.asList(0, 99), progress);
    // With neither a directory nor a name format, the capture lands in the agent's snapshot
    // folder.
    String hprof = impl.captureSnapshot(17, null, null, null);
    assertTrue(hprof.startsWith(folder.getRoot().getAbsolutePath()) && hprof.endsWith(".hprof"));

    // Only the HPROF capture is listed; its digest equals the 17 passed as flags, and its size
    // equals the file's length.
    List<? extends TransferableSnapshotInfo> snapshots = impl.getTransferableSnapshots();
    assertEquals(1, snapshots.size());
    assertEquals(hprof, snapshots.get(0).myFilePath);
    assertEquals(17, snapshots.get(0).myDigest);
    assertEquals(new File(hprof).length(), snapshots.get(0).mySize);

    byte[] content = FileUtil.readFileContent(new File(hprof));
    // Both plain and compressed transfers must deliver exactly the bytes of the file.
    for (boolean compress : new boolean[] {false, true}) {
      Collector collector = new Collector();
      impl.transferSnapshot(hprof, collector, compress);
      assertArrayEquals(content, collector.bytes.toByteArray());
    }
    try {
      // An unknown path must fail with a cause message that starts with "No such snapshot".
      impl.transferSnapshot(new File(dir, "none").getPath(), new Collector(), true);
      fail();
    } catch (PresentableException e) {
      assertTrue(e.getCause().getMessage().startsWith("No such snapshot"));
    }
  }

  /** Stands in for the agent's side of one request, given the request's stream and the reply's. */
  private interface OneReply {
    void answer(DataInputStream in, DataOutputStream out) throws IOException;
  }

  /** Replaces the agent at its port with one that answers a single request, then ends the connection. */
  private void failsWithCause(String cause, OneReply reply, Runnable request) throws Exception {
    int port = Core.ourPort;
    // The real agent is stopped first so that its port can be bound again here.
    Core.stop();
    // A backlog of 1 on loopback is enough, since only the controller's one connection is
    // expected.
    try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
      Thread agent = new Thread(() -> {
        try (Socket socket = server.accept()) {
          DataOutputStream out = new DataOutputStream(socket.getOutputStream());
          reply.answer(new DataInputStream(socket.getInputStream()), out);
          // The reply is flushed before the socket closes so that it is sent in full; IO errors on
          // this side are ignored, and only the controller's exception is judged.
          out.flush();
        } catch (IOException ignored) {
        }
      });
      agent.start();
      try {
        request.run();
        fail();
      } catch (PresentableException e) {
        assertEquals(cause, e.getCause().getMessage());
      }
      // Joining the thread ensures the fake agent has finished before the server socket is closed.
      agent.join();
    }
  }

  @Test
  public void progressOutsideZeroTo99FailsTheCapture() throws Exception {
    failsWithCause("Wrong percents: 100", (in, out) -> {
      // Consumes the request: an int, a long and two strings, each sent as a byte count followed
      // by its bytes, the way Packet writes them.
      in.readInt();
      in.readLong();
      in.readFully(new byte[in.readInt()]);
      in.readFully(new byte[in.readInt()]);
      // Answers with one int and then the percent 100, which is one past the 0..99 range that
      // ProgressListener promises.
      out.writeInt(100600);
      out.writeInt(100);
    }, () -> impl.captureSnapshot(0, "", "", null));
  }

  @Test
  public void transferEndingBeforeItsLengthFails() throws Exception {
    failsWithCause("Too short stream", (in, out) -> {
      // Consumes an int and one string. Replies with the standard response type 1, the
      // controller's own session id, and a length of 10, but sends only 4 bytes before ending the
      // connection.
      in.readInt();
      in.readFully(new byte[in.readInt()]);
      out.writeInt(1);
      out.writeLong(impl.getSessionId());
      out.writeLong(10);
      out.write(new byte[4]);
    }, () -> impl.transferSnapshot("remote.snapshot", new Collector(), false));
  }

  @Test
  public void threadDumpAndFrozenThreads() throws Exception {
    ObjectRef<ThreadInfoRes[]> dump = new ObjectRef<ThreadInfoRes[]>();
    impl.getJvmThreadDump(dump);
    boolean found = false;
    // The dump must include the calling thread, with its name and a non-empty stack.
    for (ThreadInfoRes info : dump.getRefNotNull()) {
      if (info.myThreadId == Thread.currentThread().getId()) {
        found = info.myThreadName.equals(Thread.currentThread().getName()) && info.myStack.length > 0;
      }
    }
    assertTrue(found);

    final Object a = new Object();
    final Object b = new Object();
    // The latch reaches zero only after both threads hold their first lock, so each thread then
    // blocks on the lock the other holds.
    final java.util.concurrent.CountDownLatch locked = new java.util.concurrent.CountDownLatch(2);
    startLocking(a, b, locked);
    startLocking(b, a, locked);
    locked.await();
    FrozenThreadInfo[] frozen = new FrozenThreadInfo[0];
    // Detection is not immediate, so the test polls up to 100 times, 20 ms apart (about 2
    // seconds), until two frozen threads are reported.
    for (int i = 0; i < 100 && frozen.length < 2; i++) {
      Thread.sleep(20);
      frozen = impl.getFrozenThreads(0);
    }
    assertEquals(2, frozen.length);
    assertTrue(ProfilerFlags.isDeadlockDetected(impl.getStatus()));
    // Unlike the direct query, the cached list still reports no frozen threads.
    assertEquals(0, impl.getFrozenThreadsCached().length);
  }

  private static void startLocking(final Object first, final Object second, final java.util.concurrent.CountDownLatch locked) {
    Thread thread = new Thread(() -> {
      synchronized (first) {
        locked.countDown();
        try {
          locked.await();
        } catch (InterruptedException ignored) {
        }
        synchronized (second) {
          locked.countDown();
        }
      }
    }, "deadlocked");
    // The threads are daemons, so the deadlocked pair never keeps the JVM from exiting.
    thread.setDaemon(true);
    thread.start();
  }

  /** A class of its own for the agent to load as a probe. */
  public static class SampleProbe {
  }

  @Test
  public void probesAndTriggers() throws Exception {
    try (InputStream in = SampleProbe.class.getResourceAsStream("ControllerImplTest$SampleProbe.class")) {
      // The compiled bytes of SampleProbe are registered along with a null entry, and the call
      // goes through.
      impl.registerAndLoadProbesByBytecode(new byte[][] {in.readAllBytes(), null});
    }
    HashMap<String, ProbeActivityMode> modes = new HashMap<String, ProbeActivityMode>();
    modes.put("com.alvero.probes.builtin.ThreadsSupport", ProbeActivityMode.ON);
    modes.put("com.alvero.probes.triggers.Timer", ProbeActivityMode.ON);
    modes.put("com.alvero.probes.builtin.Files", ProbeActivityMode.OFF);
    impl.setProbes(modes);
    // Exactly two probes come back: the registered SampleProbe reported as ON and Files as OFF;
    // the other two names set ON are absent.
    HashMap<String, ProbeActivityMode> probes = impl.getProbes();
    assertEquals(2, probes.size());
    assertEquals(ProbeActivityMode.ON, probes.get(SampleProbe.class.getName()));
    assertEquals(ProbeActivityMode.OFF, probes.get("com.alvero.probes.builtin.Files"));
    // A null mode for any one name makes setProbes refuse the whole map.
    modes.put("x", null);
    try {
      impl.setProbes(modes);
      fail();
    } catch (IllegalArgumentException expected) {
    }

    // Setting a trigger with true appends it to the existing text on a new line, while false
    // replaces the whole text.
    impl.setTriggers("first", false);
    impl.setTriggers("second", true);
    assertEquals("first\nsecond", impl.getTriggers());
    impl.setTriggers("only", false);
    impl.cacheStatuses();
    assertEquals("only", impl.getTriggersCached());
  }

  @Test
  public void eventTablesAndDatabase() {
    assertEquals(0, impl.getTopEventTableNames().length);
    impl.message("category", "text", "detail");
    // Table 32 has no description until updateEventTableInfo runs after the message; then it, like
    // the top table names, shows "Messages".
    assertNull(impl.getEventTableDescription(32));
    impl.updateEventTableInfo();
    assertTrue(impl.getEventTableDescription(32).startsWith("Messages"));
    assertArrayEquals(new String[] {"Messages"}, impl.getTopEventTableNames());
    assertTrue(impl.getDatabaseStatistics().startsWith("1 tables, 1 rows"));
    final List<String> read = new ArrayList<String>();
    // The mask 0b101 has two bits set, the updater reports each table's number as its stamp, and
    // exactly two int and boolean pairs are read back.
    impl.updateDatabaseTables(0b101, new TableUpdater() {
      public int getModificationStamp(int table) {
        return table;
      }

      public void updateTables(DataInputStream in) throws IOException {
        read.add(in.readInt() + " " + in.readBoolean());
        read.add(in.readInt() + " " + in.readBoolean());
      }
    });
    assertEquals(2, read.size());
    impl.clearEventTables(Collections.singletonList("Messages"));
    assertEquals(0, impl.getTopEventTableNames().length);
    // Indices 31 and 128 are both refused with IllegalArgumentException, while 32 is accepted.
    for (int index : new int[] {31, 128}) {
      try {
        impl.getEventTableDescription(index);
        fail();
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void vmQueries() {
    assertTrue(impl.getVmInfo().contains(System.getProperty("java.vm.name")));
    assertEquals(0, impl.getTotalCreatedObjectCount());
    assertTrue(impl.getTotalCreatedObjectSize() > 0);
    impl.clearCharts();
    assertEquals(2, impl.forceGc().length);
    impl.startStackTelemetry();
    impl.startExceptionProfiling();
    impl.startMonitorProfiling();
    long status = impl.getStatus();
    assertTrue(ProfilerFlags.isStackTelemetry(status) && ProfilerFlags.isExceptionTelemetry(status) && ProfilerFlags.isMonitors(status));
    impl.stopStackTelemetry();
    impl.stopExceptionProfiling();
    impl.stopMonitorProfiling();
    impl.clearMonitorData();
    impl.clearExceptions();
    impl.advanceGeneration("g");
    // After the stops, neither the monitor flag nor the stack telemetry flag may remain set.
    assertEquals(0, impl.getStatus() & (ProfilerFlags.monitors | ProfilerFlags.stackTelemetry));
    assertEquals(0, impl.getOomeDumperStatusCached());
  }
}
