/*
 * Builds one workspace for the add-in tests, once per JVM. Its single project has a source folder
 * holding demo/App.java and demo/Quick.java, two run configurations, and a source node for Quick.
 * The add-in's extensions are then loaded, and that workspace and project are made active. Both
 * IDE test classes call load and read these static fields, so state that one test changes is seen
 * by the others.
 */
package com.alvero.jdeveloper11g2Plugin;

import com.alvero.IdeConfig;
import com.alvero.util.FileUtil;

import java.io.File;

import org.junit.rules.TemporaryFolder;

import oracle.ide.ExtensionLoader;
import oracle.ide.Ide;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.jdeveloper.model.JavaSourceNode;
import oracle.jdeveloper.runner.RunConfiguration;
import oracle.jdeveloper.runner.RunConfigurations;

final class AddinFixture {
  static final TemporaryFolder folder = new TemporaryFolder();

  static Project project;
  static Workspace workspace;
  static JavaSourceNode quick;
  static RunConfiguration quickConfiguration;

  static final String SOURCE = "package demo;\n"
      + "public class App {\n"
      + "  public static void main(String[] args) throws Exception {\n"
      + "    Thread.sleep(30000);\n"
      + "  }\n"
      + "  static long square(int i) {\n"
      + "    return (long) i * i;\n"
      + "  }\n"
      + "  static long square(long i, long j) {\n"
      + "    return i * j;\n"
      + "  }\n"
      + "  static class Inner {\n"
      + "  }\n"
      + "}\n";

  /** Loads the add-in as the IDE does, once for all the tests, on a project of two classes. */
  static synchronized void load() throws Exception {
    // Together with synchronized, this check makes repeated calls from either test class reuse the
    // first setup.
    if (project != null) {
      return;
    }
    folder.create();
    IdeConfig.dataDir = folder.newFolder("data");
    File dir = folder.newFolder("app");
    File demo = new File(dir, "src/demo");
    demo.mkdirs();
    FileUtil.writeFileContentAsUtf8(new File(demo, "App.java"), SOURCE);
    FileUtil.writeFileContentAsUtf8(new File(demo, "Quick.java"),
        "package demo;\npublic class Quick {\n  public static void main(String[] args) throws Exception {\n    Thread.sleep(30000);\n  }\n}\n");
    workspace = new Workspace(dir, "ws");
    project = new Project(dir, "app", new File(dir, "src"), "");
    workspace.getProjects().add(project);
    // Default is added first and is the configuration MainTest restores as active. Quick is kept
    // in a field so a test can switch to it.
    RunConfigurations.getInstance(project).add(new RunConfiguration("Default", "demo.App", "-Xmx64m", ""));
    quickConfiguration = new RunConfiguration("Quick", "demo.Quick", "", "");
    RunConfigurations.getInstance(project).add(quickConfiguration);
    quick = new JavaSourceNode(new File(dir, "src"), new File(demo, "Quick.java"));

    ExtensionLoader.load(AddinFixture.class.getClassLoader());
    Ide.setActiveWorkspace(workspace);
    Ide.setActiveProject(project);
    Ide.getMainWindow().setLastActiveView(Ide.getMainWindow().getLastActiveView());
    // Lets the events queued on the Swing event thread during loading run before any test starts.
    MainTest.edt();
  }
}
