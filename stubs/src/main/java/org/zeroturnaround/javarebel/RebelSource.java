package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the host's class path source: a directory that stands for (part of) an archive.
 */
public class RebelSource {

  private final File dir;

  public RebelSource(File dir) {
    this.dir = dir;
  }

  public File getDir() {
    return dir;
  }

  /** The paths of all files under the directory, relative to it and '/' separated. */
  public Set<String> getAllPaths() {
    Set<String> paths = new TreeSet<String>();
    collect(dir, "", paths);
    return paths;
  }

  private static void collect(File directory, String prefix, Set<String> paths) {
    File[] children = directory.listFiles();
    if (children == null) return;
    for (File child : children) {
      if (child.isDirectory()) {
        collect(child, prefix + child.getName() + "/", paths);
      } else {
        paths.add(prefix + child.getName());
      }
    }
  }
}
