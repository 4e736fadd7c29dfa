/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.jdeveloper.model;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;

import oracle.ide.model.Node;

/** A Java source file of a project's source folder. */
public class JavaSourceNode extends Node {
  private final String myClassName;

  public JavaSourceNode(File sourcePath, File file) throws MalformedURLException {
    super(file.toURI().toURL());
    String relative = sourcePath.toURI().relativize(file.toURI()).getPath();
    myClassName = relative.replaceAll("\\.java$", "").replace('/', '.');
  }

  public String getClassName() {
    return myClassName;
  }

  public boolean hasMainMethod() {
    try {
      return new String(Files.readAllBytes(new File(getURL().getPath()).toPath()), "UTF-8").matches("(?s).*static\\s+void\\s+main\\s*\\(.*");
    } catch (IOException e) {
      return false;
    }
  }
}
