/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import oracle.ide.cmd.ExitCommand;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.runner.Runner;
import oracle.ide.view.ActiveViewEvent;
import oracle.ide.view.ActiveViewListener;
import oracle.ide.view.View;
import oracle.jdeveloper.model.JavaSourceNode;

/**
 * The main window: the Run menu, a navigator of the open projects and their sources (its
 * selection is the view's context; a right click opens the node's context menu), the editor and
 * the log. Without a display it keeps its state and shows nothing.
 */
public class MainWindow {
  private final List<ActiveViewListener> myListeners = new ArrayList<ActiveViewListener>();
  private View myLastActiveView = new View();
  private JFrame myFrame;
  private final JTextArea myEditor = new JTextArea();
  private final JTextArea myLog = new JTextArea();

  public View getLastActiveView() {
    return myLastActiveView;
  }

  public void setLastActiveView(View view) {
    myLastActiveView = view;
    for (ActiveViewListener listener : new ArrayList<ActiveViewListener>(myListeners)) {
      listener.activeViewChanged(new ActiveViewEvent(this));
    }
  }

  public void addActiveViewListener(ActiveViewListener listener) {
    myListeners.add(listener);
  }

  public void removeActiveViewListener(ActiveViewListener listener) {
    myListeners.remove(listener);
  }

  public JFrame getFrame() {
    return myFrame;
  }

  public void log(final String line) {
    System.out.println(line);
    SwingUtilities.invokeLater(() -> myLog.append(line + "\n"));
  }

  public void showInEditor(final URL url, final int line) {
    SwingUtilities.invokeLater(() -> {
      try {
        myEditor.setText(new String(Files.readAllBytes(new File(url.getPath()).toPath()), "UTF-8"));
        myEditor.setCaretPosition(myEditor.getLineStartOffset(Math.max(0, Math.min(line, myEditor.getLineCount()) - 1)));
      } catch (Exception e) {
        myEditor.setText(url + ": " + e);
      }
    });
  }

  public void show() throws IOException {
    final DefaultListModel<Node> nodes = new DefaultListModel<Node>();
    for (Project project : Ide.getActiveWorkspace().getProjects()) {
      nodes.addElement(project);
      try (Stream<Path> files = Files.walk(project.getSourcePath().toPath())) {
        for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
          nodes.addElement(new JavaSourceNode(project.getSourcePath(), file.toFile()));
        }
      }
    }
    final JList<Node> navigator = new JList<Node>(nodes);
    navigator.addListSelectionListener(e -> myLastActiveView.select(navigator.getSelectedValue()));
    navigator.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        int index = navigator.locationToIndex(e.getPoint());
        if (SwingUtilities.isRightMouseButton(e) && index >= 0) {
          navigator.setSelectedIndex(index);
          final Context context = new Context(myLastActiveView.getContext());
          context.setEvent(e);
          JPopupMenu popup = new JPopupMenu();
          for (final IdeAction action : ContextMenu.open(context).getActions()) {
            JMenuItem item = popup.add((String) action.getValue(IdeAction.NAME));
            item.setEnabled(action.isEnabled());
            item.addActionListener(event -> action.performAction(context));
          }
          popup.show(navigator, e.getX(), e.getY());
        }
      }
    });
    myEditor.setEditable(false);
    myLog.setEditable(false);
    JMenuBar menuBar = new JMenuBar();
    JMenu file = new JMenu("File");
    file.add("Exit").addActionListener(e -> close());
    menuBar.add(file);
    menuBar.add(Runner.getRunner().getRunMenu());
    myFrame = new JFrame("IDE stand-in - " + Ide.getActiveWorkspace().getShortLabel());
    myFrame.setJMenuBar(menuBar);
    JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(navigator), new JScrollPane(myEditor));
    top.setDividerLocation(220);
    JSplitPane all = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, new JScrollPane(myLog));
    all.setDividerLocation(380);
    myFrame.add(all, BorderLayout.CENTER);
    myFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    myFrame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        close();
      }
    });
    myFrame.setSize(900, 600);
    myFrame.setVisible(true);
    setLastActiveView(myLastActiveView);
  }

  private void close() {
    if (ExitCommand.exit()) {
      myFrame.dispose();
      System.exit(0);
    }
  }
}
