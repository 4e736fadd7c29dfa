/*
 * Holds a file path with an int digest, a size and a last-modified time in milliseconds, all as
 * public final fields set once by the constructor.
 */
package com.alvero.runtime;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"RawUseOfParameterizedType", "UnusedDeclaration"})
public final class TransferableSnapshotInfo {
  // A zero-length array has no elements to change, so this one instance can be shared.
  public static final TransferableSnapshotInfo[] EMPTY_ARRAY = new TransferableSnapshotInfo[0];

  @NotNull public final String myFilePath;
  public final int myDigest;
  public final long mySize;
  public final long myLastModifiedMs;

  public TransferableSnapshotInfo(@NotNull final String filePath, final int digest, final long size, final long lastModifiedMs) {
    myFilePath = filePath;
    myDigest = digest;
    mySize = size;
    myLastModifiedMs = lastModifiedMs;
  }
}
