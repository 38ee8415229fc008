package org.zeroturnaround.javarebel.hibernate;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.hibernate.JrSessionFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.hibernate.HibernateMonitorHelper;
import org.zeroturnaround.javarebel.integration.hibernate.HibernateWrapper;
import org.zeroturnaround.javarebel.integration.hibernate.scan.WildflyScanContext;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Entry points of the patched framework classes: attaches builders to the session factories they
 * build and makes the watchers for new entity classes.
 */
public class WatcherUtil {

  /**
   * Attaches the builder as HibernateWrapper.wrap does, and the listener when one is given.
   */
  public static void setBuilder(Builder builder, Object sessionFactory, JrSessionFactoryListener listener) {
    HibernateWrapper.wrap(builder, sessionFactory);
    // A listener is set only on factories that implement JrSessionFactory. On any other factory it
    // is dropped without notice.
    if (listener != null && sessionFactory instanceof JrSessionFactory) {
      ((JrSessionFactory) sessionFactory).setListener(listener);
    }
  }

  /**
   * Attaches the configuration open on this thread as the builder.
   */
  public static void setBuilderOld(Object sessionFactory) {
    HibernateWrapper.wrap(sessionFactory);
  }

  /**
   * Monitors the class file of a mapped entity class for the open configuration, and records the
   * class as one of its entities.
   */
  public static void registerClass(Class<?> klass) {
    // The class file is monitored first, then the class is recorded as an entity.
    HibernateMonitorHelper.registerConf(klass);
    HibernateWrapper.registerEntityClass(klass);
  }

  /**
   * Watches the directories and class path sources for new or changed entity classes.
   */
  public static Watcher makeWatcher(Collection<File> dirs, List<RebelSource> sources) {
    // Everything added between create and complete goes into the one returned watcher. Directories
    // are added before class path sources.
    WildflyScanContext.create();
    for (File dir : dirs) {
      WildflyScanContext.addScanned(dir);
    }
    for (RebelSource source : sources) {
      WildflyScanContext.addScanned(source);
    }
    return WildflyScanContext.complete();
  }

  /**
   * Watches directories only, with no class path sources.
   */
  public static Watcher makeWatcher(Collection<File> roots) {
    return makeWatcher(roots, Collections.<RebelSource>emptyList());
  }
}
