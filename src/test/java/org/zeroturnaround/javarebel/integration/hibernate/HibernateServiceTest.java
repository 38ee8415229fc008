/*
 * Builds a factory the way the JMX service's start would and checks that the service itself was
 * attached as the factory's builder. It then edits the mapping file and expects the factory's
 * metadata to show the added property. The file's bytes are written back in finally, so later
 * tests read the mapping unchanged.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.hibernate.SessionFactory;
import org.hibernate.jmx.HibernateService;
import org.junit.Test;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

import test.model.Person;

/**
 * On Hibernate 3.6: the factory that the JMX HibernateService builds, and that
 * SessionFactoryObjectFactory registers, rebuilds through the service.
 */
public class HibernateServiceTest {

  @Test
  public void serviceFactoryRebuildsOnMappingChange() throws Exception {
    // The file behind the class path resource is edited in place, so the rebuild reads the change.
    File hbm = new File(getClass().getResource("/test/model/Person.hbm.xml").toURI());
    byte[] original = Files.readAllBytes(hbm.toPath());
    HibernateService service = new HibernateService();
    service.setMapResources("test/model/Person.hbm.xml");
    service.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
    service.setProperty("hibernate.connection.url", "jdbc:h2:mem:jmx;DB_CLOSE_DELAY=-1");
    service.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
    service.setProperty("hibernate.hbm2ddl.auto", "update");
    // what start() runs
    Method build = HibernateService.class.getDeclaredMethod("buildSessionFactory");
    // The method is not reachable from here without setAccessible, since it is looked up as a
    // declared method.
    build.setAccessible(true);
    SessionFactory sf = (SessionFactory) build.invoke(service);
    try {
      assertSame(service, ReflectionUtil.getFieldValue(sf, "builder"));

      test.model.Files.edit(hbm, "<property name=\"name\"/>", "<property name=\"name\"/><property name=\"email\"/>");

      // email can only appear if reading the metadata made the factory rebuild from the edited
      // file.
      assertArrayEquals(new String[] { "name", "email", "nicknames" }, sf.getClassMetadata(Person.class).getPropertyNames());
    } finally {
      Files.write(hbm.toPath(), original);
      sf.close();
    }
  }
}
