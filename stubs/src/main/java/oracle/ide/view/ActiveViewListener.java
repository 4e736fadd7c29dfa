/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.view;

public interface ActiveViewListener {
  void activeViewChanged(ActiveViewEvent event);
}
