package com.alvero.core;

/**
 * The IDE's side of PluginServer: what the profiler's UI asks the IDE to do.
 */
public interface PluginListener {
  /**
   * Opens the method, or the class itself when methodName is null.
   *
   * @return false when the class is not found
   */
  boolean lookupMethod(String className, String methodName);

  /**
   * The signature's text before '(' names the method, and the number of parameter types picks
   * among overloads.
   */
  boolean lookupMethod(String className, String methodSignature, String[] parameterTypes, String resultType, int flags);

  /**
   * Gives false when the class's source is not found or the breakpoint cannot be set.
   */
  boolean setLineBreakpoint(String className, int line);

  /**
   * @return where the source of the class file is, or null when there is none
   */
  String lookupSource(String classFileName);
}
