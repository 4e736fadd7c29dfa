package com.alvero.api;

public final class PeriodicSnapshotTriggerStatus{
  private final int myPeriodSec;
  private final long mySnapshotFlags;

  /**
   * Package-private, so instances are created only within com.alvero.api; both fields are
   * compared by equals and mixed into hashCode.
   */
  PeriodicSnapshotTriggerStatus(final int periodSec, final long snapshotFlags) {
    myPeriodSec = periodSec;
    mySnapshotFlags = snapshotFlags;
  }

  
  public int getPeriodSec() {
    return myPeriodSec;
  }

  
  public long getSnapshotFlags() {
    return mySnapshotFlags;
  }

  
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (!(o instanceof PeriodicSnapshotTriggerStatus)) return false;

    final PeriodicSnapshotTriggerStatus periodicSnapshotTriggerStatus = (PeriodicSnapshotTriggerStatus)o;

    if (myPeriodSec != periodicSnapshotTriggerStatus.myPeriodSec) return false;
    if (mySnapshotFlags != periodicSnapshotTriggerStatus.mySnapshotFlags) return false;

    return true;
  }

  public int hashCode() {
    int result;
    result = myPeriodSec;
    // Folds the 64-bit flags into 32 bits by XOR of the high and low halves, so flags differing
    // only in the upper word still change the hash.
    result = 29 * result + (int) (mySnapshotFlags ^ (mySnapshotFlags >>> 32));
    return result;
  }
}
