package org.zeroturnaround.javarebel.hibernate;

/**
 * Implemented by processors: a session factory that takes a builder to rebuild itself with.
 */
public interface JrWrappableSessionFactory {

  /**
   * The builder's getWatcher may return null, in which case nothing is watched.
   */
  Object wrap(WatchableBuilder builder);
}
