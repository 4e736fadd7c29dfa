/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.javatools.data;

import java.util.Properties;

/** Named string values, such as a project's or a workspace's properties. */
public class HashStructure {
  private final Properties myValues = new Properties();

  public String getString(String key) {
    return myValues.getProperty(key);
  }

  public void putString(String key, String value) {
    if (value == null) {
      myValues.remove(key);
    } else {
      myValues.setProperty(key, value);
    }
  }

  public Properties asProperties() {
    return myValues;
  }
}
