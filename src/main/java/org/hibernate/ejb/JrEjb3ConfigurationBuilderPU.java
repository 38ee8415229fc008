/*
 * Configures the builder from a PersistenceUnitInfo and the integration map, and logs whether the
 * rebuild succeeded.
 */
package org.hibernate.ejb;

import java.util.Map;

import javax.persistence.spi.PersistenceUnitInfo;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JrEjb3ConfigurationBuilderPU extends JrEjb3ConfigurationBuilder {
  private static final Logger log = LoggerFactory.getLogger("Hibernate");
  private final PersistenceUnitInfo info;

  public JrEjb3ConfigurationBuilderPU(PersistenceUnitInfo info, Map integration) {
    super(integration);
    this.info = info;
  }

  protected Ejb3Configuration configure(Ejb3Configuration cfg, Map integration) {
    try {
      Ejb3Configuration conf = cfg.configure(info, integration);
      log.info("Rebuilt hibernate conf successfully");
      return conf;
    } catch (Exception e) {
      log.error("Rebuilt hibernate conf failed!", e);
      // Any exception is logged and rethrown wrapped unchecked, so __buildTarget's finally block
      // still calls endConf and clears the thread-local.
      throw new RuntimeException(e);
    }
  }
}
