/*
 * Rebuilds a Hibernate session factory: __buildTarget configures a fresh Ejb3Configuration through
 * the subclass's configure and builds the factory between MonitoredResourceManager.beginConf and
 * endConf. A ThreadLocal value captured by setupHackTL is set on the building thread for that
 * span, then reset to null.
 */
package org.hibernate.ejb;

import java.util.Map;

import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;

public abstract class JrEjb3ConfigurationBuilder extends BaseBuilder {
  private final Map integration;
  private ThreadLocal tl;
  public Object tlValue;

  public JrEjb3ConfigurationBuilder(Map integration) {
    this.integration = integration;
  }

  public void setupHackTL(ThreadLocal tl) {
    this.tl = tl;
    tlValue = tl.get();
  }

  public Object __buildTarget() throws Throwable {
    if (tl != null) {
        tl.set(tlValue);
    }
    MonitoredResourceManager.beginConf(this);
    try {
      Ejb3Configuration cfg = new Ejb3Configuration();
      Ejb3Configuration configured = configure(cfg, integration);
      // A null from configure yields null, and no factory is built.
      return configured != null ? configured.buildSessionFactory() : null;
    } finally {
      MonitoredResourceManager.endConf();
      if (tl != null) {
        tl.set(null);
      }
    }
  }

  protected abstract Ejb3Configuration configure(Ejb3Configuration cfg, Map integration);
}
