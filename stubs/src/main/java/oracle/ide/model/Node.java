/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.model;

import java.net.URL;

/** An element the IDE shows: a workspace, a project or a file. Nodes can be found by their URL. */
public class Node {
  private final URL myUrl;

  public Node(URL url) {
    myUrl = url;
    NodeFactory.register(this);
  }

  public URL getURL() {
    return myUrl;
  }

  public String getShortLabel() {
    return new java.io.File(myUrl.getPath()).getName();
  }

  @Override
  public String toString() {
    return getShortLabel();
  }
}
