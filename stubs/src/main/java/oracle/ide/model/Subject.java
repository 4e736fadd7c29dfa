/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.model;

import java.util.ArrayList;
import java.util.List;

/** Something observers attach to, and that tells them its changes. */
public class Subject {
  private final List<Observer> myObservers = new ArrayList<Observer>();

  public void attach(Observer observer) {
    myObservers.add(observer);
  }

  public void detach(Observer observer) {
    myObservers.remove(observer);
  }

  public void notifyObservers(UpdateMessage message) {
    for (Observer observer : new ArrayList<Observer>(myObservers)) {
      observer.update(this, message);
    }
  }
}
