/*
 * Checks ValueTree lookups by dotted, one-based index paths. The tree has two roots, and the
 * second root has two children.
 */
package com.alvero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ValueTreeTest {
  private ValueTree tree() {
    ValueTree tree = new ValueTree();
    tree.add(null, "root1");
    tree.add(null, "root2");
    tree.add("root2", "child21");
    tree.add("root2", "child22");
    return tree;
  }

  @Test
  public void getsByOneBasedPath() {
    ValueTree tree = tree();
    assertEquals("root2", tree.get("2"));
    assertEquals("child22", tree.get("2.2"));
  }

  @Test
  public void singleIndexPastTheRootsFallsBackToTheFlatList() {
    // Taking the four values in the order they were added, the fourth is child22, so the single
    // index 4, past the two roots, gives child22.
    assertEquals("child22", tree().get("4"));
    assertEquals("root1", tree().get("1"));
  }

  @Test
  public void missingPathGivesNull() {
    // root1 has no children and root2 has only two, so both paths find nothing.
    assertNull(tree().get("1.1"));
    assertNull(tree().get("2.5"));
  }
}
