package org.zeroturnaround.javarebel.hibernate;

import java.util.Map;

import org.hibernate.ejb.BaseBuilder;

/**
 * Parent of the builders that rebuild through a JPA persistence provider with the integration map
 * the factory was first created with.
 */
public abstract class HibernateBuilder extends BaseBuilder {

  /**
   * Held by reference, not copied, so later changes to this map reach the next rebuild.
   */
  protected final Map integration;

  public HibernateBuilder(Map integration) {
    this.integration = integration;
  }
}
