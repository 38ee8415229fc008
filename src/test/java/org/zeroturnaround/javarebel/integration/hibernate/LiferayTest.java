/*
 * Calls two Liferay configuration methods by reflection. The first test swaps in a fresh context
 * loader and captures the loader seen inside the mapping read through an overridden
 * addInputStream. It then checks that the caller's loader is back afterwards. The second test
 * captures standard error while the portlet configuration hands out its loader.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

import org.hibernate.cfg.Configuration;
import org.junit.Test;

import com.liferay.portal.spring.hibernate.PortalHibernateConfiguration;
import com.liferay.portal.spring.hibernate.PortletHibernateConfiguration;

import test.model.Files;

/**
 * Liferay's portal Hibernate configuration reads its mappings under the configuration
 * class loader and gives the caller's loader back afterwards; the portlet one logs the loader it
 * got.
 */
public class LiferayTest {

  @Test
  public void mappingsAreReadUnderConfigurationClassLoader() throws Exception {
    // A one-element array lets the anonymous subclass store what it saw, since the local it
    // captures must be final.
    final ClassLoader[] seen = new ClassLoader[1];
    Configuration cfg = new Configuration() {
      // The override records the context loader at the moment the mapping is added and reads
      // nothing, so an empty stream is enough.
      public Configuration addInputStream(InputStream in) {
        seen[0] = Thread.currentThread().getContextClassLoader();
        return this;
      }
    };
    Thread thread = Thread.currentThread();
    ClassLoader before = thread.getContextClassLoader();
    // A fresh loader that is distinct from every other, so the identity checks can tell the
    // caller's loader apart from the configuration class's loader.
    ClassLoader caller = new URLClassLoader(new URL[0], before);
    thread.setContextClassLoader(caller);
    try {
      Method readResource = PortalHibernateConfiguration.class.getDeclaredMethod("readResource", Configuration.class, InputStream.class);
      readResource.setAccessible(true);
      readResource.invoke(new PortalHibernateConfiguration(), cfg, new ByteArrayInputStream(new byte[0]));

      assertSame(PortalHibernateConfiguration.class.getClassLoader(), seen[0]);
      assertSame(caller, thread.getContextClassLoader());
    } finally {
      // Restores the loader the test started with, whatever the assertions did, so later tests run
      // under it.
      thread.setContextClassLoader(before);
    }
  }

  @Test
  public void portletConfigurationLogsTheLoaderItGot() throws Exception {
    final Method loader = PortletHibernateConfiguration.class.getDeclaredMethod("getConfigurationClassLoader");
    loader.setAccessible(true);

    String log = Files.stderrOf(new Callable<Object>() {
      public Object call() throws Exception {
        return loader.invoke(new PortletHibernateConfiguration());
      }
    });

    // The message must name the thread's context loader, which is the loader the test thread holds
    // while the method runs.
    assertTrue(log.contains(" received CL " + Thread.currentThread().getContextClassLoader()));
  }
}
