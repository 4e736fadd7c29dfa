/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.controller;

import oracle.ide.Context;

/** Decides an action's state (update) and carries it out (handleEvent); true when it handled it. */
public interface Controller {
  boolean handleEvent(IdeAction action, Context context);

  boolean update(IdeAction action, Context context);
}
