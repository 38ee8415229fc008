package org.zeroturnaround.javarebel.integration.hibernate;

import java.util.Properties;

import org.hibernate.cfg.Settings;

/**
 * Implemented by processors: a region factory that is kept through a rebuild and started again
 * with the new settings.
 */
public interface JrRegionFactory {

  /**
   * Both arguments come from the rebuilt configuration. The region factory instance itself is
   * reused.
   */
  void jrRestart(Settings settings, Properties properties);
}
