/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide;

import java.io.File;

import javax.swing.SwingUtilities;

import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.jdeveloper.runner.RunConfiguration;
import oracle.jdeveloper.runner.RunConfigurations;

/**
 * The host's part, for a person to try the add-in: opens a project folder in the IDE stand-in,
 * loads the add-ins on the class path through their descriptors and shows the main window.
 *
 * Arguments: project folder, source folder, class path, main class.
 */
public final class IdeExample {
  public static void main(String[] args) throws Exception {
    if (args.length != 4) {
      System.out.println("Usage: IdeExample <project folder> <source folder> <class path> <main class>");
      return;
    }
    File folder = new File(args[0]).getAbsoluteFile();
    final Workspace workspace = new Workspace(folder, folder.getName());
    final Project project = new Project(folder, folder.getName(), new File(args[1]).getAbsoluteFile(), args[2]);
    RunConfigurations.getInstance(project).add(new RunConfiguration("Default", args[3], "", ""));
    workspace.getProjects().add(project);
    ExtensionLoader.load(IdeExample.class.getClassLoader());
    SwingUtilities.invokeAndWait(() -> {
      Ide.setActiveWorkspace(workspace);
      Ide.setActiveProject(project);
      try {
        Ide.getMainWindow().show();
      } catch (java.io.IOException e) {
        throw new IllegalStateException(e);
      }
    });
  }
}
