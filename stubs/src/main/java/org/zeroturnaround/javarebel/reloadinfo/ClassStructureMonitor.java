package org.zeroturnaround.javarebel.reloadinfo;

import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Stand-in for the host's record of the classes reloaded since the last reload id, and of whether
 * any of them changed in structure.
 */
public class ClassStructureMonitor {

  private final ClassStructureChangeDetector detector;
  private final Set<Class<?>> reloaded = new LinkedHashSet<Class<?>>();

  public ClassStructureMonitor(ClassStructureChangeDetector detector) {
    this.detector = detector;
  }

  public synchronized void classReloaded(Class<?> klass) {
    reloaded.add(klass);
  }

  /** True when the watcher saw a change or a class reloaded since the last id changed in structure. */
  public synchronized boolean isChanged(Watcher watcher) {
    boolean changed = watcher != null && watcher.hasChanged();
    for (Class<?> klass : reloaded) {
      changed = changed || detector.isStructureChanged(klass, klass);
    }
    return changed;
  }

  public synchronized void updateLastReloadIdToCurrent() {
    reloaded.clear();
  }
}
