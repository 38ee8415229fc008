package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Stand-in for the host's class reloader. A class is reloadable when it was loaded from a
 * directory. The stand-in does not redefine classes: a daemon thread looks at the class files of
 * the reloadable classes that have listeners every check interval, and when one changed on disk
 * its listeners get a RELOADED event. The class file as it was before and after the last change is
 * kept for the class structure checks.
 */
public class Reloader {

  private static final Logger log = LoggerFactory.getLogger("Reloader");

  private final List<ClassEventListener> listeners = new CopyOnWriteArrayList<ClassEventListener>();
  private final Map<Class<?>, List<ClassEventListener>> hierarchyListeners = new WeakHashMap<Class<?>, List<ClassEventListener>>();
  /** Per loader and class name: {time stamp of the class file, its bytes before, its bytes now}. */
  private final Map<ClassLoader, Map<String, Object[]>> classFiles = new WeakHashMap<ClassLoader, Map<String, Object[]>>();
  private volatile Instrumentation inst;

  void start(Instrumentation inst) {
    this.inst = inst;
    Thread t = new Thread("class file watcher") {
      public void run() {
        while (true) {
          try {
            Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval());
            checkClassFiles();
          } catch (InterruptedException e) {
            return;
          } catch (Throwable e) {
            log.error(e);
          }
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  /** Called by the transformer for every class that loads from a directory. */
  synchronized void loaded(ClassLoader loader, String className, ProtectionDomain domain, byte[] bytecode) {
    File file = classFile(loader, className, domain);
    if (file == null) return;
    Map<String, Object[]> files = classFiles.get(loader);
    if (files == null) {
      files = new HashMap<String, Object[]>();
      classFiles.put(loader, files);
    }
    files.put(className, new Object[] { file.lastModified(), bytecode, bytecode });
  }

  private static File classFile(ClassLoader loader, String className, ProtectionDomain domain) {
    CodeSource cs = domain == null ? null : domain.getCodeSource();
    if (loader == null || cs == null || cs.getLocation() == null
        || IntegrationFactory.getInstance().isReloadingDisabled(loader)) return null;
    File dir = ResourceUtil.getFileFromURL(cs.getLocation());
    if (dir == null || !dir.isDirectory()) return null;
    File file = new File(dir, className.replace('.', '/') + ".class");
    return file.isFile() ? file : null;
  }

  private static File classFile(Class<?> klass) {
    return classFile(klass.getClassLoader(), klass.getName(), klass.getProtectionDomain());
  }

  public boolean isReloadableClass(Class<?> klass) {
    return classFile(klass) != null;
  }

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
  }

  /** The listener hears of the class and of every subclass of it. */
  public synchronized void addHierarchyReloadListener(Class<?> klass, ClassEventListener listener) {
    List<ClassEventListener> list = hierarchyListeners.get(klass);
    if (list == null) {
      list = new ArrayList<ClassEventListener>();
      hierarchyListeners.put(klass, list);
    }
    list.add(listener);
  }

  /** The class file before and after the last change seen, or null when not known. */
  public synchronized byte[][] getClassFiles(Class<?> klass) {
    Map<String, Object[]> files = classFiles.get(klass.getClassLoader());
    Object[] entry = files == null ? null : files.get(klass.getName());
    return entry == null ? null : new byte[][] { (byte[]) entry[1], (byte[]) entry[2] };
  }

  private synchronized List<ClassEventListener> listenersOf(Class<?> klass) {
    List<ClassEventListener> result = new ArrayList<ClassEventListener>(listeners);
    for (Map.Entry<Class<?>, List<ClassEventListener>> e : hierarchyListeners.entrySet()) {
      if (e.getKey().isAssignableFrom(klass)) result.addAll(e.getValue());
    }
    return result;
  }

  void checkClassFiles() throws IOException {
    if (inst == null) return;
    for (Class<?> klass : inst.getAllLoadedClasses()) {
      if (!changed(klass)) continue;
      List<ClassEventListener> list = listenersOf(klass);
      Collections.sort(list, new Comparator<ClassEventListener>() {
        public int compare(ClassEventListener a, ClassEventListener b) {
          return b.priority() - a.priority();
        }
      });
      log.info("Class file of {} changed", klass.getName());
      for (ClassEventListener listener : list) {
        try {
          listener.onClassEvent(ClassEventListener.EVENT_RELOADED, klass);
        } catch (Exception e) {
          log.error("Class event listener failed on " + klass.getName(), e);
        }
      }
    }
  }

  private synchronized boolean changed(Class<?> klass) throws IOException {
    Map<String, Object[]> files = classFiles.get(klass.getClassLoader());
    Object[] entry = files == null ? null : files.get(klass.getName());
    if (entry == null || listenersOf(klass).isEmpty()) return false;
    File file = classFile(klass);
    if (file == null || file.lastModified() == (Long) entry[0]) return false;
    entry[0] = file.lastModified();
    entry[1] = entry[2];
    entry[2] = Files.readAllBytes(file.toPath());
    return true;
  }
}
