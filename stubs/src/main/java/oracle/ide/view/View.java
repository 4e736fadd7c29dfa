/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.view;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.model.Node;

/** A view of the IDE; its context follows what is selected in it. */
public class View {
  private final Context myContext = new Context();
  private final List<ViewSelectionListener> myListeners = new ArrayList<ViewSelectionListener>();

  public Context getContext() {
    return myContext;
  }

  public void addViewSelectionListener(ViewSelectionListener listener) {
    myListeners.add(listener);
  }

  public void removeViewSelectionListener(ViewSelectionListener listener) {
    myListeners.remove(listener);
  }

  public void select(Node node) {
    myContext.setNode(node);
    for (ViewSelectionListener listener : new ArrayList<ViewSelectionListener>(myListeners)) {
      listener.viewSelectionChanged(new ViewSelectionEvent(this));
    }
  }
}
