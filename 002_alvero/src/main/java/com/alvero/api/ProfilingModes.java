/*
 * Holds long bit-flag constants for profiling and snapshot modes.
 */
package com.alvero.api;

public class ProfilingModes {
  public static final long CPU_SAMPLING = 0x4;

  /**
   * Shares the 0x4 bit with CPU_SAMPLING, so masking with CPU_SAMPLING also matches this value.
   */
  public static final long CPU_TRACING = 0x4 | 0x8;

  public static final long MONITOR_PROFILING = 0x80;

  public static final long ALLOCATION_RECORDING = 0x2;

  public static final long CPU_J2EE = 0x20;

  public static final long SNAPSHOT_WITHOUT_HEAP = 0x0;

  public static final long SNAPSHOT_WITH_HEAP = 0x1;

  public static final long SNAPSHOT_HPROF = 0x10 | 0x1;
}
