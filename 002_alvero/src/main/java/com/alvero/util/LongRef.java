package com.alvero.util;

/**
 * A mutable long that an anonymous class can set for its caller.
 */
public final class LongRef {
  /**
   * Starts at 0. A non-volatile long may be written non-atomically across threads.
   */
  private long myValue;

  public void set(long value) {
    myValue = value;
  }

  public long get() {
    return myValue;
  }
}
