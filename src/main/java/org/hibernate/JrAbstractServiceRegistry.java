/*
 * Declares a single method, jrReinjectServices, which takes its registry argument as an untyped
 * Object.
 */
package org.hibernate;

public interface JrAbstractServiceRegistry {

  void jrReinjectServices(Object registry);

}
