/*
 * Adds one profile entry to the IDE's context menus. When a context menu is about to show, Main
 * first adds its runnable items for the menu's context. Then one action is appended: the project
 * run command when the node is a project, otherwise Main's context-menu run command.
 */
package com.alvero.jdeveloper11g2Plugin;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Project;

/** Adds the "Profile" entry when the IDE's context menu opens on a node. */
public final class ProfileContextMenuListener implements ContextMenuListener {
  public void menuWillShow(ContextMenu menu) {
    Context context = menu.getContext();
    Main.getInstance().insertRunnableItems(context);
    int commandId = context.getNode() instanceof Project
        ? Ide.findOrCreateCmdID("YJP.ContextMenuRunProject")
        : Main.getContextMenuRunCommandID();
    menu.add(IdeAction.get(commandId));
  }
}
