package com.alvero.jdeveloper11g2Plugin;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.ide.model.Project;
import oracle.ide.panels.ProjectSettingsPanel;

/**
 * The project properties page "AlveRo Java Profiler 2018.04-b88 Integration": the profiler agent's
 * JVM option, kept under Main.SETTINGS_KEY in the project's properties.
 */
public final class ProfilerSettingsPanel extends ProjectSettingsPanel {
  /**
   * Package-private so the tests can read and type into it.
   */
  final JTextField agentOption = new JTextField(50);

  public ProfilerSettingsPanel() {
    setLayout(new BorderLayout(4, 4));
    add(new JLabel("Profiler agent JVM option (e.g. -javaagent:<agent jar>=port=10001):"), BorderLayout.NORTH);
    add(agentOption, BorderLayout.CENTER);
  }

  public void onEntry(Project project) {
    String option = project.getProperties().getString(Main.SETTINGS_KEY);
    // A project with no option yet shows an empty field.
    agentOption.setText(option != null ? option : "");
  }

  public void onExit(Project project) {
    // Surrounding spaces are dropped. A cleared field stores "" rather than removing the key.
    project.getProperties().putString(Main.SETTINGS_KEY, agentOption.getText().trim());
  }
}
