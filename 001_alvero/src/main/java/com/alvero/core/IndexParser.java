package com.alvero.core;

/**
 * Parses an index path such as "2.1" into {2, 1}.
 */
public final class IndexParser {
  /**
   * Parts are trimmed, so "2. 1" gives {2, 1}. A trailing dot is dropped, so "2." gives {2}. An
   * empty or non-numeric part, as in "2..1" or "", throws NumberFormatException.
   */
  public static int[] parse(String index) {
    String[] parts = index.split("\\.");
    int[] result = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      result[i] = Integer.parseInt(parts[i].trim());
    }
    return result;
  }
}
