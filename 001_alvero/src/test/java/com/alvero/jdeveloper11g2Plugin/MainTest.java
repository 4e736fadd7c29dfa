/*
 * Drives the loaded add-in through the IDE's actions, menus, views and runner, and checks what it
 * does. It covers the server and marker file at start-up, the profile submenu, runs started with
 * the agent option, the settings page, titles that follow the selection, views and builds, working
 * sets, and detaching on exit. Runs are observed as child processes of the test JVM. Because all
 * tests share one fixture, stopRuns kills those processes after each test and resets the
 * working-set option and the selection.
 */
package com.alvero.jdeveloper11g2Plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.alvero.api.Controller;
import com.alvero.core.PluginServer;
import com.alvero.runtime.Core;
import com.alvero.support.Directories;
import com.alvero.util.FileUtil;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.cmd.ExitCommand;
import oracle.ide.compiler.Compiler;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.IdeAction;
import oracle.ide.keyboard.KeyStrokeContext;
import oracle.ide.model.Project;
import oracle.ide.model.WorkingSets;
import oracle.ide.model.Workspace;
import oracle.ide.model.panels.ProjectPropertiesDialog;
import oracle.ide.runner.Runner;
import oracle.ide.view.View;
import oracle.jdeveloper.model.JavaSourceNode;
import oracle.jdeveloper.runner.RunConfiguration;
import oracle.jdeveloper.runner.RunConfigurations;

/** The add-in as the IDE stand-in loads and drives it. */
public class MainTest {
  /**
   * These are filled once by loadAddin from AddinFixture's shared objects.
   */
  static Project project;
  static Workspace workspace;
  static JavaSourceNode quick;
  static RunConfiguration quickConfiguration;

  @BeforeClass
  public static void loadAddin() throws Exception {
    AddinFixture.load();
    project = AddinFixture.project;
    workspace = AddinFixture.workspace;
    quick = AddinFixture.quick;
    quickConfiguration = AddinFixture.quickConfiguration;
  }

  /**
   * Returns once every event already queued on the Swing event thread has run, so updates the
   * add-in posts there are visible to the assertions.
   */
  static void edt() throws Exception {
    EventQueue.invokeAndWait(() -> { });
  }

  static IdeAction action(String command) {
    return IdeAction.get(Ide.findOrCreateCmdID(command));
  }

  /**
   * Builds a new context from the last active view's context with its node replaced by the given
   * one. A null node is allowed.
   */
  static Context context(oracle.ide.model.Node node) {
    Context context = new Context(Ide.getMainWindow().getLastActiveView().getContext());
    context.setNode(node);
    return context;
  }

  static String name(IdeAction action) {
    return (String) action.getValue(IdeAction.NAME);
  }

  @After
  public void stopRuns() throws Exception {
    // Each child is killed and awaited so that the next test's startedMainClass sees only its own
    // run.
    for (ProcessHandle child : ProcessHandle.current().children().collect(Collectors.toList())) {
      child.destroyForcibly();
      child.onExit().get();
    }
    Runner.getRunner().getRunnerOptions().setRunCurrentWorkingSet(false);
    Ide.getMainWindow().getLastActiveView().select(null);
  }

  /** The main class of the one run that was started, once it is up. */
  static String startedMainClass() throws Exception {
    // Polls for about six seconds, 300 tries 20 ms apart. The first child's last argument is read
    // as its main class.
    for (int i = 0; i < 300; i++) {
      List<ProcessHandle> children = ProcessHandle.current().children().collect(Collectors.toList());
      if (!children.isEmpty()) {
        Optional<String[]> arguments = children.get(0).info().arguments();
        return arguments.get()[arguments.get().length - 1];
      }
      Thread.sleep(20);
    }
    throw new AssertionError("no run started");
  }

