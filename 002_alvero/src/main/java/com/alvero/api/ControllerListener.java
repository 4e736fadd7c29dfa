package com.alvero.api;

import org.jetbrains.annotations.NotNull;

/**
 * Hears what happens to the profiled application behind a ControllerImpl.
 */
public interface ControllerListener {
  /**
   * Called once per disconnect; a repeated setDisconnected stays silent in the tests.
   */
  void agentDisconnected(@NotNull ControllerImpl controller);

  void statusChanged(@NotNull ControllerImpl controller, long oldStatus, long newStatus);
}
