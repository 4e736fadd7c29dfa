/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.view;

import java.util.EventObject;

public class ActiveViewEvent extends EventObject {
  public ActiveViewEvent(View view) {
    super(view);
  }
}
