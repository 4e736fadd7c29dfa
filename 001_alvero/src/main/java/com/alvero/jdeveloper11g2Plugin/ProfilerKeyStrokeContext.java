/*
 * Offers the add-in's four commands to the IDE's key binding registry, under the name "Profiler",
 * so that users can bind key strokes to them. Each command ID is looked up, or created, on every
 * getActions call.
 */
package com.alvero.jdeveloper11g2Plugin;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.ide.keyboard.KeyStrokeContext;

/** The add-in's actions, for key strokes to be bound to. */
final class ProfilerKeyStrokeContext implements KeyStrokeContext {
  private static final String[] COMMANDS = {
      "YJP.RunProjectCommand", "YJP.RunMRUConfiguration_ID", "YJP.RunSelectionCommand", "YJP.ManageProfilerSettings"};

  public String getName() {
    return "Profiler";
  }

  public List<IdeAction> getActions() {
    List<IdeAction> actions = new ArrayList<IdeAction>();
    for (String command : COMMANDS) {
      IdeAction action = IdeAction.get(Ide.findOrCreateCmdID(command));
      // A command ID with no registered action is skipped, so the list can hold fewer than four
      // entries. MainTest expects all four once the add-in is loaded.
      if (action != null) {
        actions.add(action);
      }
    }
    return actions;
  }
}
