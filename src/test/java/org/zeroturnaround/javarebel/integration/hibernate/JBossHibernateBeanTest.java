/*
 * Starts the deployment bean on a temporary har folder holding the Person mapping. JNDI is
 * answered by a proxy context whose data source is an in-memory H2 database. Touching Person's
 * class file must make the factory hand out new metadata. Writing a second mapping into the har
 * and touching Person again must then make Item mapped, which shows that a rebuild rereads the
 * folder. The naming property is set before the bean starts and cleared in finally, so other tests
 * get the default context.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.spi.InitialContextFactory;
import javax.transaction.TransactionManager;

import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.jboss.vfs.VFS;
import org.jboss.vfs.VirtualFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.model.Files;
import test.model.Item;
import test.model.Person;

/**
 * On Hibernate 3.6: the factory of JBoss AS's Hibernate deployment bean
 * (org.jboss.hibernate.jmx.Hibernate, reached by name as only its jar can be had) rebuilds through
 * the bean each time an entity class changes, and a rebuild reads the mapping files the har has then.
 */
public class JBossHibernateBeanTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Whose methods do nothing and return null. */
  static Object nothing(Class<?> type) {
    // The proxy is defined in the interface's own loader. Every call on it, the Object methods
    // included, yields null.
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        return null;
      }
    });
  }

  /**
   * A naming context of an application server: an H2 data source, a transaction manager, and
   * itself for any other name.
   */
  public static class H2Naming implements InitialContextFactory {
    public Context getInitialContext(Hashtable<?, ?> environment) {
      final JdbcDataSource ds = new JdbcDataSource();
      ds.setURL("jdbc:h2:mem:jbossbean;DB_CLOSE_DELAY=-1");
      // Each call builds a new data source, but all of them reach the same database by its name,
      // which DB_CLOSE_DELAY=-1 keeps open between connections.
      return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class }, new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
          // Names are parsed as composite names, so code that splits a JNDI name gets its
          // slash-separated parts.
          if (method.getName().equals("getNameParser")) {
            return new NameParser() {
              public Name parse(String name) throws InvalidNameException {
                return new CompositeName(name);
              }
            };
          }
          // Calls without arguments get an empty name; otherwise the first argument, a String or a
          // Name, is turned into text.
          String name = args == null ? "" : String.valueOf(args[0]);
          if (method.getName().equals("lookup")) {
            // Any name ending in TransactionManager gets a do-nothing manager, java:/H2 gets the
            // data source, and every other name gets this same context. That makes lookups of
            // intermediate contexts succeed.
            return name.endsWith("TransactionManager") ? nothing(TransactionManager.class) : name.equals("java:/H2") ? ds : proxy;
          }
          // createSubcontext also returns this context; bind, rebind and every other method return
          // null and store nothing.
          return method.getName().equals("createSubcontext") ? proxy : null;
        }
      });
    }
  }

  @Test
  public void beanFactoryRebuildsOnEachEntityChange() throws Exception {
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, H2Naming.class.getName());
    File har = tmp.newFolder("har");
    Files.copy("test/model/Person.hbm.xml", har);
    // The bean class is loaded by name and driven only through reflection.
    Class<?> beanClass = Class.forName("org.jboss.hibernate.jmx.Hibernate");
    // The bean reads its mapping files through a VFS handle on the temporary folder.
    Object bean = beanClass.getConstructor(VirtualFile.class).newInstance(VFS.getChild(har.getPath()));
    beanClass.getMethod("setSessionFactoryName", String.class).invoke(bean, "java:/hibernate/Person");
    beanClass.getMethod("setDatasourceName", String.class).invoke(bean, "java:/H2");
    beanClass.getMethod("setDialect", String.class).invoke(bean, "org.hibernate.dialect.H2Dialect");
    beanClass.getMethod("setHbm2ddlAuto", String.class).invoke(bean, "update");
    try {
      beanClass.getMethod("start").invoke(bean);
      SessionFactory sf = (SessionFactory) beanClass.getMethod("getInstance").invoke(bean);
      // Kept for an identity check: a rebuilt factory answers with a new metadata object.
      ClassMetadata before = sf.getClassMetadata(Person.class);

      // Only a mapped entity's class file is touched; the mapping itself stays the same.
      Files.touch(Files.classFile(Person.class));
      assertNotSame(before, sf.getClassMetadata(Person.class));

      // The new mapping has its own table, HAR_ITEM, maps the id by field access with a native
      // generator, and maps one title property.
      java.nio.file.Files.write(new File(har, "Item.hbm.xml").toPath(), ("<!DOCTYPE hibernate-mapping PUBLIC \"-//Hibernate/Hibernate Mapping DTD 3.0//EN\""
          + " \"http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd\"><hibernate-mapping package=\"test.model\">"
          + "<class name=\"Item\" table=\"HAR_ITEM\"><id name=\"id\" access=\"field\"><generator class=\"native\"/></id>"
          + "<property name=\"title\"/></class></hibernate-mapping>").getBytes("UTF-8"));
      // The rebuild is triggered through Person again, not Item, so Item can appear only if the
      // rebuild rescans the har.
      Files.touch(Files.classFile(Person.class));
      assertNotNull(sf.getClassMetadata(Item.class));
    } finally {
      System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }
  }
}
