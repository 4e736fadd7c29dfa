package com.alvero.support;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Marker files tell the profiler's UI which local port a running plug-in listens on. They live in
 * the temporary directory and are deleted when the JVM exits.
 */
public final class Directories {
  @NotNull
  public static File getMarkerDirectory() {
    return new File(System.getProperty("java.io.tmpdir"));
  }

  /**
   * @return the new file named prefix-port, or null when it cannot be created
   */
  @Nullable
  public static File createMarkerFile(@NotNull String prefix, int port) {
    File file = new File(getMarkerDirectory(), prefix + "-" + port);
    try {
      // An existing file of this name is kept and returned as the marker. Only a non-file there,
      // such as a directory, gives null.
      file.createNewFile();
    } catch (IOException e) {
      return null;
    }
    if (!file.isFile()) {
      return null;
    }
    // Removed only when the JVM exits normally.
    file.deleteOnExit();
    return file;
  }
}
