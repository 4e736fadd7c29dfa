/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.net;

import java.net.MalformedURLException;
import java.net.URL;

public final class URLFactory {
  /** @return null for a malformed spec */
  public static URL newURL(String spec) {
    try {
      return new URL(spec);
    } catch (MalformedURLException e) {
      return null;
    }
  }

  public static URL newURL(URL base, String relativeSpec) {
    try {
      return new URL(base, relativeSpec);
    } catch (MalformedURLException e) {
      return null;
    }
  }
}
