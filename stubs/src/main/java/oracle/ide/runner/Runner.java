/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.compiler.Compiler;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.jdeveloper.model.JavaSourceNode;
import oracle.jdeveloper.runner.RunConfiguration;
import oracle.jdeveloper.runner.RunConfigurations;

/**
 * Runs projects and files as Java processes and owns the Run menu, whose items are the actions
 * the add-ins place there, updated each time it opens.
 */
public final class Runner {
  private static final Runner ourRunner = new Runner();

  private final RunnerOptions myOptions = new RunnerOptions();
  private final List<String> myMenuCommands = new ArrayList<String>();
  private final Map<Class<?>, Object> myStarterFactories = new HashMap<Class<?>, Object>();
  private JMenu myRunMenu;

  public static Runner getRunner() {
    return ourRunner;
  }

  public RunnerOptions getRunnerOptions() {
    return myOptions;
  }

  public void registerStarterFactory(Class<?> nodeClass, Object factory) {
    myStarterFactories.put(nodeClass, factory);
  }

  public void addRunMenuCommand(String commandName) {
    myMenuCommands.add(commandName);
  }

  public synchronized JMenu getRunMenu() {
    if (myRunMenu == null) {
      myRunMenu = new JMenu("Run");
      myRunMenu.addMenuListener(new MenuListener() {
        public void menuSelected(MenuEvent e) {
          fillRunMenu();
        }

        public void menuDeselected(MenuEvent e) {
        }

        public void menuCanceled(MenuEvent e) {
        }
      });
    }
    return myRunMenu;
  }

  /** An action with "ActionMenuActions" is a submenu: itself, then those actions; null is a separator. */
  public void fillRunMenu() {
    JMenu menu = getRunMenu();
    menu.removeAll();
    Context context = new Context(Ide.getMainWindow().getLastActiveView().getContext());
    for (String command : myMenuCommands) {
      IdeAction action = IdeAction.find(command);
      if (action == null) {
        continue;
      }
      action.updateAction(context);
      IdeAction[] actions = (IdeAction[]) action.getValue("ActionMenuActions");
      if (actions == null) {
        menu.add(new JMenuItem(action));
        continue;
      }
      JMenu submenu = new JMenu((String) action.getValue(IdeAction.NAME));
      submenu.add(new JMenuItem(action));
      submenu.addSeparator();
      for (IdeAction item : actions) {
        if (item == null) {
          submenu.addSeparator();
        } else {
          item.updateAction(context);
          JMenuItem menuItem = Boolean.TRUE.equals(item.getValue("Radio")) ? new JRadioButtonMenuItem(item) : new JMenuItem(item);
          menuItem.setSelected(item.getState());
          submenu.add(menuItem);
        }
      }
      menu.add(submenu);
    }
  }

  /** A project with an active run configuration, or a Java source with a main method. */
  public boolean couldNodeBeRunnable(Node node) {
    if (node instanceof Project) {
      return RunConfigurations.getActiveRunConfiguration((Project) node) != null;
    }
    return node instanceof JavaSourceNode && ((JavaSourceNode) node).hasMainMethod();
  }

  public boolean enableRunDebugActions(Context context, Node unused) {
    return context != null && context.getProject() != null && RunConfigurations.getActiveRunConfiguration(context.getProject()) != null;
  }

  /**
   * Builds the project, then starts the target's class (or the configuration's main class) with the
   * configuration's JVM options followed by the added ones. The output goes to the IDE's log.
   */
  public Process run(Project project, RunConfiguration configuration, Node target, String addedJavaOptions) throws IOException {
    if (!Compiler.getCompiler().build(project)) {
      throw new IOException("Build failed: " + project.getShortLabel());
    }
    List<String> command = new ArrayList<String>();
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    command.addAll(words(configuration.getJavaOptions()));
    command.addAll(words(addedJavaOptions));
    command.add("-cp");
    command.add(project.getOutputDirectory().getPath() + File.pathSeparator + project.getClassPath());
    command.add(target instanceof JavaSourceNode ? ((JavaSourceNode) target).getClassName() : configuration.getMainClass());
    command.addAll(words(configuration.getProgramArguments()));
    Ide.getMainWindow().log("Running: " + command);
    final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    Thread output = new Thread(new Runnable() {
      public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
          for (String line; (line = reader.readLine()) != null; ) {
            Ide.getMainWindow().log(line);
          }
        } catch (IOException ignored) {
        }
        Ide.getMainWindow().log("Process exited");
      }
    }, "Run output");
    output.setDaemon(true);
    output.start();
    return process;
  }

  private static List<String> words(String text) {
    return text == null || text.trim().isEmpty() ? new ArrayList<String>() : Arrays.asList(text.trim().split("\\s+"));
  }
}
