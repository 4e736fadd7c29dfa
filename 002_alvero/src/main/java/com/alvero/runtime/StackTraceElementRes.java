package com.alvero.runtime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One frame of a thread dump as the agent sends it; the source file may be unknown.
 */
public final class StackTraceElementRes {
  @NotNull public final String myClassName;
  @NotNull public final String myMethodName;
  /**
   * Null when unknown, so readers must check it before use.
   */
  @Nullable public final String mySourceFileName;
  /**
   * The line as the agent reports it; no range check is done here.
   */
  public final int mySourceLine;

  public StackTraceElementRes(@NotNull String className, @NotNull String methodName, @Nullable String sourceFileName, int sourceLine) {
    myClassName = className;
    myMethodName = methodName;
    mySourceFileName = sourceFileName;
    mySourceLine = sourceLine;
  }
}
