/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.compiler;

import oracle.ide.Context;

public interface BuildSystemListener {
  void buildWillStart(Context context);

  void buildFinished(int errors, int warnings, int files);

  void cleanWillStart(Context context);

  void cleanFinished(Context context);
}
