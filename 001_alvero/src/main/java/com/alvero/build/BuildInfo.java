package com.alvero.build;

/**
 * The add-in's build, as its plug-in and settings page names state it.
 */
public final class BuildInfo {
  public static String getVersion() {
    // MainTest expects this exact text in the marker file, after the handler's class name.
    return "2018.04-b88";
  }
}
