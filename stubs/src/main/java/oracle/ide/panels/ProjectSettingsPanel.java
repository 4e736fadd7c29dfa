/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.panels;

import javax.swing.JPanel;

import oracle.ide.model.Project;

/** A page of the project properties dialog: it reads the project's settings and writes them back. */
public abstract class ProjectSettingsPanel extends JPanel {
  public abstract void onEntry(Project project);

  public abstract void onExit(Project project);
}