  @Test
  public void initializeStartsTheServerAndRegistersTheAddin() throws Exception {
    assertTrue(PluginServer.getPort() > 0);
    // The marker file's name is the .yjp_ide prefix plus the server's port. It holds the handler
    // class name and the build.
    File marker = new File(Directories.getMarkerDirectory(), ".yjp_ide-" + PluginServer.getPort());
    assertEquals(PluginServerHandler.class.getName() + " 2018.04-b88\n", FileUtil.readFileContentAsUtf8(marker));
    IdeAction[] submenu = (IdeAction[]) action("YJP.RunProjectCommand").getValue("ActionMenuActions");
    // The expected submenu is one entry per run configuration, a null separator, the MRU action,
    // another separator, then the two management entries. The MRU action is mapped to its command
    // name because its title varies.
    assertEquals(Arrays.asList("Default", "Quick", null, "YJP.RunMRUConfiguration_ID", null, "Manage Run Configurations...", "Profiler Settings..."),
        Arrays.stream(submenu).map(a -> a == null ? null : a == action("YJP.RunMRUConfiguration_ID") ? "YJP.RunMRUConfiguration_ID" : name(a))
            .collect(Collectors.toList()));
    // The add-in's context is the first one registered, and all four of its commands resolve to
    // actions.
    KeyStrokeContext keys = Ide.getKeyStrokeContextRegistry().getContexts().get(0);
    assertEquals(4, keys.getActions().size());
    // Wrapping the icon in a label checks that it has a real width.
    assertTrue(new JLabel(Main.getInstance().getProfileIcon()).getIcon().getIconWidth() > 0);
  }

  @Test
  public void profileProjectRunsTheConfigurationsTargetWithTheAgent() throws Exception {
    // The agent jar is wherever the runtime's Core class was loaded from. The test is skipped when
    // that location is not a jar.
    String agent = Core.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    assumeTrue(agent.endsWith(".jar"));
    int port;
    // Opening and closing a socket on port 0 picks a port that is free at that moment, for the
    // agent to listen on.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // The option also sets dir to the fixture's temporary folder. It is cleared in finally so that
    // later runs start without the agent.
    project.getProperties().putString(Main.SETTINGS_KEY, "-javaagent:" + agent + "=port=" + port + ",dir=" + AddinFixture.folder.getRoot());
    try {
      Ide.getMainWindow().getLastActiveView().select(quick);
      // Even though Quick is selected, the project command runs the active configuration's target,
      // demo.App.
      assertTrue(action("YJP.RunProjectCommand").performAction(context(quick)));
      assertEquals("demo.App", startedMainClass());
      Controller controller = null;
      // Retries the connection for about five seconds, 250 tries 20 ms apart, while the agent
      // starts. The last failure is rethrown.
      for (int i = 0; controller == null; i++) {
        try {
          controller = new Controller("localhost", port);
        } catch (RuntimeException e) {
          if (i == 250) {
            throw e;
          }
          Thread.sleep(20);
        }
      }
      controller.startMonitorProfiling();
      assertEquals(0x80, controller.getStatus() & 0x80);
      // The run is recorded in the workspace's user properties as the most recently run
      // configuration and project file.
      assertEquals("Default", workspace.getUserPropertiesOnly().getString("RunMRUConfigName"));
      assertEquals("app.jpr", workspace.getUserPropertiesOnly().getString("RunMRUConfigProjectRelativeUrl"));
    } finally {
      project.getProperties().putString(Main.SETTINGS_KEY, null);
    }
  }

  @Test
  public void runConfigurationEntryMakesItActiveAndRunsIt() throws Exception {
    IdeAction[] submenu = (IdeAction[]) action("YJP.RunProjectCommand").getValue("ActionMenuActions");
    try {
      // Entry 1 is Quick, in the order checked at start-up. Choosing it makes Quick the active
      // configuration and runs it.
      assertTrue(submenu[1].performAction(context(null)));
      assertSame(quickConfiguration, RunConfigurations.getActiveRunConfiguration(project));
      assertEquals("demo.Quick", startedMainClass());
    } finally {
      // Restores the first visible configuration, Default, so that other tests run demo.App.
      RunConfigurations.setActiveRunConfiguration(project, RunConfigurations.getInstance(project).getVisibleRunConfigurations()[0]);
    }
  }

