package org.zeroturnaround.javarebel.hibernate;

import org.zeroturnaround.javarebel.integration.util.ReloadingProxyFactory;

/**
 * Builds a Hibernate session factory anew; attached to a session factory so that it can rebuild
 * itself.
 */
public interface Builder extends ReloadingProxyFactory.Builder {
}
