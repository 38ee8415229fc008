package org.zeroturnaround.javarebel.reloadinfo;

/**
 * Stand-in for the host's test of whether a reloaded class changed in a way that matters.
 */
public interface ClassStructureChangeDetector {

  boolean isStructureChanged(Class<?> current, Class<?> old);
}
