/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;

/** What an action works on: a workspace, a project, a node, the event that asked, and properties. */
public class Context {
  private Workspace myWorkspace;
  private Project myProject;
  private Node myNode;
  private EventObject myEvent;
  private final Map<String, Object> myProperties = new HashMap<String, Object>();

  public Context() {
  }

  public Context(Context context) {
    if (context != null) {
      myWorkspace = context.myWorkspace;
      myProject = context.myProject;
      myNode = context.myNode;
      myEvent = context.myEvent;
      myProperties.putAll(context.myProperties);
    }
  }

  public Workspace getWorkspace() {
    return myWorkspace;
  }

  public void setWorkspace(Workspace workspace) {
    myWorkspace = workspace;
  }

  public Project getProject() {
    return myProject;
  }

  public void setProject(Project project) {
    myProject = project;
  }

  public Node getNode() {
    return myNode;
  }

  public void setNode(Node node) {
    myNode = node;
  }

  public EventObject getEvent() {
    return myEvent;
  }

  public void setEvent(EventObject event) {
    myEvent = event;
  }

  public Object getProperty(String key) {
    return myProperties.get(key);
  }

  public void setProperty(String key, Object value) {
    myProperties.put(key, value);
  }
}
