/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.jdevimpl.runner;

/** The runner's texts, by number. */
public final class RunMgrArb {
  private static final String[] TEXTS = {"Run", "Debug", "No Run Target"};

  public static String getString(int index) {
    return TEXTS[index];
  }
}
