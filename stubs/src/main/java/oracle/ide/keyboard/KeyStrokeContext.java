/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.keyboard;

import java.util.List;

import oracle.ide.controller.IdeAction;

/** A named group of actions that key strokes can be bound to. */
public interface KeyStrokeContext {
  String getName();

  List<IdeAction> getActions();
}
