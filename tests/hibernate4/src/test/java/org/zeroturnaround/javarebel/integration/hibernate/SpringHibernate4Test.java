/*
 * Each test builds a Spring factory bean by hand over an H2 database, sets off a reload through
 * the test.model.Files helpers and checks the factory obtained before the reload. It also checks
 * that entities from before remain known.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;

import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate4.LocalSessionFactoryBean;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

import test.model.Files;
import test.model.Item;
import test.model.Person;

/**
 * Spring 4.3's hibernate4 session factory bean and its JPA entity manager factory
 * bean rebuild their factory.
 */
public class SpringHibernate4Test {

  private static DriverManagerDataSource h2(String db) {
    // DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive while no connection is open, so the
    // tables survive between the bean's connections.
    return new DriverManagerDataSource("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
  }

  private static Properties hibernateProperties() {
    Properties props = new Properties();
    props.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
    // update lets Hibernate create the tables at startup and adjust them when the factory is
    // rebuilt.
    props.setProperty("hibernate.hbm2ddl.auto", "update");
    return props;
  }

  @Test
  public void sessionFactoryBeanRebuildsOnEntityChange() throws Exception {
    LocalSessionFactoryBean bean = new LocalSessionFactoryBean();
    bean.setDataSource(h2("spring4"));
    bean.setPackagesToScan(Item.class.getPackage().getName());
    // Entities come both from the package scan and from a mapping file, so the Person check shows
    // that the rebuild keeps the mapping-file entities too.
    bean.setMappingResources("test/model/Person.hbm.xml");
    bean.setHibernateProperties(hibernateProperties());
    // afterPropertiesSet builds the factory, standing in for the Spring container that would
    // normally call it.
    bean.afterPropertiesSet();
    SessionFactory sf = bean.getObject();
    ClassMetadata before = sf.getClassMetadata(Item.class);

    Files.touch(Files.classFile(Item.class));

    // sf is still the reference taken before the touch, so different metadata through it means the
    // factory was rebuilt behind that reference.
    assertNotSame(before, sf.getClassMetadata(Item.class));
    assertNotNull(sf.getClassMetadata(Person.class));
    bean.destroy();
  }

  @Test
  public void entityManagerFactoryBeanRebuildsWithNewEntity() throws Exception {
    LocalContainerEntityManagerFactoryBean bean = new LocalContainerEntityManagerFactoryBean();
    bean.setDataSource(h2("spring4jpa"));
    bean.setPackagesToScan(Item.class.getPackage().getName());
    bean.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
    Properties props = hibernateProperties();
    // Hibernate scans the unit's root (the class path root) for entities, not only the listed ones
    props.setProperty("hibernate.archive.autodetection", "class");
    bean.setJpaProperties(props);
    bean.afterPropertiesSet();
    EntityManagerFactory emf = bean.getObject();
    // writeLateEntity creates the class file of an entity named Late that did not exist when the
    // factory was built.
    File late = Files.writeLateEntity();
    try {
      Files.touch(late);
      // Opening an entity manager is what lets the rebuild take place after the touch.
      emf.createEntityManager().close();

      assertTrue(Files.hasEntity(emf, "Late"));
      // The rebuilt unit must still contain the entities it started with, as well as Late.
      assertNotNull(emf.getMetamodel().entity(Item.class));
    } finally {
      // The class file is deleted in the finally block so that no later scan of the package finds
      // Late.
      late.delete();
      bean.destroy();
    }
  }
}
