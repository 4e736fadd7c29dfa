package com.alvero.runtime;

import com.alvero.util.Asserts;

public class PresentableException extends RuntimeException {
  private final Throwable myCause;
  private final Runnable myAfterDialogRunnable;

  /**
   * PresentableException with specified message
   *
   * @param message message
   */
  public PresentableException(final String message) {
    this(message, null, null);
  }

  /**
   * PresentableException with specified message and cause
   *
   * @param message message
   * @param cause cause
   */
  public PresentableException(final String message, final Throwable cause) {
    this(message, cause, null);
  }

  /**
   * PresentableException with specified message and cause
   *
   * @param message message
   * @param cause cause
   * @param afterDialogRunnable runnable for scheduling after dialog is closed, can be null
   */
  public PresentableException(final String message, final Throwable cause, final Runnable afterDialogRunnable) {
    // The message goes to the superclass before the null check, so a null message fails only at
    // the assertion.
    super(message);
    Asserts.notNull(message);
    myCause = cause;
    myAfterDialogRunnable = afterDialogRunnable;
  }

  public PresentableException(final String message, final String cause) {
    // Wraps the text of the cause in a nested PresentableException so getCause returns a
    // Throwable; that text must not be null, since the nested constructor asserts on it.
    this(message, new PresentableException(cause), null);
  }

  /**
   * <p>Cause of the exception.
   *
   * @return null if undefined
   */
  public final Throwable getCause() {
    return myCause;
  }

  /**
   * <p>Runnable for execution after dialog is closed, can be null.
   * </p>
   *
   * @return runnable for scheduling or null if it is not required
   */
  public final Runnable getAfterDialogRunnable() {
    return myAfterDialogRunnable;
  }

  /**
   * @return additional information for presentation, null by default
   */
  public String getAdditionalInfo() {
    return null;
  }
}
