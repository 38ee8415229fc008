package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Stand-in for the host's URL and file helpers.
 */
public class ResourceUtil {

  /** The file a file: URL names, or null for any other URL. */
  public static File getFileFromURL(URL url) {
    if (url == null || !"file".equals(url.getProtocol())) return null;
    try {
      return new File(url.toURI());
    } catch (URISyntaxException e) {
      return new File(url.getPath());
    } catch (IllegalArgumentException e) {
      return new File(url.getPath());
    }
  }

  public static URL makeURL(File file) throws MalformedURLException {
    return file.toURI().toURL();
  }
}
