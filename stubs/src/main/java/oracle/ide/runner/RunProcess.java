/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.runner;

import oracle.ide.Context;
import oracle.ide.model.Node;

public final class RunProcess {
  public static final String RUN_PROCESS_DO_NOT_CONSIDER_DEFAULT = "RunProcess.DoNotConsiderDefault";
  public static final String RUN_PROCESS_USE_NODE_FROM_CONTEXT = "RunProcess.UseNodeFromContext";

  /** The context's node, else its project. */
  public static Node getContextNodeForRun(Context context) {
    if (context == null) {
      return null;
    }
    return context.getNode() != null ? context.getNode() : context.getProject();
  }
}
