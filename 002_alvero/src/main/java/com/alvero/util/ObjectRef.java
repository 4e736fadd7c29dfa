package com.alvero.util;

import org.jetbrains.annotations.NotNull;

/**
 * A reference that an anonymous class can set for its caller.
 */
public class ObjectRef<T> {
  private T myRef;

  public void setRef(T ref) {
    myRef = ref;
  }

  /**
   * Reading a reference that was never set fails the assertion.
   */
  @NotNull
  public T getRefNotNull() {
    // With assertions off this returns null despite @NotNull.
    Asserts.notNull(myRef);
    return myRef;
  }
}
