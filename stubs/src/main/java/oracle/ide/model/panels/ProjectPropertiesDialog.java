/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.model.panels;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import oracle.ide.Context;
import oracle.ide.MainWindow;
import oracle.ide.model.Project;
import oracle.ide.panels.ProjectSettingsPanel;

/** The project properties dialog, showing the page registered for the path it is given. */
public final class ProjectPropertiesDialog {
  private static final Map<String, Class<?>> ourPages = new HashMap<String, Class<?>>();
  private static ProjectPropertiesDialog ourOpen;

  private final Project myProject;
  private final ProjectSettingsPanel myPage;
  private JDialog myDialog;

  private ProjectPropertiesDialog(Project project, ProjectSettingsPanel page) {
    myProject = project;
    myPage = page;
  }

  public static void registerPage(String path, Class<?> pageClass) {
    ourPages.put(path, pageClass);
  }

  /** Opens the page of path[0]; on a machine without a display it opens without a window. */
  public static void showDialog(Context context, MainWindow owner, Project project, String[] path) {
    Class<?> pageClass = ourPages.get(path[0]);
    if (pageClass == null) {
      throw new IllegalArgumentException("No properties page " + path[0]);
    }
    ProjectSettingsPanel page;
    try {
      page = (ProjectSettingsPanel) pageClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    page.onEntry(project);
    final ProjectPropertiesDialog dialog = new ProjectPropertiesDialog(project, page);
    ourOpen = dialog;
    if (!GraphicsEnvironment.isHeadless()) {
      dialog.myDialog = new JDialog(owner.getFrame(), "Project Properties - " + path[0]);
      JPanel buttons = new JPanel();
      JButton ok = new JButton("OK");
      ok.addActionListener(e -> dialog.ok());
      JButton cancel = new JButton("Cancel");
      cancel.addActionListener(e -> dialog.myDialog.dispose());
      buttons.add(ok);
      buttons.add(cancel);
      dialog.myDialog.add(page, BorderLayout.CENTER);
      dialog.myDialog.add(buttons, BorderLayout.SOUTH);
      dialog.myDialog.pack();
      dialog.myDialog.setVisible(true);
    }
  }

  public static ProjectPropertiesDialog getOpenDialog() {
    return ourOpen;
  }

  public ProjectSettingsPanel getPage() {
    return myPage;
  }

  /** Keeps what the page holds and tells the project's listeners. */
  public void ok() {
    myPage.onExit(myProject);
    myProject.firePropertiesChanged();
    if (myDialog != null) {
      myDialog.dispose();
    }
  }
}
