package org.zeroturnaround.javarebel.hibernate;

/**
 * Implemented by processors: an entity manager factory that follows the rebuilt configuration.
 */
public interface JrEntityManagerFactory {

  /**
   * @param cfg the org.hibernate.cfg.Configuration the session factory was rebuilt from
   */
  void jrReconfigure(Object cfg);
}
