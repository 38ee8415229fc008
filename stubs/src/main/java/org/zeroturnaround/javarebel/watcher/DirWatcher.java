package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's directory watcher: it reports a file that the path filter takes and that
 * was added or changed since the last look, when its content passes the byte filter.
 */
public class DirWatcher implements Watcher {

  private final File dir;
  private final PathFilter pathFilter;
  private final ResourceByteFilter byteFilter;
  private final boolean recursive;
  private Map<String, Long> seen;

  private DirWatcher(File dir, PathFilter pathFilter, ResourceByteFilter byteFilter, boolean recursive) {
    this.dir = dir;
    this.pathFilter = pathFilter;
    this.byteFilter = byteFilter;
    this.recursive = recursive;
    this.seen = scan();
  }

  public static Watcher make(File dir, PathFilter pathFilter, ResourceByteFilter byteFilter, boolean recursive) {
    return new DirWatcher(dir, pathFilter, byteFilter, recursive);
  }

  private Map<String, Long> scan() {
    Map<String, Long> files = new HashMap<String, Long>();
    scan(dir, "", files);
    return files;
  }

  private void scan(File directory, String prefix, Map<String, Long> files) {
    File[] children = directory.listFiles();
    if (children == null) return;
    for (File child : children) {
      String path = prefix + child.getName();
      if (child.isDirectory()) {
        if (recursive) scan(child, path + "/", files);
      } else if (pathFilter == null || pathFilter.accept(path)) {
        files.put(path, child.lastModified());
      }
    }
  }

  public synchronized boolean hasChanged() {
    Map<String, Long> now = scan();
    boolean changed = false;
    for (Map.Entry<String, Long> e : now.entrySet()) {
      if (e.getValue().equals(seen.get(e.getKey()))) continue;
      try {
        changed |= byteFilter == null || byteFilter.accept(e.getKey(), Files.readAllBytes(new File(dir, e.getKey()).toPath()));
      } catch (IOException ex) {
        // gone again
      }
    }
    seen = now;
    return changed;
  }
}
