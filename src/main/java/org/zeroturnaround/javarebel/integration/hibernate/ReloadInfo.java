/*
 * Keeps per-configuration caches of validators, bean descriptors, parsed mapping XML, access
 * types, property containers, callbacks, proxy factories and equals-override flags, so a rebuild
 * can reuse them. Each static accessor first resolves a ReloadInfo from the thread's builder (set
 * by beginRebuild) and the configuration MonitoredResourceManager reports; when none resolves,
 * setters do nothing and getters return null. Storing a class-keyed entry registers a hierarchy
 * reload listener for that class, and its event evicts the class from those caches, while cached
 * XML is dropped once its file reports a change.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.FileResource;

public class ReloadInfo {

  /**
   * Keyed by configuration or builder objects, so one ReloadInfo may sit under both; every access
   * synchronizes on the map itself.
   */
  private static final Map<Object, ReloadInfo> map = new WeakIdentityHashMap<Object, ReloadInfo>();
  /**
   * beginRebuild and endRebuild must bracket a rebuild, otherwise later calls on this thread keep
   * resolving through that builder.
   */
  private static final ThreadLocal<Object> currentBuilder = new ThreadLocal<Object>();

  private final ReloadListener reloadListener = new ReloadListener();

  /**
   * Every put into these class-keyed maps first passes the class to reloadListener, so the entry
   * is removed when that class reloads.
   */
  private final Map<Class<?>, Object> legacyValidators = Collections.synchronizedMap(new HashMap<Class<?>, Object>(1));
  private final Map<Class<?>, Object> beanDescriptors = Collections.synchronizedMap(new HashMap<Class<?>, Object>(1));
  private final XmlCache xmlCache = new XmlCache();
  private final Map<Class<?>, Object> accessTypes = Collections.synchronizedMap(new HashMap<Class<?>, Object>(1));
  private final PropertyContainerCache propertyContainers = new PropertyContainerCache();
  private final CallbackCache callbacks = new CallbackCache();
  private final Map<Class<?>, Object> proxyFactories = Collections.synchronizedMap(new HashMap<Class<?>, Object>());
  private final Map<Class<?>, Boolean> overridesEquals = Collections.synchronizedMap(new HashMap<Class<?>, Boolean>(1));

  /**
   * Not touched by reloadListener; these change only through their setters or when clear swaps in
   * a fresh ReloadInfo.
   */
  private volatile Object validatorFactory;
  private volatile boolean hasStaticMetamodelClass = false;

  public static void beginRebuild(Object builder) {
    currentBuilder.set(builder);
  }

  public static void endRebuild() {
    currentBuilder.remove();
  }

  /**
   * An existing configuration entry wins. Otherwise, with a builder, the builder's entry is used
   * and aliased under the configuration if one exists; an unknown builder yields null and nothing
   * is created. Without a builder, the configuration's entry is created on first use.
   */
  private static ReloadInfo getReloadInfo() {
    Object current = currentBuilder.get();
    Object conf = MonitoredResourceManager.getConf();
    if (conf == null && current == null) return null;

    // Fast path for a configuration that already has an entry. The map is not thread-safe, so
    // every access holds its lock.
    if (conf != null) {
      synchronized (map) {
        ReloadInfo ri = map.get(conf);
        if (ri != null) return ri;
      }
    }

    // conf is non-null here, since both being null returned early; it is read again under the lock
    // because another thread may have inserted between the two blocks.
    if (current == null) {
      synchronized (map) {
        ReloadInfo ri = map.get(conf);
        if (ri == null) {
          ri = new ReloadInfo();
          map.put(conf, ri);
        }
        return ri;
      }
    } else {
      synchronized (map) {
        ReloadInfo ri = map.get(current);
        // Example: builder B maps to R and configuration C has no entry, so C -> R is stored and
        // the fast path then returns R for C even after endRebuild.
        if (ri != null && conf != null) map.put(conf, ri);
        return ri;
      }
    }
  }

  /**
   * Starts the configuration's caches afresh, as they may hold what its changed mapping files
   * said.
   */
  public static void clear(Object conf) {
    synchronized (map) {
      // An untracked conf is not added; any builder key still pointing at the old instance keeps
      // it.
      if (map.containsKey(conf)) map.put(conf, new ReloadInfo());
    }
  }

  public static Object getValidatorFactory() {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;

    return ri.validatorFactory;
  }

  public static void setValidatorFactory(Object validatorFactory) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;

    ri.validatorFactory = validatorFactory;
  }

  public static Object getLegacyValidator(Class<?> clazz) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;

    return ri.legacyValidators.get(clazz);
  }

  public static void putLegacyValidator(Class<?> clazz, Object validator) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;

    // add registers a listener only the first time this ReloadInfo sees the class, so repeated
    // puts cost one set lookup.
    ri.reloadListener.add(clazz);
    ri.legacyValidators.put(clazz, validator);
  }

  public static Object getBeanDescriptor(Class<?> clazz) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;

    return ri.beanDescriptors.get(clazz);
  }

  public static void putBeanDescriptor(Class<?> clazz, Object beanDescriptor) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;

    ri.reloadListener.add(clazz);
    ri.beanDescriptors.put(clazz, beanDescriptor);
  }

  public static Object getCachedMapping(File xmlFile) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;

    return ri.xmlCache.get(xmlFile);
  }

  public static void putCachedMapping(File xmlFile, Object mappingXml) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;

    // No class is registered here; this cache is invalidated by file modification, not by class
    // events.
    ri.xmlCache.put(xmlFile, mappingXml);
  }

  public static Object getDefaultAccessType(Class<?> clazz) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;

    return ri.accessTypes.get(clazz);
  }

  public static void putDefaultAccessType(Class<?> clazz, Object accessType) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;

    ri.reloadListener.add(clazz);
    ri.accessTypes.put(clazz, accessType);
  }

  public static Object getPropertyContainer(Class<?> c1, Class<?> c2) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;

    return ri.propertyContainers.get(c1, c2);
  }

  public static void putPropertyContainer(Class<?> c1, Class<?> c2, Object propertyContainer) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;

    ri.propertyContainers.put(c1, c2, propertyContainer);
  }

  public static boolean hasStaticMetamodelClass() {
    ReloadInfo ri = getReloadInfo();
    // Unlike the other getters this reports true when nothing resolves; with a ReloadInfo it stays
    // false until foundStaticMetamodelClass is called.
    if (ri == null) return true;

    return ri.hasStaticMetamodelClass;
  }

  public static void foundStaticMetamodelClass() {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;

    ri.hasStaticMetamodelClass = true;
  }

  public static Object getCallbacks(Class<?> clazz, Class<?> annotation) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;

    return ri.callbacks.get(clazz, annotation);
  }

  public static void putCallbacks(Class<?> clazz, Class<?> annotation, Object callbacks) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;

    ri.callbacks.put(clazz, annotation, callbacks);
  }

  public static Object getProxyFactory(Class<?> clazz) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;

    return ri.proxyFactories.get(clazz);
  }

  public static void putProxyFactory(Class<?> clazz, Object proxyFactory) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;

    ri.reloadListener.add(clazz);
    ri.proxyFactories.put(clazz, proxyFactory);
  }

  public static Boolean getOverridesEquals(Class<?> clazz) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;

    return ri.overridesEquals.get(clazz);
  }

  public static void putOverridesEquals(Class<?> clazz, Boolean b) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;

    ri.reloadListener.add(clazz);
    ri.overridesEquals.put(clazz, b);
  }

  class ReloadListener implements ClassEventListener {
    private final Set<Class<?>> knownClasses = Collections.synchronizedSet(new HashSet<Class<?>>());
    /**
     * One wrapper from WeakUtil.weak is created per listener and handed to the reloader for every
     * class, instead of this.
     */
    private final ClassEventListener weakListener = WeakUtil.weak(this);

    private void add(Class<?> clazz) {
      if (knownClasses.add(clazz)) {
        ReloaderFactory.getInstance().addHierarchyReloadListener(clazz, weakListener);
      }
    }

    /**
     * Evicts klass from every class-keyed cache regardless of eventType.
     */
    public void onClassEvent(int eventType, Class<?> klass) throws Exception {
      legacyValidators.remove(klass);
      beanDescriptors.remove(klass);
      accessTypes.remove(klass);
      // The nested caches are keyed on their outer class, so this drops every entry with klass as
      // c2 or as callback class; entries where klass is only the inner key stay.
      propertyContainers.propertyContainers.remove(klass);
      callbacks.callbacks.remove(klass);
      overridesEquals.remove(klass);
      proxyFactories.remove(klass);
    }

    public int priority() {
      return 100;
    }
  }

  static class XmlCache {
    private final Map<File, Data> map = Collections.synchronizedMap(new HashMap<File, Data>(1));

    /**
     * Returns null both when nothing is cached and when the monitored file reports modified; the
     * old Data stays until the next put for that file replaces it.
     */
    Object get(File xmlFile) {
      Data d = map.get(xmlFile);
      if (d == null) return null;
      if (d.mr.modified()) return null;

      return d.mappingXml;
    }

    void put(File xmlFile, Object mappingXml) {
      MonitoredResource mr = new MonitoredResource(new FileResource(xmlFile));
      map.put(xmlFile, new Data(mr, mappingXml));
    }

    static class Data {
      final MonitoredResource mr;
      final Object mappingXml;

      Data(MonitoredResource mr, Object mappingXml) {
        this.mr = mr;
        this.mappingXml = mappingXml;
      }
    }
  }

  class PropertyContainerCache {
    private final Map<Class<?>, Map<Class<?>, Object>> propertyContainers = Collections.synchronizedMap(new HashMap<Class<?>, Map<Class<?>, Object>>(1));

    /**
     * Holding the synchronized map's own lock, which is its mutex, makes get-then-put atomic so
     * two threads cannot install different inner maps for one class.
     */
    Map<Class<?>, Object> getMap(Class<?> clazz) {
      synchronized (propertyContainers) {
        Map<Class<?>, Object> map = propertyContainers.get(clazz);
        if (map == null) {
          map = Collections.synchronizedMap(new HashMap<Class<?>, Object>(1));
          propertyContainers.put(clazz, map);
        }
        return map;
      }
    }

    /**
     * Outer key is c2, inner key c1: get(A, B) reads the map for B at key A.
     */
    Object get(Class<?> c1, Class<?> c2) {
      return getMap(c2).get(c1);
    }

    void put(Class<?> c1, Class<?> c2, Object propertyContainer) {
      // put yields null when the pair had no earlier value or held null, and only then is c2
      // registered; e.g. put(A, B, x) twice registers B once.
      if (getMap(c2).put(c1, propertyContainer) == null) {
        reloadListener.add(c2);
      }
    }
  }

  class CallbackCache {
    private final Map<Class<?>, Map<Class<?>, Object>> callbacks = Collections.synchronizedMap(new HashMap<Class<?>, Map<Class<?>, Object>>(1));

    Map<Class<?>, Object> getMap(Class<?> clazz) {
      synchronized (callbacks) {
        Map<Class<?>, Object> map = callbacks.get(clazz);
        if (map == null) {
          map = Collections.synchronizedMap(new HashMap<Class<?>, Object>(1));
          callbacks.put(clazz, map);
        }
        return map;
      }
    }

    /**
     * Outer key is the class, so reloading it discards all its annotation entries at once.
     */
    Object get(Class<?> clazz, Class<?> annotation) {
      return getMap(clazz).get(annotation);
    }

    void put(Class<?> clazz, Class<?> annotation, Object callbacks) {
      if (getMap(clazz).put(annotation, callbacks) == null) {
        reloadListener.add(clazz);
      }
    }
  }
}
