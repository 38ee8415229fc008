package org.zeroturnaround.javarebel.integration.hibernate;

/**
 * Implemented by processors: a second-level cache entry that is stale once its entity class
 * reloads.
 */
public interface JrCacheEntry {

  /**
   * Set on an entry once its entity class has reloaded.
   */
  void setExpired();

  boolean isExpired();
}
