package com.alvero.runtime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One thread of a JVM thread dump: its id, name, the lock it waits for and that lock's owner,
 * its state, whether it runs native code, and its stack.
 */
public final class ThreadInfoRes {
  public final long myThreadId;
  @NotNull public final String myThreadName;
  /**
   * Null when the agent names no lock.
   */
  @Nullable public final String myLockName;
  public final long myLockOwnerId;
  /**
   * A raw state code as the agent sends it, not a Thread.State.
   */
  public final int myThreadState;
  public final boolean myInNative;
  @NotNull public final StackTraceElementRes[] myStack;

  public ThreadInfoRes(long threadId, @NotNull String threadName, @Nullable String lockName, long lockOwnerId, int threadState,
                       boolean inNative, @NotNull StackTraceElementRes[] stack) {
    myThreadId = threadId;
    myThreadName = threadName;
    myLockName = lockName;
    myLockOwnerId = lockOwnerId;
    myThreadState = threadState;
    myInNative = inNative;
    // The array is kept, not copied, so later changes by the caller show through.
    myStack = stack;
  }
}
