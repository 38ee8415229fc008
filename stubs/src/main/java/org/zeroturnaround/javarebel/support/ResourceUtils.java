package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.URL;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Stand-in for the host's URL helpers.
 */
public class ResourceUtils {

  public static boolean isFileURL(URL url) {
    return "file".equals(url.getProtocol());
  }

  public static File getFile(URL url) {
    return ResourceUtil.getFileFromURL(url);
  }
}
