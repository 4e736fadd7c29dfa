/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.jdeveloper.runner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.ide.model.Project;

/** A project's run configurations; the first one added is active until another is chosen. */
public final class RunConfigurations {
  private static final Map<Project, RunConfigurations> ourInstances = new HashMap<Project, RunConfigurations>();

  private final List<RunConfiguration> myConfigurations = new ArrayList<RunConfiguration>();
  private RunConfiguration myActive;

  public static synchronized RunConfigurations getInstance(Project project) {
    RunConfigurations configurations = ourInstances.get(project);
    if (configurations == null) {
      configurations = new RunConfigurations();
      ourInstances.put(project, configurations);
    }
    return configurations;
  }

  public void add(RunConfiguration configuration) {
    myConfigurations.add(configuration);
    if (myActive == null) {
      myActive = configuration;
    }
  }

  public RunConfiguration[] getVisibleRunConfigurations() {
    return myConfigurations.toArray(new RunConfiguration[0]);
  }

  public static RunConfiguration getActiveRunConfiguration(Project project) {
    return getInstance(project).myActive;
  }

  public static void setActiveRunConfiguration(Project project, RunConfiguration configuration) {
    getInstance(project).myActive = configuration;
  }
}
