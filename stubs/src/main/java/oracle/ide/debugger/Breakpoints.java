/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.debugger;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oracle.ide.Ide;

/** The debugger's line breakpoints, as "url:line". */
public final class Breakpoints {
  private static final Breakpoints ourInstance = new Breakpoints();

  private final List<String> myLineBreakpoints = new ArrayList<String>();

  public static Breakpoints getInstance() {
    return ourInstance;
  }

  public void addLineBreakpoint(URL url, int line) {
    myLineBreakpoints.add(url + ":" + line);
    Ide.getMainWindow().log("Breakpoint set at " + url + ":" + line);
  }

  public List<String> getLineBreakpoints() {
    return myLineBreakpoints;
  }
}
