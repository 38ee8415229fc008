/*
 * Builds a Hibernate session factory from a supplied PersistenceUnitInfo, using the container
 * bootstrap path and the integration map passed up to the superclass.
 */
package org.hibernate.ejb;

import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceUnitInfo;

public class Hibernate43BuilderPU extends Hibernate43Builder {

  private final PersistenceUnitInfo info;

  public Hibernate43BuilderPU(PersistenceUnitInfo info, Map integration) {
    super(integration);
    this.info = info;
  }

  public Object __buildTarget() throws Throwable {
    HibernatePersistence hibernatePersistence = new HibernatePersistence();
    // The container-managed entry point takes the unit description as given instead of locating
    // one by name.
    EntityManagerFactory factory = hibernatePersistence.createContainerEntityManagerFactory(info, integration);

    return getSessionFactory(factory);
  }
}
