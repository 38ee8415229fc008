package org.springframework.core.annotation;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Stand-in for the class that the host's Spring plug-in provides to tell which directories a
 * Spring class path scan looked at. The stand-in takes every class path directory of the thread's
 * context class loader (and its parents) as seen by the scan.
 */
public class JrScannerContext {

  private static final ThreadLocal<ClassLoader> scanning = new ThreadLocal<ClassLoader>();

  public static void enter() {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    scanning.set(cl != null ? cl : ClassLoader.getSystemClassLoader());
  }

  /** The directories the scan could see, or null outside a scan. */
  public static Collection<File> exit() {
    ClassLoader cl = scanning.get();
    scanning.remove();
    if (cl == null) return null;
    List<URL> urls = new ArrayList<URL>();
    for (ClassLoader l = cl; l != null; l = l.getParent()) {
      if (l instanceof URLClassLoader) {
        for (URL url : ((URLClassLoader) l).getURLs()) urls.add(url);
      }
    }
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      urls.add(toURL(new File(entry)));
    }
    Collection<File> dirs = new LinkedHashSet<File>();
    for (URL url : urls) {
      File f = ResourceUtil.getFileFromURL(url);
      if (f != null && f.isDirectory()) dirs.add(f);
    }
    return dirs;
  }

  private static URL toURL(File f) {
    try {
      return f.toURI().toURL();
    } catch (java.net.MalformedURLException e) {
      return null;
    }
  }
}
