/*
 * Checks both sides of the plug-in's start condition. The positive side uses the test class path,
 * where Hibernate 3/4 sits. The negative side uses loaders that add marker class files or see
 * nothing at all. The positive test also builds a real factory on an in-memory H2 database and
 * inspects what the processors attached to it, so it needs the agent active in the test JVM.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.hibernate.JrSessionFactory;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.Agent;

/**
 * The plug-in starts where Hibernate 3/4 is and its processors patch their classes.
 */
public class HibernatePluginTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Runs the plug-in's dependency check on the given loader, which also serves as the resource
   * source it looks files up in.
   */
  private boolean applies(ClassLoader cl) {
    return new HibernatePlugin().checkDependencies(cl, new Agent.LoaderResourceSource(cl));
  }

  /** A loader over the system class path plus empty class files of the given names. */
  private ClassLoader withClasses(String... classNames) throws Exception {
    // Each call gets a fresh folder from the rule, so the names added for one loader never show up
    // in another.
    File dir = tmp.newFolder();
    for (String name : classNames) {
      // A dotted name maps to a path, for example org.a.B to org/a/B.class; the files are empty,
      // so only their presence can be seen.
      File f = new File(dir, name.replace('.', '/') + ".class");
      f.getParentFile().mkdirs();
      f.createNewFile();
    }
    // The parent is the test's own loader, so Hibernate 3/4 stays visible and each result turns on
    // the added file alone.
    return new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader());
  }

  @Test
  public void startsWithHibernateAndPatchesSessionFactory() throws Exception {
    assertTrue(applies(getClass().getClassLoader()));

    // DB_CLOSE_DELAY=-1 keeps the named in-memory database while no connection is open, and update
    // lets Hibernate create the mapped table.
    SessionFactory sf = new Configuration()
        .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
        .setProperty("hibernate.connection.url", "jdbc:h2:mem:plugin;DB_CLOSE_DELAY=-1")
        .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
        .setProperty("hibernate.hbm2ddl.auto", "update")
        .addResource("test/model/Person.hbm.xml")
        .buildSessionFactory();
    try {
      assertTrue(sf instanceof JrSessionFactory);
      // getBuilder is reached by reflection because SessionFactory does not declare it.
      assertTrue(sf.getClass().getMethod("getBuilder").invoke(sf) instanceof ReplayRecorder);
    } finally {
      sf.close();
    }
  }

  @Test
  public void staysOffWithHibernate5OrGrailsOrNoHibernate() throws Exception {
    assertFalse(applies(withClasses("org.hibernate.boot.internal.SessionFactoryBuilderImpl")));
    assertFalse(applies(withClasses("org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess")));
    assertFalse(applies(withClasses("org.codehaus.groovy.grails.core.io.SpringResource")));
    // No URLs and a null parent leave only the bootstrap classes, so no Hibernate class can be
    // found.
    assertFalse(applies(new URLClassLoader(new URL[0], null)));
  }
}
