/*
 * Attaches an up-to-date checker, a builder and an optional listener to each wrapped session
 * factory, then decides on each check whether Hibernate must be rebuilt. registerEntityClass
 * records entity classes under the current monitored configuration, and the class-structure
 * checker uses that record to react only to reloads of its own builder's entity classes. The
 * checker variant is chosen on each wrap by HibernatePlugin.CHECK_CLASS_STRUCTURE; both variants
 * throttle resource checks by the configured interval and consume the shared SHOULD_RELOAD flag.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.JrSessionFactory;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.hibernate.Builder;
import org.zeroturnaround.javarebel.hibernate.JrSessionFactoryListener;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.reloadinfo.ClassStructureChangeDetector;
import org.zeroturnaround.javarebel.reloadinfo.ClassStructureMonitor;
import org.zeroturnaround.javarebel.reloadinfo.ReloadInfoIntegration;
import org.zeroturnaround.javarebel.reloadinfo.ReloadInfoIntegrationFactory;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class HibernateWrapper {

  /**
   * Uses HibernatePlugin's product prefix for its log lines.
   */
  final static Logger log = LoggerFactory.getInstance().productPrefix(HibernatePlugin.LOGGER_PRODUCT_PREFIX);

  /**
   * When set to <code>true</code>, the next up-to-date check reports a change and resets this flag to <code>false</code>.
   */
  public static volatile boolean SHOULD_RELOAD = false;

  /**
   * The entity classes mapped while each configuration was open.
   */
  private static final Map<Object, Set<Class<?>>> entityClasses = new WeakIdentityHashMap<Object, Set<Class<?>>>();

  /**
   * Records an entity class mapped by the configuration open on this thread.
   */
  public static void registerEntityClass(Class<?> klass) {
    // Without a monitored configuration the class is not recorded, so later reloads of it never
    // match any builder.
    Object conf = MonitoredResourceManager.getConf();
    if (conf == null) return;
    // Locking the map guards both the lookup and the insert, so two threads registering for one
    // configuration cannot each create a set and lose entries.
    synchronized (entityClasses) {
      Set<Class<?>> classes = entityClasses.get(conf);
      if (classes == null) {
        classes = new HashSet<Class<?>>();
        entityClasses.put(conf, classes);
      }
      classes.add(klass);
    }
  }

  /**
   * Lookup is by identity, so it matches only when the builder is the very object that was the
   * monitored configuration at registration, as with the one-argument wrap.
   */
  private static boolean isEntityClass(Object builder, Class<?> klass) {
    synchronized (entityClasses) {
      Set<Class<?>> classes = entityClasses.get(builder);
      return classes != null && classes.contains(klass);
    }
  }

  /**
   * Wraps the given object using the currently monitored configuration as builder.
   */
  public static Object wrap(Object initial) {
    // The cast throws ClassCastException if the monitored configuration is not a Builder; a null
    // configuration passes through as a null builder.
    return wrap((Builder) MonitoredResourceManager.getConf(), initial);
  }

  public static Object wrap(Builder builder, Object initial) {
    log.info("wrapping " + initial + " with builder " + builder);
    // Objects that are not a JrSessionFactory come back untouched, with no checker attached.
    if (initial instanceof JrSessionFactory) {
      JrSessionFactory jsf = (JrSessionFactory) initial;
      jsf.setUpToDate(createUpToDate(builder));
      jsf.setBuilder(builder);
      if (builder instanceof JrSessionFactoryListener) {
        jsf.setListener((JrSessionFactoryListener) builder);
      }
    }
    return initial;
  }

  private static JrHibernateUpToDate createUpToDate(Builder builder) {
    return HibernatePlugin.CHECK_CLASS_STRUCTURE ? new HibernateUpToDateClassStructure(builder) : new HibernateUpToDate(builder);
  }

  private static class HibernateUpToDate implements JrHibernateUpToDate {

    /**
     * Read once, when the class is initialised.
     */
    private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
    private final Builder builder;
    private final HasChanged watcher;
    /**
     * Starts at construction time, so the first resource check happens only after one full
     * interval.
     */
    private volatile long lastCheck = System.currentTimeMillis();

    final AtomicBoolean __entityClassesChanged = new AtomicBoolean(false);

    HibernateUpToDate(Builder builder) {
      this.builder = builder;
      this.watcher = getHasChanged(builder);
    }

    /**
     * The watcher is fetched on every call rather than once, so a watcher set on the builder after
     * wrapping is still consulted; a null watcher counts as unchanged.
     */
    private HasChanged getHasChanged(final Builder builder) {
      return new HasChanged() {
        @Override
        public boolean hasChanged() {
          final Watcher watcher = getWatcher(builder);
          return watcher != null && watcher.hasChanged();
        }
      };
    }

    public boolean updated() {
      boolean returnValue = false;
      // With an interval of 3000 ms and lastCheck at 10000, a call at 13000 skips the resource
      // checks, while a call at 13001 runs them and moves lastCheck to 13001.
      if (lastCheck + CHECK_INTERVAL < System.currentTimeMillis()) {
        lastCheck = System.currentTimeMillis();
        StopWatch sw = log.createStopWatch("HibernateUpToDate#updated");
        try {
          Set<String> modified = MonitoredResourceManager.modified(builder);
          clearOnXmlChange(builder, modified);
          boolean watcherModified = watcher != null && watcher.hasChanged();
          if (modified.size() > 0 || watcherModified) {
            // An empty set here means only the watcher reported a change.
            if (modified.isEmpty()) {
              log.infoEcho("Reconfiguring Hibernate as there may be new entities");
            } else {
              log.infoEcho("Reconfiguring Hibernate due to changes in " + modified);
            }
            logThreadStackTrace();
            returnValue = true;
          }
        } finally {
          sw.stop();
        }
      }
      // The flag is static and shared by all checkers, so the first one to see it consumes it.
      if (SHOULD_RELOAD) {
        returnValue = true;
        SHOULD_RELOAD = false;
      }
      
      // The non-short-circuit | makes sure the entity flag is always cleared, even when
      // returnValue is already true; with || a pending reload notice would survive and trigger a
      // second rebuild.
      return returnValue | __entityClassesChanged.getAndSet(false);
    }

    @Override
    public void onEntityClassReload(Class<?> reloadedClazz) {
      __entityClassesChanged.set(true);
    }
  }

  /**
   * What a rebuild reuses is kept per class, so a changed mapping file makes the next rebuild start
   * without it.
   */
  private static void clearOnXmlChange(Builder builder, Set<String> modified) {
    for (String path : modified) {
      // One .xml path is enough: the loop returns at the first match, and other file types never
      // clear anything.
      if (path.endsWith(".xml")) {
        ReloadInfo.clear(builder);
        return;
      }
    }
  }

  public static void logThreadStackTrace() {
    log.trace("$Thread: " + Thread.currentThread().getName(), new Exception());
  }

  private static class HibernateUpToDateClassStructure implements JrHibernateUpToDate {

    private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
    private static final ReloadInfoIntegration RELOAD_INFO = ReloadInfoIntegrationFactory.getInstance();
    private final Builder builder;
    private volatile long lastCheck = System.currentTimeMillis();
    private final ClassStructureMonitor structureMonitor = new ClassStructureMonitor(new ClassStructureChangeDetector() {

      public boolean isStructureChanged(Class<?> current, Class<?> old) {
        return RELOAD_INFO.isClassHierarchyOrAnnotationsChanged(current, old)
          || RELOAD_INFO.isClassFieldsOrAnnotationsChanged(current, old);
      }
    });

    final AtomicBoolean __entityClassesChanged = new AtomicBoolean(false);

    /**
     * Hands each reloaded entity class of this builder on to onEntityClassReload.
     */
    private final ClassEventListener listener = new ClassEventListener() {
      // The event type is ignored; any event for a class recorded under this builder counts.
      public void onClassEvent(int eventType, Class<?> klass) {
        if (isEntityClass(builder, klass)) {
          onEntityClassReload(klass);
        }
      }

      public int priority() {
        return 1;
      }
    };

    HibernateUpToDateClassStructure(Builder builder) {
      this.builder = builder;
      // Registered through a weak wrapper, so a replaced checker can be collected.
      ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(listener));
    }

    public boolean updated() {
    
        boolean returnValue = false;
      try {
        if (lastCheck + CHECK_INTERVAL < System.currentTimeMillis()) {
            lastCheck = System.currentTimeMillis();
            StopWatch sw = log.createStopWatch("HibernateUpToDate#updated");
          try {
            
            /*
             * Updates are created if one of the following has changed:
             * 1. contents of xml files
             * 2. a class has structural changes
             */
            
            final Set<String> modified = MonitoredResourceManager.modified(builder);
            clearOnXmlChange(builder, modified);
            // When ever xml changes, hibernate will be rebuild
            for (String path : modified) {
              if (path.endsWith(".xml")) {
                returnValue = true;
                break;
              }
            }

            // collect class model changes
            returnValue = returnValue
                || structureMonitor.isChanged(HibernateWrapper.getWatcher(builder));
            if (returnValue) {
              if (modified.isEmpty()) {
                log.infoEcho("Reconfiguring Hibernate as there may be new entities");
              } else {
                log.infoEcho("Reconfiguring Hibernate due to changes in " + modified);
              }
              HibernateWrapper.logThreadStackTrace();
            }
          } finally {
            sw.stop();
          }
        }
        if (HibernateWrapper.SHOULD_RELOAD) {
          returnValue = true;
          HibernateWrapper.SHOULD_RELOAD = false;
        }
        
        return returnValue;
      } finally {
        // This also runs when the true result came from SHOULD_RELOAD, so the monitor's last
        // reload id is advanced on every true result, whatever triggered it.
        if (returnValue) {
          structureMonitor.updateLastReloadIdToCurrent();
        }
      }
    }

    @Override
    public void onEntityClassReload(Class<?> reloadedClazz) {
      __entityClassesChanged.set(true);
      // Hands the reloaded class to the structure monitor, ahead of the next isChanged call in
      // updated.
      structureMonitor.classReloaded(reloadedClazz);
    }
  }

  /**
   * Returns null for builders that are not a WatchableBuilder, which HasChanged treats as
   * unchanged.
   */
  private static Watcher getWatcher(Builder builder) {
    if (builder instanceof WatchableBuilder) {
      return ((WatchableBuilder) builder).getWatcher();
    }
    return null;
  }

  /**
   * Lets HibernateUpToDate keep one fixed checker while the watcher itself is resolved on every
   * call.
   */
  private static interface HasChanged {

    boolean hasChanged();
  }

}
