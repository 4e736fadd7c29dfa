package com.alvero.api;

/**
 * Allocation recording as the agent runs it: each recordEach-th object and every object of at
 * least sizeLimit bytes are recorded.
 */
public final class AllocationRecordingSettings {
  public final int myRecordEach;
  public final int mySizeLimit;

  /**
   * Both values are stored as given, with no range check.
   */
  public AllocationRecordingSettings(int recordEach, int sizeLimit) {
    myRecordEach = recordEach;
    mySizeLimit = sizeLimit;
  }
}
