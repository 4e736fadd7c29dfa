/*
 * Exercises the public Controller facade against a real agent running in this JVM. Before each
 * test the agent is started with port 0 and a temporary snapshot folder, and the port it ends up
 * on is read from Core.ourPort; Core.stop shuts it down after the test. The tests drive Controller
 * calls and check the results through the controller's status flags and through the AgentSession's
 * recorded CPU settings, generation and description, and through the written snapshot files.
 */
package com.alvero.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvero.Constants;
import com.alvero.flags.ProfilerFlags;
import com.alvero.runtime.AgentSession;
import com.alvero.runtime.Core;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ControllerApiTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private AgentSession agent;

  @Before
  public void startAgent() throws Exception {
    agent = Core.start(0, folder.getRoot());
  }

  @After
  public void stopAgent() throws Exception {
    Core.stop();
  }

  @Test
  public void connectsInsideTheProfiledJvm() throws Exception {
    // The no-argument constructor finds the agent in its own JVM, so it connects to localhost at
    // the agent's port.
    Controller controller = new Controller();
    assertEquals("localhost", controller.getHost());
    assertEquals(Core.ourPort, controller.getPort());
    // Once the agent is stopped, the same constructor must fail with exactly the message checked
    // below.
    Core.stop();
    try {
      new Controller();
      fail();
    } catch (Exception e) {
      assertEquals("To profile application, you should run it with the profiler agent", e.getMessage());
    }
  }

  @Test
  public void operationsChangeTheAgentsState() throws Exception {
    Controller controller = new Controller("localhost", Core.ourPort);
    controller.startCPUProfiling(ProfilingModes.CPU_SAMPLING | ProfilingModes.CPU_J2EE, "java.*");
    assertTrue(ProfilerFlags.isCpuSampling(controller.getStatus()));
    // Sampling with J2EE and a filter reach the agent as one text: a "j2ee" line, then the filters
    // section, then the default walltime section.
    assertEquals("j2ee\n[filters]\njava.*\n[walltime]\n" + Controller.DEFAULT_WALLTIME_SPEC, agent.getCpuSettings());
    controller.startAllocationRecording(false, 0, true, 100);
    controller.enableStackTelemetry();
    controller.enableExceptionTelemetry();
    long status = controller.getStatus();
    assertTrue(ProfilerFlags.isAllocationRecording(status) && ProfilerFlags.isStackTelemetry(status) && ProfilerFlags.isExceptionTelemetry(status));
    controller.disableStackTelemetry();
    controller.disableExceptionTelemetry();
    controller.clearCPUData();
    controller.clearAllocationData();
    controller.clearMonitorData();
    controller.clearExceptions();
    controller.stopCPUProfiling();
    controller.stopAllocationRecording();
    // The deadlock bit is masked away, so only the remaining flags must all be clear after the
    // stops.
    assertEquals(0, controller.getStatus() & ~ProfilerFlags.deadlockDetected);
    controller.advanceGeneration(null);
    controller.advanceGeneration("after warm-up");
    // After the two advances, one without a description, the agent counts generation 2 and keeps
    // the last description.
    assertEquals(2, agent.getGeneration());
    assertEquals("after warm-up", agent.getGenerationDescription());
    assertEquals(2, controller.forceGC().length);
  }

  @Test
  public void captureSnapshotAcceptsOnlyThreeFlagValues() throws Exception {
    Controller controller = new Controller("localhost", Core.ourPort);
    String hprof = controller.captureSnapshot(Constants.SNAPSHOT_WITH_HEAP | Constants.SNAPSHOT_HPROF);
    assertTrue(hprof.endsWith(".hprof") && new File(hprof).length() > 0);
    assertTrue(controller.captureMemorySnapshot().endsWith(".snapshot"));
    // HPROF without heap, and heap with counts, are among the refused values, both for an
    // immediate capture and for the periodic trigger.
    for (long flags : new long[] {Constants.SNAPSHOT_HPROF, Constants.SNAPSHOT_WITH_HEAP | Constants.SNAPSHOT_WITH_COUNTS}) {
      try {
        controller.captureSnapshot(flags);
        fail();
      } catch (IllegalArgumentException expected) {
      }
      try {
        controller.setPeriodicSnapshotTrigger(60, flags);
        fail();
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void periodicTriggerAndMemoryThresholdReadBack() throws Exception {
    Controller controller = new Controller("localhost", Core.ourPort);
    controller.setPeriodicSnapshotTrigger(60);
    // The one-argument form reads back as {60, 0} and defaults to heap snapshots.
    assertArrayEquals(new int[] {60, 0}, controller.getPeriodicSnapshotTrigger());
    assertEquals(Constants.SNAPSHOT_WITH_HEAP, controller.getPeriodicSnapshotTriggerStatus().getSnapshotFlags());
    controller.setPeriodicSnapshotTrigger(30, 0);
    // The status is compared by value, so the two-argument form must read back 30 with flags 0.
    assertEquals(new PeriodicSnapshotTriggerStatus(30, 0), controller.getPeriodicSnapshotTriggerStatus());
    controller.setUsedMemoryThreshold(85);
    assertEquals(85, controller.getUsedMemoryThreshold());
  }
}
