/*
 * Reads the SessionFactory out of a JPA EntityManagerFactory through reflection, next to an
 * abstract builder that hands its integration map to the superclass.
 */
package org.hibernate.ejb;

import java.lang.reflect.Field;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.hibernate.SessionFactory;
import org.zeroturnaround.javarebel.hibernate.HibernateBuilder;

public abstract class Hibernate43Builder extends HibernateBuilder {
  public Hibernate43Builder(Map<?, ?> integration) {
    super(integration);
  }

  public static SessionFactory getSessionFactory(EntityManagerFactory entityManagerFactory) {
    try {
      // Only a field declared on the runtime class itself is found, not one inherited from a
      // superclass.
      Field field = entityManagerFactory.getClass().getDeclaredField("sessionFactory");
      field.setAccessible(true);

      return (SessionFactory) field.get(entityManagerFactory);
    } catch (NoSuchFieldException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }
}
