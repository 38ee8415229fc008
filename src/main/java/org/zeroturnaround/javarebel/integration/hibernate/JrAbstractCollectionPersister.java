package org.zeroturnaround.javarebel.integration.hibernate;

/**
 * Implemented by processors: a collection persister that knows the persister that replaced it in
 * a rebuilt session factory.
 */
public interface JrAbstractCollectionPersister {

  /** Null while this persister has not been replaced. */
  JrAbstractCollectionPersister getReloadedVersion();

  /** Returns the persister given. */
  JrAbstractCollectionPersister setReloadedVersion(JrAbstractCollectionPersister reloadedPersister);
}
