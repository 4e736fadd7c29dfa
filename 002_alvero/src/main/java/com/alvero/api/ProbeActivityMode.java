package com.alvero.api;

/**
 * Whether a probe is active; the values are those of ProbesConfiguration's states.
 */
public enum ProbeActivityMode {
  OFF(ProbesConfiguration.STATE_OFF),
  ON(ProbesConfiguration.STATE_ON);

  /**
   * The ProbesConfiguration state number that this mode stands for.
   */
  public final int myValue;

  ProbeActivityMode(int value) {
    myValue = value;
  }
}
