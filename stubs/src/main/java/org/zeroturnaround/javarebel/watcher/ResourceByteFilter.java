package org.zeroturnaround.javarebel.watcher;

/**
 * Stand-in for the host's filter on the content of a changed file.
 */
public interface ResourceByteFilter {

  boolean accept(String path, byte[] bytes);
}
