/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.model;

public class ProjectChangeEvent {
  private final Project myProject;

  public ProjectChangeEvent(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }
}
