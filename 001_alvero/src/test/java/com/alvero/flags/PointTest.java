/*
 * Checks that Point equality depends on the order of its two values, while swapped values still
 * share a hash code.
 */
package com.alvero.flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PointTest {
  @Test
  public void equalByRowAndColumn() {
    assertEquals(new Point(1, 2), new Point(1, 2));
    assertNotEquals(new Point(1, 2), new Point(2, 1));
    assertEquals(new Point(1, 2).hashCode(), new Point(2, 1).hashCode());
  }
}
