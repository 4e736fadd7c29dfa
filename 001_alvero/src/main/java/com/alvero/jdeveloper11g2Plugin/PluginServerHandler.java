package com.alvero.jdeveloper11g2Plugin;

import com.alvero.core.PluginListener;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ide.Ide;
import oracle.ide.debugger.Breakpoints;
import oracle.ide.editor.EditorManager;
import oracle.ide.model.Project;

/**
 * The IDE's answers to the profiler's UI: finds a class's source file in the open projects' source
 * folders (a nested class is in its outer class's file) and opens it, sets breakpoints in it, or
 * tells where it is.
 */
final class PluginServerHandler implements PluginListener {
  public boolean lookupMethod(String className, String methodName) {
    return open(className, methodName, -1);
  }

  /** The signature starts with the method's name; overloads are told apart by their parameter count. */
  public boolean lookupMethod(String className, String methodSignature, String[] parameterTypes, String resultType, int flags) {
    // "square(JJ)J" with two parameter types gives the name "square", so only a two-parameter
    // declaration matches. A signature without '(' is used whole.
    return open(className, methodSignature.split("\\(")[0].trim(), parameterTypes.length);
  }

  public boolean setLineBreakpoint(String className, int line) {
    // A nested class keeps its '$' here; findSource cuts it off to reach the outer file.
    File file = findSource(className.replace('.', '/'));
    if (file == null) {
      return false;
    }
    try {
      Breakpoints.getInstance().addLineBreakpoint(file.toURI().toURL(), line);
    } catch (MalformedURLException e) {
      return false;
    }
    return true;
  }

  public String lookupSource(String classFileName) {
    // "demo/App$Inner.class" becomes "demo/App$Inner", which is found as demo/App.java.
    File file = findSource(classFileName.replaceAll("\\.class$", ""));
    return file != null ? file.getAbsolutePath() : null;
  }

  /** No method name opens the class at its declaration; a method not in the file finds nothing. */
  private static boolean open(String className, String methodName, int parameterCount) {
    File file = findSource(className.replace('.', '/'));
    if (file == null) {
      return false;
    }
    // "demo.App$Inner" gives "App$Inner", then "Inner" below. Constructors and class declarations
    // are matched by this last name.
    String simpleName = className.substring(className.lastIndexOf('.') + 1);
    simpleName = simpleName.substring(simpleName.lastIndexOf('$') + 1);
    // Constructors, reported as "<init>", are declared under the class's simple name.
    String name = "<init>".equals(methodName) ? simpleName : methodName;
    // The lookahead keeps statements such as "return square(i)" from passing as declarations.
    // Group 1 is the parameter text up to the first ')'. The \b keeps "App" from matching
    // "AppTest".
    Pattern declaration = name == null
        ? Pattern.compile(".*\\b(class|interface|enum)\\s+" + Pattern.quote(simpleName) + "\\b.*")
        : Pattern.compile("\\s*(?!return\\b|new\\b|else\\b|throw\\b)[\\w<>\\[\\],.? ]*\\b" + Pattern.quote(name) + "\\s*\\(([^)]*)\\).*");
    List<String> lines;
    try {
      lines = Files.readAllLines(file.toPath());
    } catch (IOException e) {
      return false;
    }
    for (int i = 0; i < lines.size(); i++) {
      Matcher matcher = declaration.matcher(lines.get(i));
      // Method lines ending in ';' are calls or declarations without a body, so they are passed
      // over. The first line left wins.
      if (matcher.matches() && (name == null || !lines.get(i).trim().endsWith(";"))
          && (parameterCount < 0 || countParameters(matcher.group(1)) == parameterCount)) {
        try {
          // Editor lines are 1-based, while list indexes are 0-based.
          EditorManager.getEditorManager().openEditor(file.toURI().toURL(), i + 1);
        } catch (MalformedURLException e) {
          return false;
        }
        return true;
      }
    }
    return false;
  }

  private static int countParameters(String parameters) {
    // A blank list gives 0, and "long i, long j" gives 2.
    return parameters.trim().isEmpty() ? 0 : parameters.split(",").length;
  }

  /** The source of a class path such as "a/b/Outer$Inner", in the open projects' source folders. */
  private static File findSource(String classPath) {
    // Only the part before the first '$' names the file, so "demo/App$Inner" gives
    // "demo/App.java".
    String outer = classPath.split("\\$")[0] + ".java";
    if (Ide.getActiveWorkspace() == null) {
      return null;
    }
    // Projects are tried in workspace order. The first open one holding the file wins, and closed
    // ones are skipped.
    for (Project project : Ide.getActiveWorkspace().getProjects()) {
      File file = new File(project.getSourcePath(), outer);
      if (project.isOpen() && file.isFile()) {
        return file;
      }
    }
    return null;
  }
}
