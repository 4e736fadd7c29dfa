/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.controller;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.Context;

/** The popup menu of a node: registered listeners add their actions when it opens. */
public class ContextMenu {
  private static final List<ContextMenuListener> ourListeners = new ArrayList<ContextMenuListener>();

  private final Context myContext;
  private final List<IdeAction> myActions = new ArrayList<IdeAction>();

  private ContextMenu(Context context) {
    myContext = context;
  }

  public static void addContextMenuListener(ContextMenuListener listener) {
    ourListeners.add(listener);
  }

  public static ContextMenu open(Context context) {
    ContextMenu menu = new ContextMenu(context);
    for (ContextMenuListener listener : ourListeners) {
      listener.menuWillShow(menu);
    }
    return menu;
  }

  public Context getContext() {
    return myContext;
  }

  public void add(IdeAction action) {
    myActions.add(action);
  }

  public List<IdeAction> getActions() {
    return myActions;
  }
}
