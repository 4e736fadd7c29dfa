/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.runner;

public class RunnerOptions {
  private boolean myRunCurrentWorkingSet;

  public boolean isRunCurrentWorkingSet() {
    return myRunCurrentWorkingSet;
  }

  public void setRunCurrentWorkingSet(boolean runCurrentWorkingSet) {
    myRunCurrentWorkingSet = runCurrentWorkingSet;
  }
}
