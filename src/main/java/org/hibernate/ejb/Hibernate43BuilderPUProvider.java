package org.hibernate.ejb;

import java.lang.reflect.Constructor;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;

/**
 * Rebuilds a JPA factory through the persistence provider class, passing it the same unit info and
 * integration map each time.
 */
public class Hibernate43BuilderPUProvider extends Hibernate43Builder {

  private final PersistenceUnitInfo info;
  private final Class<?> providerClass;

  public Hibernate43BuilderPUProvider(PersistenceUnitInfo info, Map integration, Class providerClass) {
    super(integration);
    this.info = info;
    this.providerClass = providerClass;
  }

  /**
   * Each call builds a new container-managed factory through a new instance of the provider class
   * that built the first one (which need not be public). It returns the SessionFactory inside it.
   */
  public Object __buildTarget() throws Throwable {
    Constructor<?> constructor = providerClass.getDeclaredConstructor();
    // Needed when the no-argument constructor is not public. Without such a constructor,
    // getDeclaredConstructor throws and the rebuild fails.
    constructor.setAccessible(true);
    PersistenceProvider provider = (PersistenceProvider) constructor.newInstance();
    EntityManagerFactory factory = provider.createContainerEntityManagerFactory(info, integration);

    return getSessionFactory(factory);
  }
}
