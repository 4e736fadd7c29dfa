/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.view;

import java.util.EventObject;

import oracle.ide.MainWindow;

/** Sent by the main window when its active view changes, to another view or to none. */
public class ActiveViewEvent extends EventObject {
  public ActiveViewEvent(MainWindow window) {
    super(window);
  }
}
