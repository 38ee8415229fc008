/*
 * The test switches one attribute of Person from transient to persistent in orm.xml after the
 * factory exists. It then stores a value and reads it back, so the new column must really be part
 * of the rebuilt mapping.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.Test;

import test.model.Person;

/**
 * On Hibernate 4.3: a change to a persistence unit's orm.xml rebuilds its factory, and the
 * metamodel knows the new attribute.
 */
public class OrmXmlTest {

  @Test
  public void ormXmlChangeRebuildsFactoryAndMetamodel() throws Exception {
    File orm = new File(getClass().getResource("/test/model/orm.xml").toURI());
    // The raw bytes are kept so that the finally block restores orm.xml exactly as it was.
    byte[] original = Files.readAllBytes(orm.toPath());
    EntityManagerFactory emf = Persistence.createEntityManagerFactory("items");
    try {
      test.model.Files.edit(orm, "<transient name=\"email\"/>", "<basic name=\"email\"/>");

      EntityManager em = emf.createEntityManager();
      em.getTransaction().begin();
      Person p = new Person();
      p.setEmail("ann@example.org");
      em.persist(p);
      em.getTransaction().commit();
      // Clearing the persistence context makes find read the row from the database rather than
      // returning the instance just persisted, so the email must actually have been stored.
      em.clear();
      assertEquals("ann@example.org", em.find(Person.class, p.getId()).getEmail());
      // The JPA metamodel must also know the attribute and its type, not only the entity mapping.
      assertEquals(String.class, emf.getMetamodel().entity(Person.class).getAttribute("email").getJavaType());
      em.close();
    } finally {
      Files.write(orm.toPath(), original);
      emf.close();
    }
  }
}
