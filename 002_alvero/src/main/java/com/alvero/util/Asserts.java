package com.alvero.util;

/**
 * Internal checks. A failed check throws an AssertionError when assertions are enabled for this
 * class (java -ea); otherwise it lets the caller go on.
 */
public final class Asserts {
  /**
   * Read once when the class loads; changing assertion status afterwards has no effect.
   */
  private static final boolean ENABLED = Asserts.class.desiredAssertionStatus();

  public static void fail() {
    if (ENABLED) {
      throw new AssertionError("Assertion failed");
    }
  }

  public static void notNull(Object value) {
    // With assertions off, a null passes and the caller goes on with it.
    if (value == null) {
      fail();
    }
  }
}
