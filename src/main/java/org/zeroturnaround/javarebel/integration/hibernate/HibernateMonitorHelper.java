/*
 * Forwards Hibernate configuration classes or URLs to the monitored resource manager, but only
 * once a configuration is already monitored. Otherwise it warns through the notifier, throttled by
 * the check interval, and logs a debug stack trace.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import java.net.URL;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.NotifierFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;

public class HibernateMonitorHelper {

  private static final Logger log = LoggerFactory.getLogger("Hibernate");

  private static final String RELOADING_NOT_OPERATIONAL = "Hibernate reloading not operational, you have manually configured session factory.";

  /**
   * Read once at class load and compared against currentTimeMillis, so treated as milliseconds.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  private static long lastCheck;

  // Warns at most once per check interval when no configuration is being monitored.
  private static boolean checkConfExistence() {
    if (MonitoredResourceManager.getConf() == null) {
      if (lastCheck + CHECK_INTERVAL < System.currentTimeMillis()) {
        NotifierFactory.getInstance().warn(RELOADING_NOT_OPERATIONAL);
      }
      // Refreshed on every failed check, not only when warning: with interval 3000, calls at 10000
      // and 12000 both stay silent.
      lastCheck = System.currentTimeMillis();
      if (log.isDebugEnabled()) {
        // The new Throwable records the calling stack.
        log.debug(RELOADING_NOT_OPERATIONAL, new Throwable());
      }
      return false;
    }
    return true;
  }

  public static void registerConf(Class klass) {
    if (checkConfExistence()) {
      MonitoredResourceManager.registerConf(klass);
    }
  }

  public static void registerConf(URL url) {
    if (checkConfExistence()) {
      MonitoredResourceManager.registerConf(url);
    }
  }

}
