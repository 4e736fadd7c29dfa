/*
 * Adds profiling launch actions to the IDE's Run menu and to its context menus, and acts as the
 * controller that enables, relabels and executes them. Changes to the active view, the selection,
 * the build state and the active project all lead to refreshMenuActions or rebuildRunActions,
 * which re-evaluate the actions against the current context. Executing an action goes through
 * startRun. That method normalizes a Context in prepareContext, records the most-recently-used
 * project, run configuration and target in the workspace user properties, and hands the context to
 * a ProfileLauncher. initialize must run before any action is evaluated, because it creates the
 * static actions that the update and refresh code reads.
 */
package com.alvero.jdeveloper11g2Plugin;

import com.alvero.core.Logger;
import com.alvero.core.PluginServer;
import com.alvero.support.RunTarget;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import oracle.ide.Addin;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.IdeConstants;
import oracle.ide.cmd.ExitCommand;
import oracle.ide.cmd.ShutdownHook;
import oracle.ide.compiler.BuildSystemListener;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.exception.SingletonClassException;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Observer;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectChangeEvent;
import oracle.ide.model.ProjectChangeListener;
import oracle.ide.model.UpdateMessage;
import oracle.ide.model.WorkingSet;
import oracle.ide.model.WorkingSets;
import oracle.ide.model.Workspace;
import oracle.ide.model.panels.ProjectPropertiesDialog;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.runner.RunProcess;
import oracle.ide.runner.Runner;
import oracle.ide.view.ActiveViewEvent;
import oracle.ide.view.ActiveViewListener;
import oracle.ide.view.View;
import oracle.ide.view.ViewSelectionEvent;
import oracle.ide.view.ViewSelectionListener;
import oracle.javatools.data.HashStructure;
import oracle.jdeveloper.compiler.UnifiedBuildSystem;
import oracle.jdeveloper.runner.RunConfiguration;
import oracle.jdeveloper.runner.RunConfigurations;
import oracle.jdevimpl.runner.RunMgrArb;
import oracle.jdevimpl.xml.xquery.XQueryNode;
import oracle.jdevimpl.xml.xquery.runner.XQueryStarterFactory;

/**
 * Singleton add-in that serves as Controller for every profile action it creates, and as the
 * listener for IDE, view, build and Run-menu events that make those actions stale.
 */
