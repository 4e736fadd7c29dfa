/*
 * Checks ProfilerFlags' mode predicates and its flag-name table against ProfilingModes and
 * Constants. The "is" predicates compare the whole mode value, while the "has" predicates need
 * only the mode to be present.
 */
package com.alvero.flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvero.Constants;
import com.alvero.api.ProfilingModes;

import org.junit.Test;

public class ProfilerFlagsTest {
  @Test
  public void predicatesAndNames() {
    assertTrue(ProfilerFlags.isCpuTracingAndProfiling(ProfilingModes.CPU_TRACING));
    assertTrue(ProfilerFlags.isMonitors(ProfilingModes.MONITOR_PROFILING));
    assertTrue(ProfilerFlags.isAllocationRecording(ProfilingModes.ALLOCATION_RECORDING));
    assertEquals("CPU_TRACING_BIT", ProfilerFlags.getFlagNames().get(8L));
    assertNull(ProfilerFlags.getFlagNames().get(ProfilerFlags.highBit));
    // 17 is the two snapshot constants OR-ed together. The next assertion shows that
    // ProfilingModes.SNAPSHOT_HPROF holds the same combined value.
    assertEquals(17, Constants.SNAPSHOT_WITH_HEAP | Constants.SNAPSHOT_HPROF);
    assertEquals(ProfilingModes.SNAPSHOT_HPROF, Constants.SNAPSHOT_WITH_HEAP | Constants.SNAPSHOT_HPROF);
  }

  @Test
  public void allocationPredicatesNeedAnExactMatch() {
    assertTrue(ProfilerFlags.isAllocationSampled(0x2002));
    // 0x2002 is not exactly the recording mode, so isAllocationRecording fails, while
    // hasAllocationRecording succeeds.
    assertFalse(ProfilerFlags.isAllocationRecording(0x2002));
    assertTrue(ProfilerFlags.hasAllocationRecording(0x2002));
    assertTrue(ProfilerFlags.isAllocationObjectCounting(0x4002));
  }

  @Test
  public void cpuPredicatesNeedAnExactMatch() {
    assertTrue(ProfilerFlags.isCpuSampling(0x4));
    // 0x4 alone counts as sampling. With 8 also set (the bit named CPU_TRACING_BIT above), 0xc no
    // longer does.
    assertFalse(ProfilerFlags.isCpuSampling(0xc));
    assertTrue(ProfilerFlags.isCpuCallCounting(0x1004));
    assertTrue(ProfilerFlags.isCpuProfiling(0x1004));
    assertFalse(ProfilerFlags.isCpuTracingAndProfiling(0x100c));
  }
}