  @Test
  public void profileFileRunsTheSelectedFile() throws Exception {
    Ide.getMainWindow().getLastActiveView().select(quick);
    // fillRunMenu recomputes the run actions' titles from the selection, which gives the file
    // action the selected file's name.
    Runner.getRunner().fillRunMenu();
    IdeAction profileFile = IdeAction.get(Main.getContextMenuRunCommandID());
    assertEquals("Profile Quick.java", name(profileFile));
    assertTrue(profileFile.performAction(context(quick)));
    assertEquals("demo.Quick", startedMainClass());
  }

  @Test
  public void contextMenuProfileRunsTheNodeUnderTheMouse() throws Exception {
    Context context = context(project);
    // A mouse-press event with the popup-trigger flag set makes the context look like one from a
    // right click.
    context.setEvent(new MouseEvent(new JLabel(), MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, true));
    // The listener's entry is the first in the opened menu. On the project node it runs the active
    // configuration's target.
    IdeAction profile = ContextMenu.open(context).getActions().get(0);
    assertEquals("Profile", name(profile));
    assertTrue(profile.isEnabled());
    assertTrue(profile.performAction(context));
    assertEquals("demo.App", startedMainClass());

    context.setNode(quick);
    IdeAction profileFile = ContextMenu.open(context).getActions().get(0);
    assertEquals("Profile", name(profileFile));
    assertTrue(profileFile.performAction(context));
    // The earlier run is still alive, so the first child can be either process.
    assertTrue(Arrays.asList("demo.App", "demo.Quick").contains(startedMainClass()));
  }

  @Test
  public void settingsPageEditsTheProjectsProfilerSettings() throws Exception {
    IdeAction settings = action("YJP.ManageProfilerSettings");
    // With no project in the context, the settings action does nothing and returns false.
    assertFalse(settings.performAction(new Context()));
    assertTrue(settings.performAction(context(null)));
    ProfilerSettingsPanel page = (ProfilerSettingsPanel) ProjectPropertiesDialog.getOpenDialog().getPage();
    // The page starts empty because every test that sets an agent option clears it again.
    assertEquals("", page.agentOption.getText());
    Object before = action("YJP.RunProjectCommand").getValue("ActionMenuActions");
    // The surrounding spaces are trimmed when the page's onExit stores the value.
    page.agentOption.setText(" -javaagent:agent.jar=port=10001 ");
    ProjectPropertiesDialog.getOpenDialog().ok();
    edt();
    assertEquals("-javaagent:agent.jar=port=10001", project.getProperties().getString(Main.SETTINGS_KEY));
    // Saving rebuilds the profile submenu, so the action now holds a different array.
    assertNotSame(before, action("YJP.RunProjectCommand").getValue("ActionMenuActions"));
    project.getProperties().putString(Main.SETTINGS_KEY, null);
  }

  @Test
  public void menuFollowsSelectionViewsAndBuilds() throws Exception {
    IdeAction profileFile = IdeAction.get(Main.getContextMenuRunCommandID());
    IdeAction profileProject = action("YJP.RunProjectCommand");
    View view = Ide.getMainWindow().getLastActiveView();
    view.select(project);
    Runner.getRunner().fillRunMenu();
    // With a project selected there is no file to profile, so the file action shows a generic
    // title and is disabled.
    assertEquals("Profile File", name(profileFile));
    assertFalse(profileFile.isEnabled());
    assertEquals("Profile app", name(profileProject));

    // A stale name shows that the title is recomputed when the last active view changes.
    profileProject.putValue(IdeAction.NAME, "stale");
    View other = new View();
    other.getContext().setWorkspace(workspace);
    other.getContext().setProject(project);
    Ide.getMainWindow().setLastActiveView(other);
    assertEquals("Profile app", name(profileProject));
    Ide.getMainWindow().setLastActiveView(null);
    // With no active view, the project action falls back to a generic title.
    assertEquals("Profile Project", name(profileProject));
    assertFalse(profileFile.isEnabled());
    Ide.getMainWindow().setLastActiveView(view);

    // Stale again, to show that a finished build also refreshes the title. The sleep and edt give
    // the build's events time to arrive.
    profileProject.putValue(IdeAction.NAME, "stale");
    assertTrue(Compiler.getCompiler().build(project));
    Thread.sleep(200);
    edt();
    assertEquals("Profile app", name(profileProject));
  }

