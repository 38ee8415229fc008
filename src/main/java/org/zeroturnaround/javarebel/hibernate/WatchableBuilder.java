package org.zeroturnaround.javarebel.hibernate;

import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * A builder that may also watch for new entity classes.
 */
public interface WatchableBuilder extends Builder {

  /**
   * Several processors add this interface without the method; those builders watch nothing.
   */
  default Watcher getWatcher() {
    // Callers have to accept null here as meaning no watching.
    return null;
  }
}
