/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.jdevimpl.xml.xquery.runner;

/** Starts XQuery nodes; the stand-in's runner starts Java classes only. */
public class XQueryStarterFactory {
}
