package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * Stand-in for the host's record of which files a configuration was built from. Each thread has a
 * stack of open configurations (beginConf/endConf); files registered while one is open are watched
 * for it. Only files on disk can be watched; other URLs and null are ignored.
 */
public class MonitoredResourceManager {

  private static final ThreadLocal<Deque<Object>> open = new ThreadLocal<Deque<Object>>() {
    protected Deque<Object> initialValue() {
      return new ArrayDeque<Object>();
    }
  };
  private static final Map<Object, Map<String, MonitoredResource>> resources = new WeakIdentityHashMap<Object, Map<String, MonitoredResource>>();

  public static void beginConf(Object conf) {
    open.get().push(conf);
  }

  public static void endConf() {
    open.get().poll();
  }

  /** The innermost open configuration of this thread, or null. */
  public static Object getConf() {
    return open.get().peek();
  }

  public static void registerConf(URL url) {
    registerConf(url, getConf());
  }

  /** Registers the class file the class was loaded from. */
  public static void registerConf(Class<?> klass) {
    if (klass == null || klass.getClassLoader() == null) return;
    registerConf(klass.getClassLoader().getResource(klass.getName().replace('.', '/') + ".class"));
  }

  public static void registerConf(URL url, Object conf) {
    File file = ResourceUtil.getFileFromURL(url);
    if (conf == null || file == null || !file.isFile()) return;
    synchronized (resources) {
      Map<String, MonitoredResource> map = resources.get(conf);
      if (map == null) {
        map = new LinkedHashMap<String, MonitoredResource>();
        resources.put(conf, map);
      }
      if (!map.containsKey(file.getPath())) {
        map.put(file.getPath(), new MonitoredResource(new FileResource(file)));
      }
    }
  }

  /** The paths of the configuration's files that changed since the last call. */
  public static Set<String> modified(Object conf) {
    Set<String> result = new TreeSet<String>();
    synchronized (resources) {
      Map<String, MonitoredResource> map = resources.get(conf);
      if (map == null) return result;
      for (Map.Entry<String, MonitoredResource> e : map.entrySet()) {
        if (e.getValue().modified()) result.add(e.getKey());
      }
    }
    return result;
  }
}
