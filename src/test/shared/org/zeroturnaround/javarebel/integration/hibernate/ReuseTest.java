/*
 * Checks what a rebuild of a Configuration-built factory keeps. proxyFactory reads the cached
 * proxy factory for an entity from ReloadInfo, with the factory's private "builder" field
 * registered as the current configuration through MonitoredResourceManager.beginConf. Person comes
 * from an hbm file and Item from its annotated class, and only Item's class file is touched.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

import test.model.Item;
import test.model.Person;

/**
 * On Hibernate 3.6 and 4.3: a rebuild reuses what it may.
 */
public class ReuseTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static Object proxyFactory(SessionFactory sf, Class<?> entity) throws Exception {
    // endConf is in finally, so a lookup that throws does not leave the configuration open for the
    // next call.
    MonitoredResourceManager.beginConf(ReflectionUtil.getFieldValue(sf, "builder"));
    try {
      return ReloadInfo.getProxyFactory(entity);
    } finally {
      MonitoredResourceManager.endConf();
    }
  }

  @Test
  public void rebuildReusesWhatItsClassKeepsAndForgetsReloadedClass() throws Exception {
    File hbm = test.model.Files.copy("test/model/Person.hbm.xml", tmp.getRoot());
    SessionFactory sf = test.model.Files.h2(new Configuration(), "reuse", "update")
        .addAnnotatedClass(Item.class).addFile(hbm).buildSessionFactory();
    Object person = proxyFactory(sf, Person.class);
    assertNotNull(person);
    assertNotNull(proxyFactory(sf, Item.class));

    test.model.Files.touch(test.model.Files.classFile(Item.class));
    // Once Item's class file is newer, its cached proxy factory is gone.
    assertNull(proxyFactory(sf, Item.class));
    // This call on the factory comes between the null check and the checks below. Those checks
    // expect Person's proxy factory to be the very same object and Item to have one again.
    sf.getClassMetadata(Item.class);

    assertSame(person, proxyFactory(sf, Person.class));
    assertNotNull(proxyFactory(sf, Item.class));
    sf.close();
  }
}
