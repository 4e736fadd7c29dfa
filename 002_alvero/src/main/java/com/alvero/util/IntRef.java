package com.alvero.util;

/**
 * A mutable int that an anonymous class can set for its caller.
 */
public final class IntRef {
  /**
   * Starts at 0. Neither volatile nor synchronized, so threads need outside ordering.
   */
  private int myValue;

  public void set(int value) {
    myValue = value;
  }

  public int get() {
    return myValue;
  }
}
