/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.compiler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import oracle.ide.Context;
import oracle.ide.model.Project;

/** Builds a project: compiles its source folder into its output directory, telling its listeners. */
public class Compiler {
  private static final Compiler ourCompiler = new Compiler();

  private final List<BuildSystemListener> myListeners = new ArrayList<BuildSystemListener>();
  private volatile boolean myBusy;

  public static Compiler getCompiler() {
    return ourCompiler;
  }

  public void addBuildSystemListener(BuildSystemListener listener) {
    myListeners.add(listener);
  }

  public void removeBuildSystemListener(BuildSystemListener listener) {
    myListeners.remove(listener);
  }

  public boolean isBusy(Object unused) {
    return myBusy;
  }

  /** @return true when the sources compiled */
  public synchronized boolean build(Project project) {
    myBusy = true;
    Context context = new Context();
    context.setProject(project);
    for (BuildSystemListener listener : new ArrayList<BuildSystemListener>(myListeners)) {
      listener.buildWillStart(context);
    }
    List<File> sources = new ArrayList<File>();
    collect(project.getSourcePath(), sources);
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
    int errors = 0;
    int warnings = 0;
    try (StandardJavaFileManager files = javac.getStandardFileManager(diagnostics, null, null)) {
      project.getOutputDirectory().mkdirs();
      List<String> options = new ArrayList<String>();
      options.add("-d");
      options.add(project.getOutputDirectory().getPath());
      options.add("-cp");
      options.add(project.getClassPath());
      if (!sources.isEmpty()) {
        javac.getTask(null, files, diagnostics, options, null, files.getJavaFileObjectsFromFiles(sources)).call();
      }
      for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
        System.out.println(diagnostic);
        if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
          errors++;
        } else {
          warnings++;
        }
      }
    } catch (java.io.IOException e) {
      errors++;
    } finally {
      myBusy = false;
    }
    for (BuildSystemListener listener : new ArrayList<BuildSystemListener>(myListeners)) {
      listener.buildFinished(errors, warnings, sources.size());
    }
    return errors == 0;
  }

  private static void collect(File dir, List<File> sources) {
    File[] files = dir.listFiles();
    for (File file : files == null ? new File[0] : files) {
      if (file.isDirectory()) {
        collect(file, sources);
      } else if (file.getName().endsWith(".java")) {
        sources.add(file);
      }
    }
  }
}
