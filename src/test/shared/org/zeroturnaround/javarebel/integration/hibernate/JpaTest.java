/*
 * Both bootstraps, by unit name and through the container entry point, run one check. It touches
 * an entity class file, persists and finds an Item through a new entity manager, and expects a
 * different metamodel. A third test writes a new entity class, waits for the watcher's check, and
 * opens an entity manager before looking for the class.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.metamodel.Metamodel;

import org.hibernate.ejb.HibernatePersistence;
import org.junit.Test;

import test.model.Files;
import test.model.Item;
import test.model.UnitInfo;

/**
 * On Hibernate 3.6 and 4.3: an entity manager factory rebuilds when an entity class
 * changes or a new one appears, and its metamodel follows.
 */
public class JpaTest {

  private static void rebuildsOnEntityChange(EntityManagerFactory emf) throws Exception {
    // Kept for an identity check after the rebuild.
    Metamodel before = emf.getMetamodel();

    Files.touch(Files.classFile(Item.class));

    EntityManager em = emf.createEntityManager();
    em.getTransaction().begin();
    Item item = new Item();
    item.setTitle("t");
    em.persist(item);
    em.getTransaction().commit();
    assertNotNull(em.find(Item.class, item.getId()));
    em.close();
    // A new metamodel object shows the factory took on the rebuilt configuration.
    assertNotSame(before, emf.getMetamodel());
    emf.close();
  }

  @Test
  public void persistenceUnitByName() throws Exception {
    rebuildsOnEntityChange(Persistence.createEntityManagerFactory("items"));
  }

  @Test
  public void containerBootstrap() throws Exception {
    rebuildsOnEntityChange(new HibernatePersistence().createContainerEntityManagerFactory(new UnitInfo("container"), new HashMap<Object, Object>()));
  }

  @Test
  public void newEntityClassAloneRebuilds() throws Exception {
    EntityManagerFactory emf = Persistence.createEntityManagerFactory("scanned");
    File late = Files.writeLateEntity();
    try {
      Files.waitForCheck();
      // An entity manager is opened and closed so the factory is used after the check, before Late
      // is looked for.
      emf.createEntityManager().close();

      assertTrue(Files.hasEntity(emf, "Late"));
    } finally {
      late.delete();
      emf.close();
    }
  }
}
