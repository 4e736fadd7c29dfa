/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.model;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import oracle.javatools.data.HashStructure;

/** A project: a folder with its source folder, class path, run configurations and properties. */
public class Project extends Node {
  private static final List<ProjectChangeListener> ourListeners = new ArrayList<ProjectChangeListener>();

  private final String myName;
  private final File mySourcePath;
  private final String myClassPath;
  private final HashStructure myProperties = new HashStructure();
  private boolean myOpen = true;

  public Project(File folder, String name, File sourcePath, String classPath) throws MalformedURLException {
    super(new File(folder, name + ".jpr").toURI().toURL());
    myName = name;
    mySourcePath = sourcePath;
    myClassPath = classPath;
  }

  @Override
  public String getShortLabel() {
    return myName;
  }

  public boolean isOpen() {
    return myOpen;
  }

  public void setOpen(boolean open) {
    myOpen = open;
    if (open) {
      for (ProjectChangeListener listener : new ArrayList<ProjectChangeListener>(ourListeners)) {
        listener.projectOpened(this);
      }
    }
  }

  public File getSourcePath() {
    return mySourcePath;
  }

  public String getClassPath() {
    return myClassPath;
  }

  /** Where the IDE's build puts the compiled sources. */
  public File getOutputDirectory() {
    return new File(new File(getURL().getPath()).getParentFile(), "classes");
  }

  public HashStructure getProperties() {
    return myProperties;
  }

  public static void addProjectChangeListener(String propertyPrefix, ProjectChangeListener listener) {
    ourListeners.add(listener);
  }

  public void firePropertiesChanged() {
    for (ProjectChangeListener listener : new ArrayList<ProjectChangeListener>(ourListeners)) {
      listener.projectPropertiesChanged(new ProjectChangeEvent(this));
    }
  }
}
