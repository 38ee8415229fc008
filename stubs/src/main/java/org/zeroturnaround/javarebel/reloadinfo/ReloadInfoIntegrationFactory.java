package org.zeroturnaround.javarebel.reloadinfo;

/**
 * Stand-in for the host's access point to its class change comparisons.
 */
public class ReloadInfoIntegrationFactory {

  private static final ReloadInfoIntegration INSTANCE = new ReloadInfoIntegration();

  public static ReloadInfoIntegration getInstance() {
    return INSTANCE;
  }
}
