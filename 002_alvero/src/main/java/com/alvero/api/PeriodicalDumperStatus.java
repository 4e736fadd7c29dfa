/*
 * Immutable value holding a dumper's snapshot period, snapshot limit and snapshots taken so far,
 * compared field by field so statuses with equal numbers are interchangeable.
 */
package com.alvero.api;

/**
 * Settings and status of the periodical dumper.
 *
 */
public class PeriodicalDumperStatus {
    /**
     * Period between two consecutive snapshot dumps.
     */
    public final long myPeriodSec;

    /**
     * Maximum number of the dumped snapshots.
     */
    public final int myMaxSnapshotCount;

    /**
     * Number of the already dumped snapshots.
     */
    public final int myAlreadyCapturedSnapshotCount;

    /**
     * Stores the arguments as given with no range checks, so zero or negative values are kept.
     */
    public PeriodicalDumperStatus(long periodSec, int maxSnapshotCount, int alreadyCapturedSnapshotCount) {
        myPeriodSec = periodSec;
        myMaxSnapshotCount = maxSnapshotCount;
        myAlreadyCapturedSnapshotCount = alreadyCapturedSnapshotCount;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof PeriodicalDumperStatus)) {
            return false;
        }
        PeriodicalDumperStatus other = (PeriodicalDumperStatus) obj;
        if (myAlreadyCapturedSnapshotCount != other.myAlreadyCapturedSnapshotCount) return false;
        if (myMaxSnapshotCount != other.myMaxSnapshotCount) return false;
        if (myPeriodSec != other.myPeriodSec) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit period into 32 bits by XOR of its high and low halves, as Long.hashCode
        // does; for example, a period of 1L << 32 gives 1.
        int result = (int)(myPeriodSec ^ (myPeriodSec >>> 32));
        // Multiplying by 29 before each add makes the hash depend on field order, so swapping the
        // two counts usually changes it.
        result = 29 * result + myMaxSnapshotCount;
        result = 29 * result + myAlreadyCapturedSnapshotCount;
        return result;
    }
}
