package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Stand-in for the host's usage statistics: the version is only logged at debug level.
 */
public class VersionStats {

  public static void reportPackageImplVersion(String framework, Class<?> klass) {
    Package p = klass.getPackage();
    LoggerFactory.getLogger("VersionStats").debug("{} {}", framework, p == null ? null : p.getImplementationVersion());
  }
}
