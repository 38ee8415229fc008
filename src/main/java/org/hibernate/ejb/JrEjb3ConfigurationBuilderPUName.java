/*
 * Configures by persistence unit name. Whatever cfg.configure returns goes straight back, and a
 * null result means no factory is built.
 */
package org.hibernate.ejb;

import java.util.Map;

public class JrEjb3ConfigurationBuilderPUName extends JrEjb3ConfigurationBuilder {
  private final String persistenceUnitName;

  public JrEjb3ConfigurationBuilderPUName(String persistenceUnitName, Map integration) {
    super(integration);
    this.persistenceUnitName = persistenceUnitName;
  }

  protected Ejb3Configuration configure(Ejb3Configuration cfg, Map integration) {
    return cfg.configure(persistenceUnitName, integration);
  }
}
