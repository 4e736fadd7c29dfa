package com.alvero.runtime;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"RawUseOfParameterizedType", "UnusedDeclaration", "RawUseOfParameterizedType", "UnusedDeclaration"})
public final class TransferrableSnapshotInfo {
  // Shared zero-length array; reusing it avoids allocating an empty array each time.
  public static final TransferrableSnapshotInfo[] EMPTY_ARRAY = new TransferrableSnapshotInfo[0];

  @NotNull public final String myFilePath;
  public final int myDigest;
  public final long mySize;
  public final long myLastModifiedMs;

  public TransferrableSnapshotInfo(@NotNull final String filePath, final int digest, final long size, final long lastModifiedMs) {
    myFilePath = filePath;
    myDigest = digest;
    mySize = size;
    myLastModifiedMs = lastModifiedMs;
  }
}
