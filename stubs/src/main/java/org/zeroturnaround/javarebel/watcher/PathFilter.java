package org.zeroturnaround.javarebel.watcher;

/**
 * Stand-in for the host's filter of paths relative to a watched directory ('/' separated).
 */
public interface PathFilter {

  boolean accept(String path);
}
