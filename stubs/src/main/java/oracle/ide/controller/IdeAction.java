/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.controller;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import oracle.ide.Context;
import oracle.ide.Ide;

/**
 * A command of the IDE, known by its command id. Choosing it asks its controllers' update, then,
 * when it is enabled, their handleEvent.
 */
public class IdeAction extends AbstractAction {
  private static final Map<Integer, IdeAction> ourActions = new HashMap<Integer, IdeAction>();

  private final int myCommandId;
  private final List<Controller> myControllers = new ArrayList<Controller>();
  private boolean myState;

  private IdeAction(int commandId, String name) {
    super(name);
    myCommandId = commandId;
  }

  public static synchronized IdeAction findOrCreate(int commandId, String commandClass, String name, String category, Integer iconId,
                                                    Icon icon, Object userData, boolean enabled) {
    IdeAction action = ourActions.get(commandId);
    if (action == null) {
      action = new IdeAction(commandId, name);
      action.putValue("Category", category);
      action.putValue("IconId", iconId);
      action.putValue(SMALL_ICON, icon);
      action.putValue("UserData", userData);
      action.setEnabled(enabled);
      ourActions.put(commandId, action);
    }
    return action;
  }

  public static IdeAction findOrCreate(int commandId, String commandClass, String name, String category, Integer iconId, Icon icon,
                                       Object userData, String description, boolean enabled) {
    IdeAction action = findOrCreate(commandId, commandClass, name, category, iconId, icon, userData, enabled);
    action.putValue(SHORT_DESCRIPTION, description);
    return action;
  }

  public static synchronized IdeAction get(int commandId) {
    return ourActions.get(commandId);
  }

  public static IdeAction find(String commandName) {
    return get(Ide.findOrCreateCmdID(commandName));
  }

  public int getCommandId() {
    return myCommandId;
  }

  public void addController(Controller controller) {
    if (!myControllers.contains(controller)) {
      myControllers.add(controller);
    }
  }

  public boolean getState() {
    return myState;
  }

  public void setState(boolean state) {
    myState = state;
  }

  public void setName(String name) {
    putValue(NAME, name);
  }

  public void updateAction(Context context) {
    for (Controller controller : myControllers) {
      if (controller.update(this, context)) {
        return;
      }
    }
  }

  /** @return true when a controller handled it */
  public boolean performAction(Context context) {
    updateAction(context);
    if (!isEnabled()) {
      return false;
    }
    for (Controller controller : myControllers) {
      if (controller.handleEvent(this, context)) {
        return true;
      }
    }
    return false;
  }

  public void actionPerformed(ActionEvent event) {
    performAction(new Context(Ide.getMainWindow().getLastActiveView().getContext()));
  }
}
