/*
 * Builds a Hibernate session factory for a persistence unit found by name, passing the integration
 * map to the standard JPA bootstrap.
 */
package org.hibernate.ejb;

import java.util.Map;

import javax.persistence.EntityManagerFactory;

public class Hibernate43BuilderPUName extends Hibernate43Builder {

  private final String persistenceUnitName;

  public Hibernate43BuilderPUName(String persistenceUnitName, Map integration) {
    super(integration);
    this.persistenceUnitName = persistenceUnitName;
  }

  public Object __buildTarget() throws Throwable {
    HibernatePersistence hibernatePersistence = new HibernatePersistence();
    // The provider looks up the named unit in the persistence descriptors; a name it does not
    // handle yields no factory.
    EntityManagerFactory factory = hibernatePersistence.createEntityManagerFactory(persistenceUnitName, integration);

    return getSessionFactory(factory);
  }
}
