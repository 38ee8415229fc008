/*
 * Checks, through Hibernate's own Configuration API, how a SessionFactory that is already built
 * reacts when a file it was built from changes on disk. Each test builds a factory on its own
 * in-memory H2 database. It then edits or touches a mapping, a cfg.xml or a class file with
 * Files.edit or Files.touch, which also sleep past the next watcher check. Finally it asserts on
 * the same factory object. personFactory copies Person.hbm.xml into the temporary folder and
 * stores it in hbm, so any edit of hbm must come after that call.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;
import org.hibernate.metadata.ClassMetadata;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.model.Files;
import test.model.Item;
import test.model.Person;

/**
 * On Hibernate 3.6 and 4.3: a factory built through Hibernate's own API rebuilds when
 * its mapping or entity class changes on disk.
 */
public class NativeHibernateTest {

  /**
   * The edits search for this exact text in the copied mapping. NEW_MAPPING keeps it and appends
   * an email property, so replacing one with the other adds email right after name.
   */
  private static final String MAPPING = "<property name=\"name\"/>";
  private static final String NEW_MAPPING = MAPPING + "<property name=\"email\"/>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Set by personFactory to the copy that the tests edit; it is null until then.
   */
  private File hbm;

  private SessionFactory personFactory(String db, String hbm2ddl) throws Exception {
    hbm = Files.copy("test/model/Person.hbm.xml", tmp.getRoot());
    // Files.h2 uses jdbc:h2:mem:<db> with DB_CLOSE_DELAY=-1, so each db name is a separate
    // in-memory database that stays alive for the whole JVM.
    return Files.h2(new Configuration(), db, hbm2ddl).addFile(hbm).buildSessionFactory();
  }

  private static Long save(SessionFactory sf, Person p) {
    Session s = sf.openSession();
    try {
      s.beginTransaction();
      // The cast works because Person's id is a Long; the generated id is returned so callers can
      // reload the row.
      Long id = (Long) s.save(p);
      s.getTransaction().commit();
      return id;
    } finally {
      // The session is closed even when save or commit throws.
      s.close();
    }
  }

  private static Person person(String name, String email) {
    Person p = new Person();
    p.setName(name);
    p.setEmail(email);
    return p;
  }

  @Test
  public void mappingChangeRebuildsAndUpdatesSchema() throws Exception {
    SessionFactory sf = personFactory("native", "update");
    // Before the edit the mapping has name and nicknames, but not email, although Person has an
    // email field.
    assertEquals(Arrays.asList("name", "nicknames"), Arrays.asList(sf.getClassMetadata(Person.class).getPropertyNames()));

    Files.edit(hbm, MAPPING, NEW_MAPPING);

    // The factory object itself now reports email. The save and reload below also need the email
    // column, which hbm2ddl "update" must have added.
    assertArrayEquals(new String[] { "name", "email", "nicknames" }, sf.getClassMetadata(Person.class).getPropertyNames());
    Long id = save(sf, person("Ann", "ann@example.org"));
    Session s = sf.openSession();
    assertEquals("ann@example.org", ((Person) s.get(Person.class, id)).getEmail());
    s.close();
    sf.close();
  }

  @Test
  public void cfgXmlChangeRebuilds() throws Exception {
    File cfg = Files.copy("test/model/hibernate.cfg.xml", tmp.getRoot());
    SessionFactory sf = new Configuration().configure(cfg).buildSessionFactory();
    assertFalse(sf.getStatistics().isStatisticsEnabled());

    // The property is inserted before the first <mapping element; statistics were off until then.
    Files.edit(cfg, "<mapping", "<property name=\"hibernate.generate_statistics\">true</property><mapping");

    assertTrue(sf.getStatistics().isStatisticsEnabled());
    sf.close();
  }

  @Test
  public void brokenMappingKeepsWorkingFactory() throws Exception {
    SessionFactory sf = personFactory("broken", "update");

    // Person has no nosuchproperty, so a rebuild from this mapping fails. The test expects the
    // factory to keep its old metadata and to go on saving.
    Files.edit(hbm, MAPPING, "<property name=\"nosuchproperty\"/>");

    assertEquals(Arrays.asList("name", "nicknames"), Arrays.asList(sf.getClassMetadata(Person.class).getPropertyNames()));
    save(sf, person("Bob", null));
    sf.close();
  }

  @Test
  public void createIsFoldedIntoUpdateOnRebuild() throws Exception {
    // With create-drop, a rebuild would recreate the tables and lose Cid. The asserts expect the
    // rebuild to update the schema instead: Cid can still be read, and Dan can be saved with the
    // new email column.
    SessionFactory sf = personFactory("createdrop", "create-drop");
    Long id = save(sf, person("Cid", null));

    Files.edit(hbm, MAPPING, NEW_MAPPING);

    Session s = sf.openSession();
    assertEquals("Cid", ((Person) s.get(Person.class, id)).getName());
    s.close();
    save(sf, person("Dan", "dan@example.org"));
    sf.close();
  }

  @Test
  public void changedEntityClassRebuilds() throws Exception {
    SessionFactory sf = Files.h2(new AnnotationConfiguration().addAnnotatedClass(Item.class), "annotated", "update")
        .buildSessionFactory();
    ClassMetadata before = sf.getClassMetadata(Item.class);

    // Only the time stamp changes, not the bytes, yet a new ClassMetadata object is expected.
    Files.touch(Files.classFile(Item.class));

    assertNotSame(before, sf.getClassMetadata(Item.class));
    sf.close();
  }

  @Test
  public void collectionPersisterFollowsItsReloadedVersion() throws Exception {
    SessionFactory sf = personFactory("collections", "update");
    Person p = person("Eve", null);
    p.getNicknames().add("e");
    Long id = save(sf, p);
    // The collection role is the entity class name followed by ".nicknames", the key that
    // getCollectionMetadata uses.
    String role = Person.class.getName() + ".nicknames";
    Object old = sf.getCollectionMetadata(role);
    Session s = sf.openSession();
    s.beginTransaction();
    p = (Person) s.get(Person.class, id);
    // size() makes the loaded Person's nicknames collection initialize inside the open session
    // before the mapping changes.
    p.getNicknames().size();

    Files.edit(hbm, MAPPING, NEW_MAPPING);

    // The persister from before the rebuild must point at the one that the rebuilt factory hands
    // out. The collection loaded earlier then gets "evie" and is committed, so the reload sees 2
    // nicknames: e and evie.
    assertSame(sf.getCollectionMetadata(role), ((JrAbstractCollectionPersister) old).getReloadedVersion());
    p.getNicknames().add("evie");
    s.getTransaction().commit();
    s.close();
    s = sf.openSession();
    assertEquals(2, ((Person) s.get(Person.class, id)).getNicknames().size());
    s.close();
    sf.close();
  }
}
