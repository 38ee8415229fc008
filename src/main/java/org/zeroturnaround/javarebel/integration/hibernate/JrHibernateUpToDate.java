/*
 * Adds to UpdateChecker a single method, onEntityClassReload, which takes the entity's Class
 * object.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import org.zeroturnaround.javarebel.integration.generic.UpdateChecker;

public interface JrHibernateUpToDate extends UpdateChecker {
  void onEntityClassReload(Class<?> entityClass);
}
