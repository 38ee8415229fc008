/*
 * Exercises three options that change what the processors do. With the class structure check on, a
 * touched but unchanged entity class keeps its metadata, while an added field or an edited mapping
 * file yields new metadata. With collection debugging, closing a session must log where a
 * collection lost its session. With the test hacks, closing a connection provider must leave its
 * empty pool list unwalked.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;
import org.hibernate.connection.DriverManagerConnectionProvider;
import org.hibernate.metadata.ClassMetadata;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

import test.model.Files;
import test.model.Item;
import test.model.Person;

/**
 * On Hibernate 3.6, run in its own JVM with rebel.hibernate.check_class_structure,
 * rebel.hibernate.collection_debug and rebel.enable_test_hacks set.
 */
public class OptionsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void classStructureCheckRebuildsOnXmlOrNewFieldNotOnUnchangedClass() throws Exception {
    // The copy in the temporary folder can be edited without changing the class path resource.
    File hbm = Files.copy("test/model/Person.hbm.xml", tmp.getRoot());
    SessionFactory sf = Files.h2(new AnnotationConfiguration().addAnnotatedClass(Item.class), "structure", "update")
        .addFile(hbm).buildSessionFactory();
    ClassMetadata item = sf.getClassMetadata(Item.class);
    File classFile = Files.classFile(Item.class);
    // The class file is rewritten below, and these bytes are put back in finally, so later tests
    // load Item as compiled.
    byte[] original = java.nio.file.Files.readAllBytes(classFile.toPath());
    try {
      Files.touch(classFile);
      // The same object means no rebuild: the structure check found the touched class unchanged.
      assertSame(item, sf.getClassMetadata(Item.class));

      // Javassist parses the compiled bytes and adds one private field, so the rewritten file
      // differs in structure from the loaded class.
      CtClass withField = new ClassPool(true).makeClass(new ByteArrayInputStream(original));
      withField.addField(CtField.make("private String note;", withField));
      java.nio.file.Files.write(classFile.toPath(), withField.toBytecode());
      Files.touch(classFile);
      assertNotSame(item, sf.getClassMetadata(Item.class));
      // The rebuilt metadata becomes the baseline for the mapping-file step.
      item = sf.getClassMetadata(Item.class);

      // An XML edit must rebuild whatever the class check says; Item's metadata changes too
      // because the whole factory is rebuilt.
      Files.edit(hbm, "<property name=\"name\"/>", "<property name=\"name\"/><property name=\"email\"/>");
      assertNotSame(item, sf.getClassMetadata(Item.class));
    } finally {
      java.nio.file.Files.write(classFile.toPath(), original);
      sf.close();
    }
  }

  @Test
  public void collectionDebugTracesDetachedCollections() throws Exception {
    SessionFactory sf = Files.h2(new Configuration(), "collectiondebug", "update")
        .addResource("test/model/Person.hbm.xml").buildSessionFactory();
    final Session s = sf.openSession();
    s.beginTransaction();
    Person p = new Person();
    // A non-empty collection is saved, so the session holds a persistent collection when it
    // closes.
    p.getNicknames().add("x");
    s.save(p);
    s.getTransaction().commit();
    // The trace level is raised only around close, so the message looked for comes from the
    // session detaching its collections.
    System.setProperty("rebel.log.level", "trace");
    try {
      assertTrue(Files.stderrOf(new Callable<Object>() {
        public Object call() {
          return s.close();
        }
      }).contains("Set session to null from: "));
    } finally {
      System.clearProperty("rebel.log.level");
      sf.close();
    }
  }

  @Test
  public void testHacksLeaveEmptyPoolAlone() throws Exception {
    DriverManagerConnectionProvider provider = new DriverManagerConnectionProvider();
    Properties props = new Properties();
    props.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
    props.setProperty("hibernate.connection.url", "jdbc:h2:mem:hacks");
    provider.configure(props);
    final boolean[] walked = new boolean[1];
    // Replaces the provider's pool with an empty list that records any iteration.
    ReflectionUtil.setFieldValue(provider, "pool", new ArrayList<Object>() {
      public Iterator<Object> iterator() {
        walked[0] = true;
        return super.iterator();
      }
    });

    provider.close();

    // With the hacks on, closing must not walk the empty pool.
    assertFalse(walked[0]);
  }
}
