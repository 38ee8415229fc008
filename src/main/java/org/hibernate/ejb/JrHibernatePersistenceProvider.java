package org.hibernate.ejb;

/**
 * Marks a persistence provider whose factory methods build rebuildable factories.
 */
public interface JrHibernatePersistenceProvider {
}
