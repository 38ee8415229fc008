package org.zeroturnaround.javarebel.integration.util;

/**
 * Stand-in for the host's reloading proxy support; only its builder contract is used.
 */
public class ReloadingProxyFactory {

  /**
   * Builds the object anew, e.g. a rebuilt session factory.
   */
  public interface Builder {
    Object __buildTarget() throws Throwable;
  }
}
