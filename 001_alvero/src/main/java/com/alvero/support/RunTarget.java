package com.alvero.support;

/**
 * A value looked up once and shared by the steps that need it.
 */
public final class RunTarget {
  private Object myValue;
  /**
   * Kept apart from the value so that storing null still counts as set.
   */
  private boolean mySet;

  public boolean isEmpty() {
    return !mySet;
  }

  public void set(Object value) {
    myValue = value;
    mySet = true;
  }

  /**
   * Gives null both before the first set and after set(null); isEmpty tells these apart.
   */
  public Object get() {
    return myValue;
  }
}
