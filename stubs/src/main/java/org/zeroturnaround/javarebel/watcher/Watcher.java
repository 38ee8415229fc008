package org.zeroturnaround.javarebel.watcher;

/**
 * Stand-in for the host's change watcher.
 */
public interface Watcher {

  /** True when something changed since the last call. */
  boolean hasChanged();
}
