/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.model;

import java.util.HashMap;
import java.util.Map;

public final class WorkingSets {
  private static final Map<Workspace, WorkingSets> ourInstances = new HashMap<Workspace, WorkingSets>();
  private final WorkingSet myCurrent = new WorkingSet();

  public static synchronized WorkingSets getInstance(Workspace workspace) {
    WorkingSets sets = ourInstances.get(workspace);
    if (sets == null) {
      sets = new WorkingSets();
      ourInstances.put(workspace, sets);
    }
    return sets;
  }

  public WorkingSet getCurrentWorkingSet() {
    return myCurrent;
  }
}
