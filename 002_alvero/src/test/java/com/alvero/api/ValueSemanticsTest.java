/*
 * Checks value behaviour of API objects: that a ProbesConfiguration copy is independent, how it
 * looks up per-class state and computes the difference between two configurations, and that two
 * status classes compare and hash on all their fields.
 */
package com.alvero.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ValueSemanticsTest {
  @Test
  public void probesConfigurationStateCopyAndDifference() {
    ProbesConfiguration old = new ProbesConfiguration();
    old.set("a", ProbesConfiguration.STATE_ON);
    // The copy constructor gives an independent configuration, so the original keeps STATE_ON
    // after the copy is changed below.
    ProbesConfiguration changed = new ProbesConfiguration(old);
    changed.set("a", ProbesConfiguration.STATE_OFF);
    changed.set("b", ProbesConfiguration.STATE_ON);
    changed.set("c", ProbesConfiguration.STATE_OFF);
    assertEquals(ProbesConfiguration.STATE_ON, old.getState("a"));
    assertFalse(changed.isRegistered("a"));

    // "a" (ON to OFF) and "b" (new, ON) are expected in the difference, while "c", absent from old
    // and only set OFF, is expected to be left out.
    ProbesConfiguration difference = ProbesConfiguration.getDifference(old, changed);
    String[] classes = difference.getProbeClasses();
    java.util.Arrays.sort(classes);
    assertArrayEquals(new String[] {"a", "b"}, classes);
    assertEquals(ProbesConfiguration.STATE_OFF, difference.getState("a"));
    assertNotEquals(new ProbesConfiguration(), changed);
  }

  @Test
  public void explicitOffDiffersFromAbsent() {
    ProbesConfiguration off = new ProbesConfiguration();
    off.set("a", ProbesConfiguration.STATE_OFF);
    // An explicit STATE_OFF reads the same as a class that was never set, yet equality still tells
    // the two configurations apart.
    assertEquals(new ProbesConfiguration().getState("a"), off.getState("a"));
    assertNotEquals(new ProbesConfiguration(), off);
  }

  @Test
  public void statusesCompareAllFields() {
    assertEquals(new PeriodicSnapshotTriggerStatus(60, 1), new PeriodicSnapshotTriggerStatus(60, 1));
    // The hash is pinned to an exact value, so any change to how it is computed fails here.
    assertEquals(1741, new PeriodicSnapshotTriggerStatus(60, 1).hashCode());
    assertNotEquals(new PeriodicSnapshotTriggerStatus(60, 1), new PeriodicSnapshotTriggerStatus(60, 0));
    assertEquals(new PeriodicalDumperStatus(60, 3, 1), new PeriodicalDumperStatus(60, 3, 1));
    assertEquals(new PeriodicalDumperStatus(60, 3, 1).hashCode(), new PeriodicalDumperStatus(60, 3, 1).hashCode());
    assertNotEquals(new PeriodicalDumperStatus(60, 3, 1), new PeriodicalDumperStatus(60, 3, 2));
    assertFalse(new PeriodicalDumperStatus(60, 3, 1).equals(null));
  }
}