public final class Main
  implements Controller, Observer, Addin, ShutdownHook, ActiveViewListener,
  ViewSelectionListener, BuildSystemListener, MenuListener
{
  /**
   * Set by the constructor; a second construction throws instead of replacing it.
   */
  private static Main instance;
  private View activeView;
  /**
   * Cached copy of the IDE's active project, refreshed only in onActiveProjectChanged;
   * per-configuration runs and project-change filtering use this copy.
   */
  private Project activeProject;
  static IdeAction runProjectAction;
  static IdeAction profileFileAction;
  static IdeAction profileProjectAction;
  private static IdeAction contextMenuProfileAction;
  private static IdeAction emptyRunAction;
  private static IdeAction profilerSettingsAction;
  private static IdeAction manageConfigurationsAction;
  
  /**
   * Command ids are resolved once at class load, so handleEvent and update can compare them with
   * plain int equality.
   */
  private static final int manageSettingsCmdId = Ide.findOrCreateCmdID("YJP.ManageProfilerSettings");
  
  private static final int runProjectCmdId = Ide.findOrCreateCmdID("YJP.RunProjectCommand");
  private static final int contextMenuRunCmdId = Ide.findOrCreateCmdID("YJP.ContextMenuRunProject");
  private static final int runSelectionCmdId = Ide.findOrCreateCmdID("YJP.RunSelectionCommand");
  private static final int runMruCmdId = Ide.findOrCreateCmdID("YJP.RunMRUConfiguration_ID");
  /**
   * Prefix for the per-run-configuration command ids; rebuildRunActions appends the index, so
   * configuration 0 maps to this name followed by "0".
   */
  private static final String runProjectCommandName = "YJP.RunProjectCommand";
  
  /**
   * Key under which a context captured for a context menu is parked on profileFileAction until the
   * action is updated or executed.
   */
  private static final String contextKey = "YJP.RunContextMenuContext";
  
  /**
   * These four keys name workspace user properties that hold the most-recently-used profiling
   * target; prepareContext writes them, while findMruProject, describeRunTarget and
   * resolveMruContext read them.
   */
  private static final String mruProjectShortNameKey = "RunMRUConfigProjectShortName";
  private static final String mruProjectRelativeUrlKey = "RunMRUConfigProjectRelativeUrl";
  private static final String mruConfigNameKey = "RunMRUConfigName";
  private static final String mruTargetUrlKey = "RunMRUTargetURL";
  private static final int profileFileIconId = 10;
  private static final int profileIconId = 14;
  /**
   * Command ids of the current per-configuration submenu actions; the array stays empty until
   * rebuildRunActions finds visible configurations.
   */
  private static int[] runConfigCmdIds = new int[0];
  
  
  /**
   * Run menu text captured in createActions; update restores it as the category of
   * profileFileAction when that action is not shown for a mouse context.
   */
  private static String runMenuText;
  public static final String SETTINGS_KEY = "YJPSettings";
  /**
   * Loaded lazily by getProfileIcon.
   */
  private Icon profileIcon;
  
  /**
   * The IDE instantiates the add-in; the instance check enforces that only one exists per process.
   */
  public Main()
    throws SingletonClassException
  {
    Logger.log("Entering Main");
    if (instance != null) {
      throw new SingletonClassException(getClass().getName());
    }
    instance = this;
  }
  
  public static Main getInstance()
  {
    return instance;
  }
  
  public static int getContextMenuRunCommandID()
  {
    return runSelectionCmdId;
  }
  
  /**
   * Prepares a profile action for a context menu. For a Project node it lazily creates
   * contextMenuProfileAction and parks the context as its UserData; for other nodes it parks the
   * context on profileFileAction. update decides enablement against that context, and a disabled
   * action gets its parked context cleared so that a later execution never picks up a stale one.
   * The non-project branch requires createActions to have run.
   */
  public void insertRunnableItems(Context context)
  {
    if ((context.getNode() instanceof Project))
    {
      if (contextMenuProfileAction == null)
      {
        contextMenuProfileAction = IdeAction.findOrCreate(
          contextMenuRunCmdId, 
          null, 
          "Profile", 
          null, 
          Integer.valueOf(profileIconId), 
          null, 
          null, 
          false);
        contextMenuProfileAction.addController(this);
      }
      contextMenuProfileAction.putValue("UserData", context);
      update(contextMenuProfileAction, context);
      if (!contextMenuProfileAction.isEnabled()) {
        contextMenuProfileAction.putValue("UserData", null);
      }
    }
    else
    {
      profileFileAction.putValue(contextKey, context);
      update(profileFileAction, context);
      if (!profileFileAction.isEnabled()) {
        profileFileAction.putValue(contextKey, null);
      }
    }
  }
  
  /**
   * The icon resource is resolved from the class's own loader on first use and reused afterwards.
   */
  Icon getProfileIcon()
  {
    if (profileIcon == null) {
      this.profileIcon = new ImageIcon(getClass().getResource("/profile.png"));
    }
    return this.profileIcon;
  }
  
  /**
   * Dispatches an executed action by command id and returns false for ids it does not own. The
   * project and MRU commands both run the recorded MRU target. A per-configuration command makes
   * its configuration active on the cached project, then runs with a null context, so
   * prepareContext takes the last active view's context. Selection and context-menu commands
   * consume their parked context, which is cleared before the run starts.
   */
  public boolean handleEvent(IdeAction ideAction, Context context)
  {
    int commandId = ideAction.getCommandId();
    if (commandId == runProjectCmdId)
    {
      runFromMru(context);
      return true;
    }
    if (commandId == runMruCmdId)
    {
      runFromMru(context);
      return true;
    }
    if (commandId == manageSettingsCmdId)
    {
      showSettingsDialog(context);
      return true;
    }
    if (containsCommandId(runConfigCmdIds, commandId))
    {
      RunConfiguration runConfig = (RunConfiguration)ideAction.getValue("UserData");
      RunConfigurations.setActiveRunConfiguration(this.activeProject, runConfig);
      startRun(null, true);
      return true;
    }
    if (commandId == runSelectionCmdId)
    {
      // A context parked by insertRunnableItems takes precedence over the one passed in by the
      // IDE.
      if (ideAction.getValue(contextKey) != null) {
        context = (Context)ideAction.getValue(contextKey);
      }
      ideAction.putValue(contextKey, null);
      Node runnableNode = RunProcess.getContextNodeForRun(context);
      // For a file-level node, meaning anything but a workspace or project, the IDE is told not to
      // fall back to the project's default run target, so the selected node itself is profiled.
      if ((runnableNode != null) && (!(runnableNode instanceof Workspace)) && 
        (!(runnableNode instanceof Project))) {
        context.setProperty(
          RunProcess.RUN_PROCESS_DO_NOT_CONSIDER_DEFAULT, 
          Boolean.TRUE);
      }
      startRun(context, false);
      return true;
    }
    if (commandId == contextMenuRunCmdId)
    {
      Context c = (Context)ideAction.getValue("UserData");
      ideAction.putValue("UserData", null);
      startRun(c, false);
      return true;
    }
    return false;
  }
  
  
  /**
   * Builds a copy of the context that points at the recorded MRU project and, when one can be
   * resolved, at the recorded target node. The copy is returned unchanged whenever the active
   * workspace, project, run configuration, user properties or MRU project is missing. It returns
   * null when the recorded configuration name differs from the MRU project's active configuration.
   * A resolved MRU project also becomes the IDE's active project as a side effect.
   */
  private static Context resolveMruContext(Context context)
  {
    Context resultContext = new Context(context);
    Workspace activeWorkspace = Ide.getActiveWorkspace();
    
    if ((activeWorkspace == null) || (Ide.getActiveProject() == null) || (RunConfigurations.getActiveRunConfiguration(Ide.getActiveProject()) == null)) {
      return resultContext;
    }
    HashStructure userProperties = activeWorkspace.getUserPropertiesOnly();
    if (userProperties == null) {
      return resultContext;
    }
    String mruConfigName = userProperties.getString(mruConfigNameKey);
    String mruTargetURL = userProperties.getString(mruTargetUrlKey);
    Project mruProject = findMruProject(resultContext);
    if (mruProject == null) {
      return resultContext;
    }
    // findMruProject returns a project only when the configuration name property was present, so
    // mruConfigName is non-null here.
    if (!mruConfigName.equals(RunConfigurations.getActiveRunConfiguration(mruProject).getName())) {
      return null;
    }
    resultContext.setWorkspace(activeWorkspace);
    resultContext.setProject(mruProject);
    Ide.setActiveProject(mruProject);
    if ((mruTargetURL == null) || (mruTargetURL.isEmpty())) {
      return resultContext;
    }
    URL targetUrl = URLFactory.newURL(mruTargetURL);
    if (targetUrl == null) {
      return resultContext;
    }
    Node node = NodeFactory.find(targetUrl);
    if (node != null)
    {
      resultContext.setNode(node);
      // Marks the context so that the run uses this node rather than re-deriving one.
      resultContext.setProperty(RunProcess.RUN_PROCESS_USE_NODE_FROM_CONTEXT, RunProcess.RUN_PROCESS_USE_NODE_FROM_CONTEXT);
    }
    return resultContext;
  }
  
  /**
   * A null result from resolveMruContext makes prepareContext fall back to the last active view's
   * context.
   */
  private static void runFromMru(Context origContext)
  {
    Context resultContext = resolveMruContext(origContext);
    startRun(resultContext, true);
  }
  
  /**
   * Refreshes enablement, names and icons for the actions this class controls; returning true
   * claims the action. Per-configuration actions are only unchecked here, since their radio state
   * is cleared on each refresh.
   */
  public boolean update(IdeAction ideAction, Context context)
  {
    int commandId = ideAction.getCommandId();
    if (commandId == runProjectCmdId)
    {
      updateProfileAction(ideAction, context);
      return true;
    }
    if (commandId == runMruCmdId)
    {
      updateRunMruAction(ideAction, context);
      return true;
    }
    if (commandId == manageSettingsCmdId)
    {
      ideAction.setEnabled(context.getProject() != null);
      return true;
    }
    if (containsCommandId(runConfigCmdIds, commandId))
    {
      ideAction.setState(false);
      return true;
    }
    if (commandId == runSelectionCmdId)
    {
      // When a mouse-driven context menu has parked a context, the file action loses its Run menu
      // category and is evaluated against that parked context. Otherwise the category is restored,
      // any parked context is discarded and the current context is used.
      if ((isMouseContext(context)) && 
        (ideAction.getValue(contextKey) != null))
      {
        profileFileAction.putValue("Category", null);
        updateProfileProjectAction(ideAction, (Context)ideAction.getValue(contextKey));
      }
      else
      {
        profileFileAction.putValue("Category", runMenuText);
        ideAction.putValue(contextKey, null);
        updateProfileFileAction(ideAction, context);
      }
      return true;
    }
    if (commandId == contextMenuRunCmdId)
    {
      updateProfileProjectAction(ideAction, (Context)ideAction.getValue("UserData"));
      return true;
    }
    return false;
  }
  
  /**
   * Moves the selection listener from the previously tracked view to the newly active one, so
   * selection events are received from one view only; the actions are then refreshed.
   */
  public void activeViewChanged(ActiveViewEvent event)
  {
    if (this.activeView != null) {
      this.activeView.removeViewSelectionListener(this);
    }
    this.activeView = Ide.getMainWindow().getLastActiveView();
    if (this.activeView != null) {
      this.activeView.addViewSelectionListener(this);
    }
    refreshMenuActions();
  }
  
  /**
   * Linear scan; an empty array, as before any rebuild, matches nothing.
   */
  private static boolean containsCommandId(int[] ids, int commandId)
  {
    for (int i : ids) {
      if (i == commandId) {
        return true;
      }
    }
    return false;
  }
  
  public void viewSelectionChanged(ViewSelectionEvent event)
  {
    refreshMenuActions();
  }
  
  /**
   * Reacts only to active-project changes sent by the IDE system object. The handling is forced
   * onto the event dispatch thread, and runs synchronously when the caller is already on it.
   */
  public void update(final Object source, final UpdateMessage message)
  {
    Runnable runnable = new Runnable()
    {
      public void run()
      {
        int messageID = message.getMessageID();
        if ((source == Ide.getSystem()) && (messageID == IdeConstants.ACTIVE_PROJECT_CHANGED)) {
          Main.this.onActiveProjectChanged();
        }
      }
    };
    if (EventQueue.isDispatchThread()) {
      runnable.run();
    } else {
      EventQueue.invokeLater(runnable);
    }
  }
  
  /**
   * Never vetoes IDE shutdown.
   */
  public boolean canShutdown()
  {
    return true;
  }
  
  /**
   * Undoes the observer, active-view and build-system registrations made in initialize.
   */
  public void shutdown()
  {
    Ide.getSystem().detach(this);
    Ide.getMainWindow().removeActiveViewListener(this);
    
    oracle.ide.compiler.Compiler compiler = oracle.ide.compiler.Compiler.getCompiler();
    if (compiler != null) {
      compiler.removeBuildSystemListener(this);
    }
  }
  
  /**
   * Registration order matters: actions are created before any listener is attached, because every
   * listener path ends in update or refresh code that dereferences the static actions.
   */
  public void initialize()
  {
    PluginServer.start(new PluginServerHandler());
    


    createActions();
    registerKeyContext();
    Runner.getRunner().getRunMenu().addMenuListener(this);
    ExitCommand.addShutdownHook(this);
    Ide.getSystem().attach(this);
    Ide.getMainWindow().addActiveViewListener(this);
    
    Runner.getRunner().registerStarterFactory(XQueryNode.class, new XQueryStarterFactory());
    
    oracle.ide.compiler.Compiler compiler = oracle.ide.compiler.Compiler.getCompiler();
    if (compiler != null) {
      compiler.addBuildSystemListener(this);
    }
    // Rebuilds the per-configuration submenu only when the opened or changed project is the cached
    // active project, on the event dispatch thread.
    Project.addProjectChangeListener("", new ProjectChangeListener()
    {
      public void projectOpened(Project project)
      {
        if (project == Main.this.activeProject) {
          scheduleRebuild();
        }
      }
      
      public void projectPropertiesChanged(ProjectChangeEvent ev)
      {
        if (ev.getProject() == Main.this.activeProject) {
          scheduleRebuild();
        }
      }
      
      private void scheduleRebuild()
      {
        Runnable runnable = new Runnable()
        {
          public void run()
          {
            Main.this.rebuildRunActions();
          }
        };
        if (EventQueue.isDispatchThread()) {
          runnable.run();
        } else {
          EventQueue.invokeLater(runnable);
        }
      }
    });
  }
  
  public void menuCanceled(MenuEvent e) {}
  
  public void menuDeselected(MenuEvent e) {}
  
  /**
   * Removes this listener from the Run menu the first time that menu is selected, so the listener
   * fires only once.
   */
  public void menuSelected(MenuEvent e)
  {
    Object source = e.getSource();
    JMenu runMenu = Runner.getRunner().getRunMenu();
    if (source == runMenu) {
      runMenu.removeMenuListener(this);
    }
  }
  
  /**
   * Refreshing after the build starts lets canProfileContext see the busy compiler and disable the
   * actions.
   */
  public void buildWillStart(Context context)
  {
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        Main.this.refreshMenuActions();
      }
    });
  }
  
  /**
   * The wait runs on a separate thread so that the event dispatch thread is not blocked while the
   * build system joins. An interrupt is swallowed, and the refresh is posted back to the event
   * dispatch thread either way.
   */
  public void buildFinished(int arg0, int arg1, int arg2)
  {
    Thread waitThread = new Thread("YJPProfilerRunnerWaitForCompiler")
    {
      public void run()
      {
        try
        {
          UnifiedBuildSystem.getInstance().join(0L);
        }
        catch (InterruptedException e) {}
        EventQueue.invokeLater(new Runnable()
        {
          public void run()
          {
            Main.this.refreshMenuActions();
          }
        });
      }
    };
    waitThread.start();
  }
  
  public void cleanWillStart(Context context) {}
  
  public void cleanFinished(Context context) {}
  
  /**
   * Creates the Run menu actions with the menu's text as their category. The empty action is built
   * first because ensureRunProjectAction installs it as the initial submenu of runProjectAction.
   * profileProjectAction uses a "{0}" name template and radio styling, and its visible name is set
   * later by updateRunMruAction.
   */
  private void createActions()
  {
    String runMenuText = Runner.getRunner().getRunMenu().getText();
    
    getEmptyRunAction();
    



    ensureRunProjectAction();
    
    profileFileAction = IdeAction.findOrCreate(
      runSelectionCmdId, 
      null, 
      "Profile File", 
      runMenuText, 
      Integer.valueOf(profileFileIconId), 
      null, 
      null, 
      false);
    profileFileAction.putValue("NoCtxName", "Profile File");
    profileFileAction.addController(this);
    
    Main.runMenuText = runMenuText;
    
    profileProjectAction = IdeAction.findOrCreate(
      runMruCmdId, 
      null, 
      "Profile {0}", 
      runMenuText, 
      null, 
      null, 
      null, 
      null, 
      false);
    profileProjectAction.putValue("NoCtxName", "Profile Project");
    profileProjectAction.putValue("Radio", Boolean.TRUE);
    profileProjectAction.addController(this);
    
    profilerSettingsAction = IdeAction.findOrCreate(
      manageSettingsCmdId, 
      null, 
      "Profiler Settings...", 
      runMenuText, 
      null, 
      null, 
      null, 
      false);
    profilerSettingsAction.addController(this);
  }
  
 
  
  private static void registerKeyContext()
  {
    Ide.getKeyStrokeContextRegistry().addContext(new ProfilerKeyStrokeContext());
  }
  
  /**
   * Only the project, MRU and selection actions are refreshed; any other action passed in is left
   * untouched.
   */
  private void refreshAction(IdeAction action, RunTarget runTarget)
  {
    int actionId = action.getCommandId();
    if ((actionId == runProjectCmdId) || (actionId == runMruCmdId) || (actionId == runSelectionCmdId))
    {
      // the target context is taken from the last active view only once per refresh
      if (runTarget.isEmpty())
      {
        // Reading the active view's context is deferred until an action with a matching id is
        // refreshed. With no active view, the actions are refreshed against an empty context.
        View view = Ide.getMainWindow().getLastActiveView();
        Context context = view != null ? view.getContext() : new Context();
        runTarget.set(context);
      }
      Context context = (Context)runTarget.get();
      update(action, context);
    }
  }
  
  private void refreshMenuActions()
  {
    RunTarget runTarget = new RunTarget();
    // The actions share one RunTarget, so they are updated against the same context.
    refreshAction(runProjectAction, runTarget);
    refreshAction(profileProjectAction, runTarget);
    refreshAction(profileFileAction, runTarget);
  }
  
  /**
   * Produces the label for the MRU action as "project:configuration". Example: the recorded short
   * name "app" and the recorded configuration "Debug" give "app:Debug", but only when the recorded
   * relative URL, resolved against the workspace file's parent directory, still exists. Otherwise
   * the label comes from the active project and its active configuration. Failing that, the IDE's
   * placeholder string is used, and updateRunMruAction treats that string as the sign that there
   * is nothing to run.
   */
  private static String describeRunTarget(Context context)
  {
    Workspace workspace = context.getWorkspace();
    String description;
    if (workspace != null)
    {
      HashStructure userProperties = workspace.getUserPropertiesOnly();
      if (userProperties != null)
      {
        String mruProjectShortName = userProperties.getString(mruProjectShortNameKey);
        
        String mruProjectRelativeUrl = userProperties.getString(mruProjectRelativeUrlKey);
        
        String mruConfigName = userProperties.getString(mruConfigNameKey);
        if ((mruProjectShortName != null) && (mruProjectRelativeUrl != null) && (mruConfigName != null))
        {
          URL mruProjectUrl = URLFactory.newURL(
            URLFileSystem.getParent(workspace.getURL()), 
            mruProjectRelativeUrl);
          if ((mruProjectUrl != null) && (URLFileSystem.exists(mruProjectUrl))) {
            return mruProjectShortName + ":" + mruConfigName;
          }
        }
      }
    }
    Project activeProject = Ide.getActiveProject();
    if (activeProject != null)
    {
      RunConfiguration runConfiguration = RunConfigurations.getActiveRunConfiguration(activeProject);
      if (runConfiguration != null) {
        description = activeProject.getShortLabel() + ":" + runConfiguration.getName();
      } else {
        description = RunMgrArb.getString(2);
      }
    }
    else
    {
      description = RunMgrArb.getString(2);
    }
    
    return description;
  }
  
  /**
   * The action is always checked; it is disabled when the description is the placeholder, and
   * otherwise renamed to the description and enabled.
   */
  private static void updateRunMruAction(IdeAction action, Context context)
  {
    String description = describeRunTarget(context);
    action.setState(true);
    if (RunMgrArb.getString(2).equals(description))
    {
      action.setEnabled(false);
    }
    else
    {
      action.setName(description);
      action.setEnabled(true);
    }
  }
  
  /**
   * Resolves the recorded MRU project by turning the recorded relative URL into an absolute one
   * against the workspace's parent directory and looking up an already-known Project node. It
   * returns null when the context, workspace or any of the three MRU properties is absent. When
   * only the current working set is run and the MRU project is excluded from it, the context's
   * project is used instead, unless that project is missing or excluded as well, in which case the
   * result is null.
   */
  private static Project findMruProject(Context context)
  {
    if (context == null) {
      return null;
    }
    Workspace workspace = context.getWorkspace();
    if (workspace == null) {
      return null;
    }
    Project mruProject = null;
    HashStructure userProperties = workspace.getUserPropertiesOnly();
    String mruProjectShortName = null;
    String mruProjectRelativeUrl = null;
    if (userProperties != null)
    {
      mruProjectShortName = userProperties.getString(mruProjectShortNameKey);
      String mruConfigName = userProperties.getString(mruConfigNameKey);
      mruProjectRelativeUrl = userProperties.getString(mruProjectRelativeUrlKey);
      if ((mruProjectShortName != null) && (mruConfigName != null) && (mruProjectRelativeUrl != null)) {
        URL url = URLFactory.newURL(
          URLFileSystem.getParent(workspace.getURL()), 
          mruProjectRelativeUrl);
        Node node = NodeFactory.find(url);
        if ((node instanceof Project)) {
          mruProject = (Project)node;
        }
      }
      if ((mruProject != null) && (Runner.getRunner().getRunnerOptions().isRunCurrentWorkingSet()))
      {
        WorkingSets wss = WorkingSets.getInstance(context.getWorkspace());
        WorkingSet workingSet = wss.getCurrentWorkingSet();
        if (workingSet.isExcluded(mruProject))
        {
          Project activeProject = context.getProject();
          if (activeProject == null) {
            mruProject = null;
          } else if (workingSet.isExcluded(activeProject)) {
            mruProject = null;
          } else {
            mruProject = activeProject;
          }
        }
      }
    }
    return mruProject;
  }
  
  /**
   * Enablement comes from canProfileContext(null), that is from the active project or the last
   * view, and not from the passed context. Example titles: MRU project "app" with working sets on
   * gives "Profile app(Working Set)"; with no MRU project and no context project, the title is
   * "Profile Project". Without an MRU project, working-set mode disables the action.
   */
  private static void updateProfileAction(IdeAction action, Context context)
  {
    boolean workingSetEnabled = Runner.getRunner().getRunnerOptions().isRunCurrentWorkingSet();
    action.setEnabled(canProfileContext(null));
    



    Project mruProject = findMruProject(context);
    String title;
    if (mruProject != null)
    {
      title = "Profile " + mruProject.getShortLabel() + (workingSetEnabled ? "(Working Set)" : "");
    }
    else
    {
      Project p = context.getProject();
      if (p == null)
      {
        title = workingSetEnabled ? "Profile Project (Working Set)" : "Profile Project";
      }
      else
      {
        if (workingSetEnabled) {
          title = "Profile " + p.getShortLabel() + "(Working Set)";
        } else {
          title = "Profile " + p.getShortLabel();
        }
      }
      if (workingSetEnabled) {
        action.setEnabled(false);
      }
    }
    action.putValue("Name", title);
  }
  
  /**
   * A Project node is disabled here because project-level profiling belongs to the project
   * actions. For a runnable node labelled "Main.java", the title becomes "Profile Main.java", or
   * "Profile Main.java (Working Set)" in working-set mode; a non-runnable node keeps the generic
   * "Profile File" title.
   */
  private static void updateProfileFileAction(IdeAction action, Context context)
  {
    boolean workingSetEnabled = Runner.getRunner().getRunnerOptions().isRunCurrentWorkingSet();
    
    // The icon is cleared for the file action, while updateProfileProjectAction sets one, because
    // both branches of update can target the same action.
    action.putValue("SmallIcon", null);
    Node node = RunProcess.getContextNodeForRun(context);
    if ((node instanceof Project))
    {
      action.setEnabled(false);
      action.putValue("Name", workingSetEnabled ? "Profile File (Working Set)" : "Profile File");
      return;
    }
    action.setEnabled(canProfileContext(context));
    
    String title;
    if ((node != null) && (Runner.getRunner().couldNodeBeRunnable(node)))
    {
      title = "Profile " + node.getShortLabel() + (workingSetEnabled ? " (Working Set)" : "");
    }
    else
    {
      title = workingSetEnabled ? "Profile File (Working Set)" : "Profile File";
    }
    action.putValue("Name", title);
  }
  
  /**
   * Enabled only when the runner allows run/debug for the context and canProfileContext also
   * agrees.
   */
  private void updateProfileProjectAction(IdeAction action, Context context)
  {
    boolean workingSetEnabled = Runner.getRunner().getRunnerOptions().isRunCurrentWorkingSet();
    action.setEnabled((Runner.getRunner().enableRunDebugActions(context, null)) && (canProfileContext(context)));
    String title = "Profile" + (workingSetEnabled ? " (Working Set)" : "");
    action.putValue("Name", title);
    action.putValue("SmallIcon", getProfileIcon());
  }
  
  /**
   * Always false while the compiler is busy. A context whose run node is its own project is
   * treated like a null context. In that case profiling is allowed when there is any active
   * project or when the last active view's context is runnable, so project-level contexts never
   * need a runnable node.
   */
  private static boolean canProfileContext(Context context)
  {
    oracle.ide.compiler.Compiler compiler = oracle.ide.compiler.Compiler.getCompiler();
    if ((compiler != null) && (compiler.isBusy(null))) {
      return false;
    }
    if (context != null)
    {
      Node node = RunProcess.getContextNodeForRun(context);
      if (((node instanceof Project)) && (node == context.getProject())) {
        context = null;
      }
    }
    boolean enable;
    if (context != null) {
      enable = isRunnableContext(context);
    } else {
      View view = Ide.getMainWindow().getLastActiveView();
      enable = (Ide.getActiveProject() != null) || ((view != null) && (isRunnableContext(new Context(view.getContext()))));
    }
    return enable;
  }
  
  /**
   * Runnable means the IDE can derive a run node from the context and the runner considers that
   * node possibly runnable.
   */
  private static boolean isRunnableContext(Context context)
  {
    Node node = RunProcess.getContextNodeForRun(context);
    return (node != null) && (Runner.getRunner().couldNodeBeRunnable(node));
  }
  
  private static void startRun(Context context, boolean useMru)
  {
    createRunTarget(context, useMru).start();
  }
  
  /**
   * Normalizes the context that is passed to the launcher. A null context is replaced by a copy of
   * the last active view's context, which requires such a view to exist. With useMru and a
   * workspace plus project, the MRU properties are rewritten when they are missing or differ from
   * the active project's label or configuration. The result is null when the run node is the
   * active project itself. Otherwise a missing workspace or project is replaced, as a pair, by the
   * active ones.
   */
  private static Context prepareContext(Context context, boolean useMru)
  {
    if (context == null) {
      context = new Context(Ide.getMainWindow().getLastActiveView().getContext());
    }
    if ((useMru) && (context.getWorkspace() != null) && (context.getProject() != null))
    {
      HashStructure userProperties = context.getWorkspace().getUserPropertiesOnly();
      if (userProperties != null)
      {
        String mruProjectShortName = userProperties.getString(mruProjectShortNameKey);
        String mruConfigName = userProperties.getString(mruConfigNameKey);
        // The comparison is made against the IDE's active project, while the values written come
        // from the context's project.
        if ((mruProjectShortName == null) || (mruConfigName == null) || (!mruConfigName.equals(RunConfigurations.getActiveRunConfiguration(Ide.getActiveProject()).getName())) || (!mruProjectShortName.equals(Ide.getActiveProject().getShortLabel())))
        {
          userProperties.putString(mruProjectShortNameKey, context.getProject().getShortLabel());
          
          userProperties.putString(mruConfigNameKey, RunConfigurations.getActiveRunConfiguration(context.getProject()).getName());
          
          userProperties.putString(mruProjectRelativeUrlKey, URLFileSystem.toRelativeSpec(context.getProject().getURL(), context.getWorkspace().getURL()));
          
          Node node = context.getNode();
          // A node without a URL keeps the previously recorded target URL rather than erasing it.
          String uri = userProperties.getString(mruTargetUrlKey);
          URL url = null;
          if (node != null) {
            url = node.getURL();
          }
          if (url != null) {
            uri = url.toString();
          }
          userProperties.putString(mruTargetUrlKey, uri);
          try
          {
            context.getWorkspace().saveUserProperties();
          }
          catch (IOException e) {}
        }
      }
    }
    Project activeProject = Ide.getActiveProject();
    if ((activeProject != null) && 
      (RunProcess.getContextNodeForRun(context) == activeProject)) {
      context = null;
    }
    if (context != null)
    {
      Workspace contextWorkspace = context.getWorkspace();
      Project contextProject = context.getProject();
      if ((contextWorkspace == null) || (contextProject == null))
      {
        contextWorkspace = Ide.getActiveWorkspace();
        contextProject = activeProject;
      }
      context.setWorkspace(contextWorkspace);
      context.setProject(contextProject);
    }
    return context;
  }
  
  private static ProfileLauncher createRunTarget(Context context, boolean useMru)
  {
    return new ProfileLauncher(prepareContext(context, useMru));
  }
  
  /**
   * The order matters: the cached project must be updated before the submenu is rebuilt from it,
   * and the refresh then evaluates the actions against the new project.
   */
  private void onActiveProjectChanged()
  {
    this.activeProject = Ide.getActiveProject();
    rebuildRunActions();
    refreshMenuActions();
  }
  
  /**
   * Rebuilds the submenu of runProjectAction. Each visible configuration gets an action keyed by
   * its index, so index i reuses the same command id on every rebuild. Example: with two
   * configurations and profileProjectAction present, the array has 7 slots holding c0, c1, null,
   * profileProject, null, manage, settings. With no configurations it holds the empty action
   * followed by the same four trailing entries. runProjectAction must already exist, which
   * createActions ensures.
   */
  private void rebuildRunActions()
  {
    IdeAction[] menuActions = null;
    if ((this.activeProject != null) && (this.activeProject.isOpen()))
    {
      RunConfiguration[] runConfigurations = RunConfigurations.getInstance(this.activeProject).getVisibleRunConfigurations();
      int len = runConfigurations.length;
      if (len > 0)
      {
        runConfigCmdIds = new int[len];
        
        menuActions = new IdeAction[len];
        String runMenuText = Runner.getRunner().getRunMenu().getText();
        View view = Ide.getMainWindow().getLastActiveView();
        Context context = view != null ? view.getContext() : new Context();
        for (int i = 0; i < menuActions.length; i++)
        {
          RunConfiguration runConfig = runConfigurations[i];
          String name = runConfig.getName();
          int commandId = Ide.findOrCreateCmdID(runProjectCommandName + i);
          IdeAction ideAction = IdeAction.findOrCreate(
            commandId, 
            null, 
            name, 
            runMenuText, 
            null, 
            null, 
            runConfig, 
            true);
          ideAction.putValue("Name", name);
          ideAction.putValue("UserData", runConfig);
          ideAction.putValue("Radio", Boolean.TRUE);
          ideAction.addController(this);
          runConfigCmdIds[i] = commandId;
          menuActions[i] = ideAction;
          // Each new action is evaluated immediately, which clears its radio state before it
          // appears in the menu.
          update(ideAction, context);
        }
      }
    }
    if (menuActions == null)
    {
      runConfigCmdIds = new int[0];
      
      menuActions = new IdeAction[] { getEmptyRunAction() };
    }
    int number = menuActions.length;
    IdeAction[] actions = new IdeAction[number + 3];
    if (profileProjectAction != null) {
      actions = new IdeAction[number + 5];
    }
    System.arraycopy(menuActions, 0, actions, 0, number);
    // null entries act as menu separators
    int i = number;
    if (profileProjectAction != null)
    {
      actions[i++] = null;
      actions[i++] = profileProjectAction;
    }
    actions[i++] = null;
    actions[i++] = getManageConfigurationsAction();
    actions[i] = getProfilerSettingsAction();
    
    runProjectAction.putValue("ActionMenuActions", actions);
  }
  
  /**
   * Created lazily and labelled with the same placeholder string that describeRunTarget returns
   * when nothing is runnable.
   */
  private static IdeAction getEmptyRunAction()
  {
    if (emptyRunAction == null)
    {
      String runMenuText = Runner.getRunner().getRunMenu().getText();
      emptyRunAction = IdeAction.findOrCreate(
        Ide.findOrCreateCmdID("RunProjectCommandEmpty"), 
        null, 
        RunMgrArb.getString(2), 
        runMenuText, 
        null, 
        null, 
        null, 
        false);
    }
    return emptyRunAction;
  }
  
  /**
   * Looks up the IDE's own action by name once and caches the result.
   */
  private static IdeAction getManageConfigurationsAction()
  {
    if (manageConfigurationsAction == null) {
      manageConfigurationsAction = IdeAction.find("ManageRunConfigurations");
    }
    return manageConfigurationsAction;
  }
  
  /**
   * Reuses the action already registered for the project command id and gives it a single-entry
   * submenu until the first rebuild.
   */
  private void ensureRunProjectAction()
  {
    if (runProjectAction == null)
    {
      runProjectAction = IdeAction.get(runProjectCmdId);
      runProjectAction.putValue("ActionMenuActions", 
        new IdeAction[] { getEmptyRunAction() });
    }
  }
  
  /**
   * Workspace nodes never count as mouse contexts, so for them update takes the Run menu branch.
   */
  private static boolean isMouseContext(Context context)
  {
    if ((context.getNode() instanceof Workspace)) {
      return false;
    }
    return context.getEvent() instanceof MouseEvent;
  }
  
  /**
   * Re-evaluates the settings action against the last active view's context each time the submenu
   * is rebuilt.
   */
  private static IdeAction getProfilerSettingsAction()
  {
    if (Ide.getMainWindow().getLastActiveView() != null)
    {
      Context context = Ide.getMainWindow().getLastActiveView().getContext();
      if (context != null) {
        profilerSettingsAction.updateAction(context);
      }
    }
    return profilerSettingsAction;
  }
  
  /**
   * Does nothing without a project; otherwise opens the project properties dialog at the profiler
   * integration page.
   */
  private static void showSettingsDialog(Context context)
  {
    Project project = context.getProject();
    if (project != null) {
      ProjectPropertiesDialog.showDialog(context, 
        Ide.getMainWindow(), 
        project, 
        new String[] { "AlveRo Java Profiler 2018.04-b88 Integration" });
    }
  }
}
