package org.hibernate.ejb;

import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Abstract class used as a parent of every hibernate Builder
 */
public abstract class BaseBuilder implements WatchableBuilder {
    
    private Watcher watcher;

    @Override
    public Watcher getWatcher() {
        return watcher;
    }
    
    /**
     * Null is ignored: once set, the watcher can be replaced but never cleared.
     */
    public void setWatcher(Watcher watcher) {
        if (watcher != null) {
            this.watcher = watcher;
        }
    }
}
