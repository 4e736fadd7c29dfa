/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.keyboard;

import java.util.ArrayList;
import java.util.List;

public class KeyStrokeContextRegistry {
  private final List<KeyStrokeContext> myContexts = new ArrayList<KeyStrokeContext>();

  public void addContext(KeyStrokeContext context) {
    myContexts.add(context);
  }

  public List<KeyStrokeContext> getContexts() {
    return myContexts;
  }
}
