package org.zeroturnaround.javarebel.hibernate;

/**
 * Told by a rebuilt session factory that it has been rebuilt.
 */
public interface JrSessionFactoryListener {

  /**
   * Set on a JrSessionFactory through WatcherUtil.setBuilder when a listener is given.
   */
  void __afterSessionFactoryCreation();
}
