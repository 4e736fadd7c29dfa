/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.jdevimpl.xml.xquery;

import java.net.URL;

import oracle.ide.model.Node;

/** An XQuery file; the stand-in runs none. */
public class XQueryNode extends Node {
  public XQueryNode(URL url) {
    super(url);
  }
}
