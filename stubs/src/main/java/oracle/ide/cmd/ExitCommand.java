/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.cmd;

import java.util.ArrayList;
import java.util.List;

/** The IDE's exit: every hook is asked first, then shut down. */
public final class ExitCommand {
  private static final List<ShutdownHook> ourHooks = new ArrayList<ShutdownHook>();

  public static void addShutdownHook(ShutdownHook hook) {
    ourHooks.add(hook);
  }

  /** @return false when a hook refuses */
  public static boolean exit() {
    for (ShutdownHook hook : ourHooks) {
      if (!hook.canShutdown()) {
        return false;
      }
    }
    for (ShutdownHook hook : ourHooks) {
      hook.shutdown();
    }
    ourHooks.clear();
    return true;
  }
}
