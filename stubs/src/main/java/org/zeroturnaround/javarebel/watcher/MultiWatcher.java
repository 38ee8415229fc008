package org.zeroturnaround.javarebel.watcher;

import java.util.List;

/**
 * Stand-in for the host's watcher over several watchers.
 */
public class MultiWatcher implements Watcher {

  private final List<Watcher> watchers;

  private MultiWatcher(List<Watcher> watchers) {
    this.watchers = watchers;
  }

  public static Watcher make(List<Watcher> watchers) {
    return new MultiWatcher(watchers);
  }

  /** Asks every watcher, so each one moves on to its current state. */
  public boolean hasChanged() {
    boolean changed = false;
    for (Watcher watcher : watchers) {
      changed |= watcher.hasChanged();
    }
    return changed;
  }
}
