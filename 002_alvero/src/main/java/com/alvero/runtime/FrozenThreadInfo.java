package com.alvero.runtime;

/**
 * A thread that the agent's deadlock detector found frozen: its number, the frame it stays in and
 * when that frame last changed.
 */
public final class FrozenThreadInfo {
  /**
   * Shared empty result, so a call that finds no frozen threads need not allocate one.
   */
  public static final FrozenThreadInfo[] EMPTY = new FrozenThreadInfo[0];

  public final int myThreadNumber;
  public final int myFrame;
  /**
   * Uptime nanoseconds, not wall-clock time.
   */
  public final long myLastChangeUptimeNs;

  public FrozenThreadInfo(int threadNumber, int frame, long lastChangeUptimeNs) {
    myThreadNumber = threadNumber;
    myFrame = frame;
    myLastChangeUptimeNs = lastChangeUptimeNs;
  }
}
