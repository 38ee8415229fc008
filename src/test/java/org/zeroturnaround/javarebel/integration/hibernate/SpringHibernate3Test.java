/*
 * Drives Spring's session factory beans directly, without a context, each on its own in-memory H2
 * database. One test edits a mapping file, then saves and reads back a Person with the new
 * property. That works only if the factory rebuilt and the schema update added the column. The
 * other test writes a new entity class into a scanned package and expects its metadata after the
 * file is touched.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate3.LocalSessionFactoryBean;
import org.springframework.orm.hibernate3.annotation.AnnotationSessionFactoryBean;

import test.model.Files;
import test.model.Person;

/**
 * Spring 3.2's hibernate3 session factory beans rebuild their factory, update the schema
 * and pick up new entity classes in scanned packages.
 */
public class SpringHibernate3Test {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Sets the bean up as a Spring context would. */
  private static SessionFactory start(LocalSessionFactoryBean bean, String db) throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the named database alive while this data source opens and closes
    // connections as it needs them.
    bean.setDataSource(new DriverManagerDataSource("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1"));
    Properties props = new Properties();
    props.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
    bean.setHibernateProperties(props);
    // Schema update is on, so a rebuild can add columns for new properties.
    bean.setSchemaUpdate(true);
    // afterPropertiesSet builds the factory, and getObject returns it as the bean exposes it.
    bean.afterPropertiesSet();
    return bean.getObject();
  }

  @Test
  public void mappingChangeRebuildsAndUpdatesSchema() throws Exception {
    File hbm = Files.copy("test/model/Person.hbm.xml", tmp.getRoot());
    LocalSessionFactoryBean bean = new LocalSessionFactoryBean();
    bean.setMappingLocations(new Resource[] { new FileSystemResource(hbm) });
    SessionFactory sf = start(bean, "spring3");

    Files.edit(hbm, "<property name=\"name\"/>", "<property name=\"name\"/><property name=\"email\"/>");

    Session s = sf.openSession();
    s.beginTransaction();
    Person p = new Person();
    p.setEmail("ann@example.org");
    s.save(p);
    s.getTransaction().commit();
    // clear empties the session's first-level cache, so get reads the row and the email must have
    // been stored in its column.
    s.clear();
    assertEquals("ann@example.org", ((Person) s.get(Person.class, p.getId())).getEmail());
    s.close();
    bean.destroy();
  }

  @Test
  public void newEntityInScannedPackageRebuilds() throws Exception {
    AnnotationSessionFactoryBean bean = new AnnotationSessionFactoryBean();
    bean.setPackagesToScan(new String[] { "test.model" });
    SessionFactory sf = start(bean, "spring3scan");
    // Late must be unmapped before its file is written.
    assertNull(sf.getClassMetadata("test.model.Late"));
    File late = Files.writeLateEntity();
    try {
      Files.touch(late);

      assertNotNull(sf.getClassMetadata("test.model.Late"));
    } finally {
      // The class file is deleted so it does not stay in the scanned package for other tests.
      late.delete();
      bean.destroy();
    }
  }
}
