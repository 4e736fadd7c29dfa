/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide;

import java.util.HashMap;
import java.util.Map;

import oracle.ide.keyboard.KeyStrokeContextRegistry;
import oracle.ide.model.Project;
import oracle.ide.model.Subject;
import oracle.ide.model.UpdateMessage;
import oracle.ide.model.Workspace;

/** The IDE: command ids, the active workspace and project, its main window and registries. */
public final class Ide {
  private static final Map<String, Integer> ourCommandIds = new HashMap<String, Integer>();
  private static final Subject ourSystem = new Subject();
  private static final MainWindow ourMainWindow = new MainWindow();
  private static final KeyStrokeContextRegistry ourKeyStrokeContexts = new KeyStrokeContextRegistry();
  private static Workspace ourWorkspace;
  private static Project ourProject;

  public static synchronized int findOrCreateCmdID(String name) {
    Integer id = ourCommandIds.get(name);
    if (id == null) {
      id = ourCommandIds.size() + 1;
      ourCommandIds.put(name, id);
    }
    return id;
  }

  public static Workspace getActiveWorkspace() {
    return ourWorkspace;
  }

  public static void setActiveWorkspace(Workspace workspace) {
    ourWorkspace = workspace;
    ourMainWindow.getLastActiveView().getContext().setWorkspace(workspace);
  }

  public static Project getActiveProject() {
    return ourProject;
  }

  /** Observers of the system hear ACTIVE_PROJECT_CHANGED. */
  public static void setActiveProject(Project project) {
    ourProject = project;
    ourMainWindow.getLastActiveView().getContext().setProject(project);
    ourSystem.notifyObservers(new UpdateMessage(IdeConstants.ACTIVE_PROJECT_CHANGED));
  }

  public static Subject getSystem() {
    return ourSystem;
  }

  public static MainWindow getMainWindow() {
    return ourMainWindow;
  }

  public static KeyStrokeContextRegistry getKeyStrokeContextRegistry() {
    return ourKeyStrokeContexts;
  }
}
