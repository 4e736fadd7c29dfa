/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.model;

import java.util.HashSet;
import java.util.Set;

public class WorkingSet {
  private final Set<Project> myExcluded = new HashSet<Project>();

  public boolean isExcluded(Project project) {
    return myExcluded.contains(project);
  }

  public void setExcluded(Project project, boolean excluded) {
    if (excluded) {
      myExcluded.add(project);
    } else {
      myExcluded.remove(project);
    }
  }
}
