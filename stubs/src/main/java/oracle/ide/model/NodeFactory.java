/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.model;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class NodeFactory {
  private static final Map<String, Node> ourNodes = new HashMap<String, Node>();

  static void register(Node node) {
    ourNodes.put(node.getURL().toString(), node);
  }

  public static Node find(URL url) {
    return ourNodes.get(url.toString());
  }
}
