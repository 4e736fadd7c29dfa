/*
 * Drives Controller.main as a command-line tool against one agent that the whole class shares,
 * capturing what main prints. Each command is preceded by the host and the agent's port. The tests
 * compare the printed text with the status report, with the CPU settings the agent recorded, and
 * with the snapshot files whose paths were printed. Because the agent survives from one test to
 * the next, each test stops the profiling it started so later status checks begin from a clean
 * state.
 */
package com.alvero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvero.runtime.AgentSession;
import com.alvero.runtime.Core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ControllerCommandLineTest {
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static AgentSession agent;

  @BeforeClass
  public static void startAgent() throws Exception {
    agent = Core.start(0, folder.getRoot());
  }

  @AfterClass
  public static void stopAgent() throws Exception {
    Core.stop();
  }

  /**
   * Swaps System.out for an autoflushing buffer while main runs and restores it in finally, so
   * even a failing command leaves the real stream in place.
   */
  static String run(String... args) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      Controller.main(args);
    } finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  private static String command(String... words) throws Exception {
    // The first two arguments are always localhost and the agent's port, followed by the command
    // words.
    String[] args = new String[words.length + 2];
    args[0] = "localhost";
    args[1] = String.valueOf(Core.ourPort);
    System.arraycopy(words, 0, args, 2, words.length);
    return run(args);
  }

  private static String status() throws Exception {
    return command("print-current-status");
  }

  @Test
  public void printStatusFollowsEachStartAndStop() throws Exception {
    assertEquals("CPU tracing started\n", command("start-cpu-tracing"));
    assertTrue(status().contains("CPU profiling is on (tracing)"));
    assertEquals("Allocation recording started\n", command("start-alloc-recording-all"));
    // Command names match regardless of case, whereas the noj2ee option does not: NOJ2EE prints
    // the help instead.
    assertEquals("Monitor profiling started\n", command("START-MONITOR-PROFILING"));
    assertEquals("Allocation recording is on\nCPU profiling is on (tracing)\nMonitor profiling is on\n", status());
    command("stop-cpu-profiling");
    command("stop-alloc-recording");
    command("stop-monitor-profiling");
    assertEquals("Allocation recording is off\nCPU profiling is off\nMonitor profiling is off\n", status());
  }

  @Test
  public void snapshotsAreWrittenAtThePrintedPaths() throws Exception {
    for (String kind : new String[] {"capture-memory-snapshot", "capture-performance-snapshot"}) {
      String printed = command(kind);
      assertTrue(printed.startsWith("Snapshot captured: " + folder.getRoot().getAbsolutePath()));
      // The file path follows the fixed prefix, and trim drops the line ending printed after it.
      File file = new File(printed.substring("Snapshot captured: ".length()).trim());
      assertTrue(file.length() > 0);
    }
  }

  @Test
  public void cpuStartsWithAndWithoutJ2ee() throws Exception {
    assertEquals("CPU sampling started\n", command("start-cpu-sampling"));
    assertTrue(status().contains("CPU profiling is on (sampling)"));
    // By default the sampling start sends J2EE settings, whereas with noj2ee the agent is left
    // with no CPU settings text at all.
    assertTrue(agent.getCpuSettings().startsWith("j2ee\n"));
    command("start-cpu-tracing", "noj2ee");
    assertTrue(status().contains("(tracing)"));
    assertEquals(null, agent.getCpuSettings());
    command("start-cpu-sampling", "noj2ee");
    assertTrue(status().contains("(sampling)"));
    command("stop-cpu-profiling");
  }

  @Test
  public void adaptiveAllocationRecordsEachTenthAndLargeObjects() throws Exception {
    assertEquals("Allocation recording started\n", command("start-alloc-recording-adaptive"));
    ControllerImpl impl = new ControllerImpl("localhost", Core.ourPort);
    // Read back through a separate ControllerImpl, adaptive mode records each 10th object and
    // every object of at least 1 MiB (1024 * 1024 bytes).
    assertEquals(10, impl.getAllocationRecordingSettingsCached().myRecordEach);
    assertEquals(1024 * 1024, impl.getAllocationRecordingSettingsCached().mySizeLimit);
    command("stop-alloc-recording");
  }

  @Test
  public void wrongArgumentsPrintTheHelp() throws Exception {
    // With no arguments main prints the help; an unknown command or a wrong-case option prints the
    // same text, and a bad port puts an error line in front of it.
    String help = run();
    assertTrue(help.contains("where <command> is one of:"));
    assertEquals(help, command("no-such-command"));
    assertEquals(help, command("start-cpu-sampling", "NOJ2EE"));
    assertEquals("Error: invalid port number specified: x\n" + help, run("localhost", "x", "print-current-status"));
  }

  @Test
  public void noAgentAtHostAndPort() throws Exception {
    // Binding port 0 yields a free port, which is then closed again so that nothing listens there.
    int port;
    try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
      port = free.getLocalPort();
    }
    try {
      run("localhost", String.valueOf(port), "print-current-status");
      fail();
    } catch (RuntimeException e) {
      // main reports the missing agent as a RuntimeException whose message names both the host and
      // the port.
      assertEquals("There's no application running at localhost with profiler agent configured to listen on port " + port,
          e.getMessage());
    }
  }
}