  @Test
  public void workingSetModeTitlesAndExcludedProjects() throws Exception {
    // In working-set mode the titles gain a "(Working Set)" suffix. The project title has no space
    // before the suffix, unlike the file title.
    Runner.getRunner().getRunnerOptions().setRunCurrentWorkingSet(true);
    Ide.getMainWindow().getLastActiveView().select(quick);
    Runner.getRunner().fillRunMenu();
    assertEquals("Profile Quick.java (Working Set)", name(IdeAction.get(Main.getContextMenuRunCommandID())));
    IdeAction profileProject = action("YJP.RunProjectCommand");
    // These workspace properties name app's Default as the most recently run configuration.
    workspace.getUserPropertiesOnly().putString("RunMRUConfigProjectShortName", "app");
    workspace.getUserPropertiesOnly().putString("RunMRUConfigName", "Default");
    workspace.getUserPropertiesOnly().putString("RunMRUConfigProjectRelativeUrl", "app.jpr");
    Ide.getMainWindow().getLastActiveView().select(project);
    assertEquals("Profile app(Working Set)", name(profileProject));
    assertTrue(profileProject.isEnabled());

    // Excluding the project from the working set keeps the title but disables the action. The
    // exclusion is undone in finally.
    WorkingSets.getInstance(workspace).getCurrentWorkingSet().setExcluded(project, true);
    try {
      Ide.getMainWindow().getLastActiveView().select(quick);
      assertEquals("Profile app(Working Set)", name(profileProject));
      assertFalse(profileProject.isEnabled());
    } finally {
      WorkingSets.getInstance(workspace).getCurrentWorkingSet().setExcluded(project, false);
    }
  }

  @Test
  public void mruEntryDescribesTheTarget() throws Exception {
    IdeAction mru = action("YJP.RunMRUConfiguration_ID");
    // The MRU entry is titled project:configuration, and it is enabled and checked while its
    // project is active.
    mru.updateAction(context(null));
    assertEquals("app:Default", name(mru));
    assertTrue(mru.isEnabled() && mru.getState());
    // Without an active project the entry keeps its title but is disabled. The submenu then starts
    // with "No Run Target" and has six entries instead of seven.
    Ide.setActiveProject(null);
    edt();
    try {
      mru.updateAction(new Context());
      assertEquals("app:Default", name(mru));
      assertFalse(mru.isEnabled());
      IdeAction[] submenu = (IdeAction[]) action("YJP.RunProjectCommand").getValue("ActionMenuActions");
      assertEquals("No Run Target", name(submenu[0]));
      assertEquals(6, submenu.length);
    } finally {
      Ide.setActiveProject(project);
      edt();
    }
  }

  /**
   * Runs last. After exit, changing the active project and the view no longer touches the project
   * action's submenu or title, so the add-in no longer updates it.
   */
  @AfterClass
  public static void shutdownDetachesTheAddin() throws Exception {
    assertTrue(ExitCommand.exit());
    IdeAction profileProject = action("YJP.RunProjectCommand");
    Object submenu = profileProject.getValue("ActionMenuActions");
    profileProject.putValue(IdeAction.NAME, "detached");
    Ide.setActiveProject(project);
    Ide.getMainWindow().setLastActiveView(new View());
    edt();
    assertSame(submenu, profileProject.getValue("ActionMenuActions"));
    assertEquals("detached", name(profileProject));
  }
}
