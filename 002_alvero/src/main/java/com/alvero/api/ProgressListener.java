package com.alvero.api;

/**
 * Supplied by the caller of ControllerImpl.captureSnapshot; hears the percent done, 0..99.
 */
public interface ProgressListener {
  /**
   * A value of 100 is refused, and the capture then fails with "Wrong percents".
   */
  void update(int percents);
}
