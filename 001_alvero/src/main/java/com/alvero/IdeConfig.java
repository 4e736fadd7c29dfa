package com.alvero;

import java.io.File;

/**
 * Where the IDE add-in keeps its data, such as its log.
 */
public final class IdeConfig {
  /**
   * Not final: the tests point it at a temporary folder before anything is logged.
   */
  public static File dataDir = new File(Constants.SYSTEM_HOME, "ide");
}
