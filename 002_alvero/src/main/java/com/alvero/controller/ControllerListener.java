/*
 * Callback receiving a controller's progress as current and max counts, and its completion.
 */
package com.alvero.controller;

import org.jetbrains.annotations.NotNull;

public interface ControllerListener {
  void onProgress(@NotNull ControllerImpl controller, long current, long max);

  void onFinished(@NotNull ControllerImpl controller);
}
