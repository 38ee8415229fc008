package org.zeroturnaround.javarebel.watcher;

/**
 * Stand-in for the host's filter that takes class files only.
 */
public class ClassFilePathFilter implements PathFilter {

  public boolean accept(String path) {
    return path.endsWith(".class");
  }
}
