/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.panels.ProjectPropertiesDialog;
import oracle.ide.runner.Runner;

/**
 * Loads the add-ins that a class loader's META-INF/extension.xml descriptors name: it creates the
 * add-in, declares its actions, places them in the Run menu, registers its settings pages, calls
 * initialize and then registers its context-menu listeners.
 */
public final class ExtensionLoader {
  public static List<Addin> load(ClassLoader loader) throws Exception {
    List<Addin> addins = new ArrayList<Addin>();
    for (URL url : Collections.list(loader.getResources("META-INF/extension.xml"))) {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openStream()).getDocumentElement();
      Addin addin = (Addin) create(loader, elements(root, "addin").get(0));
      for (Element element : elements(root, "action")) {
        IdeAction action = IdeAction.findOrCreate(Ide.findOrCreateCmdID(element.getAttribute("id")), null, element.getAttribute("name"),
            "Run", null, null, null, !"false".equals(element.getAttribute("enabled")));
        if (element.getAttribute("controller").equals(addin.getClass().getName())) {
          action.addController((Controller) addin);
        }
      }
      for (Element element : elements(root, "run-menu-item")) {
        Runner.getRunner().addRunMenuCommand(element.getAttribute("action"));
      }
      for (Element element : elements(root, "settings-page")) {
        ProjectPropertiesDialog.registerPage(element.getAttribute("path"), loader.loadClass(element.getAttribute("class")));
      }
      addin.initialize();
      for (Element element : elements(root, "context-menu-listener")) {
        ContextMenu.addContextMenuListener((ContextMenuListener) create(loader, element));
      }
      addins.add(addin);
    }
    return addins;
  }

  private static Object create(ClassLoader loader, Element element) throws Exception {
    return loader.loadClass(element.getAttribute("class")).getDeclaredConstructor().newInstance();
  }

  private static List<Element> elements(Element root, String name) {
    List<Element> result = new ArrayList<Element>();
    NodeList nodes = root.getElementsByTagName(name);
    for (int i = 0; i < nodes.getLength(); i++) {
      result.add((Element) nodes.item(i));
    }
    return result;
  }
}
