/*
 * The test builds a session factory from a mapping file on the class path, edits that file twice
 * and expects the factory's class metadata to follow each edit without the test rebuilding
 * anything itself.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.metamodel.MetadataSources;
import org.junit.Test;

import test.model.Files;
import test.model.Person;

/**
 * A factory built through the 4.3 metamodel rebuilds each time its mapping changes.
 */
public class MetadataSourcesTest {

  @Test
  public void eachMappingChangeRebuilds() throws Exception {
    File hbm = new File(getClass().getResource("/test/model/Person.metamodel.xml").toURI());
    // The mapping file is edited in place on the class path, so its text is kept here and written
    // back in the finally block.
    String original = new String(java.nio.file.Files.readAllBytes(hbm.toPath()), "UTF-8");
    Configuration settings = Files.h2(new Configuration(), "metadata", "update");
    SessionFactory sf = new MetadataSources(new StandardServiceRegistryBuilder()
        .applySettings(settings.getProperties()).build())
        .addResource("test/model/Person.metamodel.xml")
        .buildMetadata().buildSessionFactory();
    try {
      Files.edit(hbm, "<property name=\"name\"/>", "<property name=\"name\"/><property name=\"email\"/>");

      // The property order name then email follows the order of the edited XML.
      assertArrayEquals(new String[] { "name", "email" }, sf.getClassMetadata(Person.class).getPropertyNames());

      // A second edit, which removes the property again, shows that every change is picked up, not
      // only the first.
      Files.edit(hbm, "<property name=\"email\"/>", "");
      assertArrayEquals(new String[] { "name" }, sf.getClassMetadata(Person.class).getPropertyNames());
    } finally {
      // Restoring the file runs even when an assertion fails, so later tests read the unedited
      // mapping.
      java.nio.file.Files.write(hbm.toPath(), original.getBytes("UTF-8"));
      sf.close();
    }
  }
}
