package com.alvero.jdeveloper11g2Plugin;

import com.alvero.core.Logger;

import java.io.IOException;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.runner.RunProcess;
import oracle.ide.runner.Runner;
import oracle.javatools.data.HashStructure;
import oracle.jdeveloper.runner.RunConfiguration;
import oracle.jdeveloper.runner.RunConfigurations;

/**
 * Starts a run through the IDE's runner with the profiler agent's option, from the project's
 * profiler settings, added to the JVM options. A null context runs the active project's active run
 * configuration.
 */
final class ProfileLauncher {
  /**
   * May be null; start() then uses the active project and the configuration's own target.
   */
  private final Context myContext;

  ProfileLauncher(Context context) {
    myContext = context;
  }

  /** @return the started process, or null when there is nothing to run */
  Process start() {
    // The context's project wins over the active one. With neither, nothing runs and null is
    // returned.
    Project project = myContext != null && myContext.getProject() != null ? myContext.getProject() : Ide.getActiveProject();
    if (project == null) {
      return null;
    }
    RunConfiguration configuration = RunConfigurations.getActiveRunConfiguration(project);
    // The context's node is run only when the context asks for it; otherwise the configuration's
    // own target runs.
    Node target = myContext != null && (myContext.getProperty(RunProcess.RUN_PROCESS_DO_NOT_CONSIDER_DEFAULT) != null
        || myContext.getProperty(RunProcess.RUN_PROCESS_USE_NODE_FROM_CONTEXT) != null) ? RunProcess.getContextNodeForRun(myContext) : null;
    HashStructure settings = project.getProperties();
    try {
      // The option is read at each start, so edits on the settings page apply to the next run.
      return Runner.getRunner().run(project, configuration, target, settings.getString(Main.SETTINGS_KEY));
    } catch (IOException e) {
      Logger.log(e);
      return null;
    }
  }
}
