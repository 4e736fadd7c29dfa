/*
 * Maps probe class names to integer states, with a missing name reading as STATE_OFF.
 * getDifference compares two such maps and returns a new configuration that holds only the newer
 * one's changed entries.
 */
package com.alvero.api;

import com.alvero.util.Asserts;

import java.util.HashMap;
import java.util.Set;

public final class ProbesConfiguration {
  public static final int STATE_OFF = 0;
  public static final int STATE_ON = 1;

  private final HashMap<String, Integer> myProbeClasses2State;

  public ProbesConfiguration() {
    myProbeClasses2State = new HashMap<>();
  }

  /**
   * Copies the map, so later set or clear calls on either object leave the other unchanged.
   */
  public ProbesConfiguration(final ProbesConfiguration second) {
    myProbeClasses2State = new HashMap<>(second.myProbeClasses2State);
  }

  public String[] getProbeClasses() {
    final Set<String> probeClasses = myProbeClasses2State.keySet();
    return probeClasses.toArray(new String[probeClasses.size()]);
  }

  public boolean isEmpty() {
    return myProbeClasses2State.isEmpty();
  }

  public int getState(final String probeClass) {
    final Integer state = myProbeClasses2State.get(probeClass);
    // A missing entry yields STATE_OFF, so an explicit off entry reads the same here, though
    // equals and getProbeClasses still see it.
    return state != null ? state.intValue() : STATE_OFF;
  }

  public boolean isRegistered(final String probeClass) {
    // Any stored value other than STATE_OFF counts as registered, not just STATE_ON.
    return getState(probeClass) != STATE_OFF;
  }

  public void clear() {
    myProbeClasses2State.clear();
  }

  public void set(final String probeClass, final int state) {
    Asserts.notNull(probeClass);
    myProbeClasses2State.put(probeClass, state);
  }

  public static ProbesConfiguration getDifference(final ProbesConfiguration oldConfiguration, final ProbesConfiguration newConfiguration) {
    Asserts.notNull(oldConfiguration);
    Asserts.notNull(newConfiguration);

    final ProbesConfiguration result = new ProbesConfiguration();

    // Only names in the new configuration are walked. For example, old {A:ON} and new {A:OFF,
    // B:ON} give {A:OFF, B:ON}, but a name found only in the old one is dropped.
    for (String probeClass : newConfiguration.getProbeClasses()) {
      final int oldState = oldConfiguration.getState(probeClass);
      final int newState = newConfiguration.getState(probeClass);
      if (oldState != newState) {
        result.set(probeClass, newState);
      }
    }
    return result;
  }

  public boolean equals(final Object o) {
    if (this == o) return true;
    if (!(o instanceof ProbesConfiguration)) return false;

    final ProbesConfiguration probesConfiguration = (ProbesConfiguration)o;

    if (!myProbeClasses2State.equals(probesConfiguration.myProbeClasses2State)) return false;

    return true;
  }

  public int hashCode() {
    return myProbeClasses2State.hashCode();
  }
}
