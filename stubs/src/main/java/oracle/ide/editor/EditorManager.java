/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.editor;

import java.net.URL;

import oracle.ide.Ide;

/** The source editor: it shows one file at a line. */
public final class EditorManager {
  private static final EditorManager ourInstance = new EditorManager();

  private URL myUrl;
  private int myLine;

  public static EditorManager getEditorManager() {
    return ourInstance;
  }

  public void openEditor(URL url, int line) {
    myUrl = url;
    myLine = line;
    Ide.getMainWindow().showInEditor(url, line);
  }

  public URL getOpenURL() {
    return myUrl;
  }

  public int getLine() {
    return myLine;
  }
}
