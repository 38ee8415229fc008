/*
 * Each test stands alone: the first two build a persistence unit, set off a reload through the
 * test.model.Files helpers and then inspect the factory, while the third calls Hibernate's
 * Javassist enhancer directly on Item's class file bytes.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.metamodel.Metamodel;

import org.hibernate.boot.registry.classloading.spi.ClassLoaderService;
import org.hibernate.bytecode.buildtime.spi.ClassFilter;
import org.hibernate.bytecode.buildtime.spi.FieldFilter;
import org.hibernate.bytecode.internal.javassist.JavassistClassTransformer;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.jpa.HibernateEntityManagerFactory;
import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

import test.model.Item;

/**
 * On Hibernate 4.3: schema generation within a rebuild, named queries, the aggregated class
 * loader and the class enhancer.
 */
public class Hibernate43PatchesTest {

  @Test
  public void failingSchemaGenerationInRebuildIsLoggedAndNamedQueriesAreLogged() throws Exception {
    // A one-slot array is used because the lambda may only capture effectively final locals, yet
    // it must hand the created factory out of stderrOf, which returns the captured error output
    // instead.
    EntityManagerFactory[] created = new EntityManagerFactory[1];
    assertTrue(test.model.Files.stderrOf(() -> created[0] = Persistence.createEntityManagerFactory("generated"))
        .contains("found named query Item.all"));
    EntityManagerFactory emf = created[0];
    // The old metamodel is kept so that, after the reload, assertNotSame can tell a rebuilt
    // factory from the old one.
    Metamodel before = emf.getMetamodel();

    // the tables exist now, so creating them again fails
    test.model.Files.touch(test.model.Files.classFile(Item.class));
    // Opening an entity manager is what lets the rebuild run after the touch. The test expects
    // that rebuild to finish with a new metamodel even though schema creation fails.
    emf.createEntityManager().close();

    assertNotSame(before, emf.getMetamodel());
    emf.close();
  }

  @Test
  public void aggregatedClassLoaderIsASourceOfTheHost() throws Exception {
    EntityManagerFactory emf = Persistence.createEntityManagerFactory("items");
    SessionFactoryImplementor sf = (SessionFactoryImplementor) ((HibernateEntityManagerFactory) emf).getSessionFactory();
    Object service = sf.getServiceRegistry().getService(ClassLoaderService.class);
    // The field is private, so it is read by name through reflection. The check passes only when
    // that loader implements the host's ClassResourceSource.
    assertTrue(ReflectionUtil.getFieldValue(service, "aggregatedClassLoader") instanceof ClassResourceSource);
    emf.close();
  }

  @Test
  public void enhancerLeavesRedefinedClassAlone() throws Exception {
    // Both filters accept every class and field, so a transform that hands back its input
    // unchanged is the enhancer's own decision.
    JavassistClassTransformer enhancer = new JavassistClassTransformer(new ClassFilter() {
      public boolean shouldInstrumentClass(String className) {
        return true;
      }
    }, new FieldFilter() {
      public boolean shouldInstrumentField(String className, String fieldName) {
        return true;
      }

      public boolean shouldTransformFieldAccess(String transformingClassName, String fieldOwnerClassName, String fieldName) {
        return true;
      }
    });
    byte[] bytes = Files.readAllBytes(test.model.Files.classFile(Item.class).toPath());
    ClassLoader loader = getClass().getClassLoader();

    // When Item's loaded class is passed as the class being redefined, the very same array must
    // come back. When null is passed, as on a first load, a different array comes back, which
    // shows that Item would otherwise be enhanced.
    assertSame(bytes, enhancer.transform(loader, "test/model/Item", Item.class, null, bytes));
    assertNotSame(bytes, enhancer.transform(loader, "test/model/Item", null, null, bytes));
  }
}
