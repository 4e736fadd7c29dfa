/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.net;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public final class URLFileSystem {
  /** The folder that holds the URL's file, with a trailing slash. */
  public static URL getParent(URL url) {
    return URLFactory.newURL(url, ".");
  }

  /** The URL's path relative to the folder of base. */
  public static String toRelativeSpec(URL url, URL base) {
    try {
      return getParent(base).toURI().relativize(url.toURI()).toString();
    } catch (URISyntaxException e) {
      return url.toString();
    }
  }

  public static boolean exists(URL url) {
    return new File(url.getPath()).exists();
  }
}
