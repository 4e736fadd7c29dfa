/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.exception;

public class SingletonClassException extends Exception {
  public SingletonClassException(String className) {
    super("Only one instance of " + className + " may exist");
  }
}
