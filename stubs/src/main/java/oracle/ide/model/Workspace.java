/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import oracle.javatools.data.HashStructure;

/** The open projects, and the user's properties, saved beside the workspace file. */
public class Workspace extends Node {
  private final List<Project> myProjects = new ArrayList<Project>();
  private final HashStructure myUserProperties = new HashStructure();

  public Workspace(File folder, String name) throws MalformedURLException {
    super(new File(folder, name + ".jws").toURI().toURL());
  }

  public List<Project> getProjects() {
    return myProjects;
  }

  public HashStructure getUserPropertiesOnly() {
    return myUserProperties;
  }

  public void saveUserProperties() throws IOException {
    try (OutputStream out = new FileOutputStream(getURL().getPath() + ".user.properties")) {
      myUserProperties.asProperties().store(out, "user properties");
    }
  }
}
