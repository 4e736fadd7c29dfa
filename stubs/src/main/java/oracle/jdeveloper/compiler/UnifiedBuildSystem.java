/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.jdeveloper.compiler;

import oracle.ide.compiler.Compiler;

public final class UnifiedBuildSystem {
  private static final UnifiedBuildSystem ourInstance = new UnifiedBuildSystem();

  public static UnifiedBuildSystem getInstance() {
    return ourInstance;
  }

  /** Waits until a running build has finished. */
  public void join(long timeoutMs) throws InterruptedException {
    synchronized (Compiler.getCompiler()) {
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
    }
  }
}
