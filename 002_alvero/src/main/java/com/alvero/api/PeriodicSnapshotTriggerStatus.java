/*
 * Immutable pair of a periodic snapshot period in seconds and its snapshot flags. It is built only
 * within this package through the package-private constructor and compared by both fields.
 */
package com.alvero.api;

public final class PeriodicSnapshotTriggerStatus {
  private final int myPeriodSec;
  private final long mySnapshotFlags;

  PeriodicSnapshotTriggerStatus(int periodSec, long snapshotFlags) {
    myPeriodSec = periodSec;
    mySnapshotFlags = snapshotFlags;
  }

  public int getPeriodSec() {
    return myPeriodSec;
  }

  public long getSnapshotFlags() {
    return mySnapshotFlags;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PeriodicSnapshotTriggerStatus)) return false;

    PeriodicSnapshotTriggerStatus periodicSnapshotTriggerStatus = (PeriodicSnapshotTriggerStatus) o;

    if (myPeriodSec != periodicSnapshotTriggerStatus.myPeriodSec) return false;
    if (mySnapshotFlags != periodicSnapshotTriggerStatus.mySnapshotFlags) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myPeriodSec;
    // The high 32 bits of the flags are folded into the low bits before being combined with the
    // period. For example, period 60 and flags 1 give 29 * 60 + 1 = 1741.
    result = 29 * result + (int) (mySnapshotFlags ^ (mySnapshotFlags >>> 32));
    return result;
  }
}
