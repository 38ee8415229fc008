package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.ref.WeakReference;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the host's integration registry. It keeps the processors that plug-ins register by
 * class name, and as a class file transformer runs them on those classes as they load. A processor
 * that throws is logged with the class name and the class loads without its changes.
 */
public class Integration implements ClassFileTransformer {

  private static final Logger log = LoggerFactory.getLogger("Integration");

  private final Map<String, List<Object[]>> processors = new HashMap<String, List<Object[]>>();
  /** The sources are held weakly too: a loader may be its own source. */
  private final Map<ClassLoader, WeakReference<ClassResourceSource>> loaders = Collections.synchronizedMap(new WeakHashMap<ClassLoader, WeakReference<ClassResourceSource>>());
  private final Map<ClassLoader, Boolean> pluginsDisabled = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>());
  private final Map<ClassLoader, Boolean> reloadingDisabled = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>());

  public synchronized void addIntegrationProcessor(ClassLoader pluginLoader, String className, ClassBytecodeProcessor processor) {
    List<Object[]> list = processors.get(className);
    if (list == null) {
      list = new ArrayList<Object[]>();
      processors.put(className, list);
    }
    list.add(new Object[] { pluginLoader, processor });
  }

  public void addIntegrationProcessor(ClassLoader pluginLoader, String[] classNames, ClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(pluginLoader, className, processor);
    }
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(null, className, processor);
  }

  public void registerClassLoader(ClassLoader loader, ClassResourceSource source) {
    loaders.put(loader, new WeakReference<ClassResourceSource>(source));
  }

  public void unregisterClassLoader(ClassLoader loader) {
    loaders.remove(loader);
  }

  public void disablePlugins(ClassLoader loader) {
    pluginsDisabled.put(loader, Boolean.TRUE);
  }

  public void disableReloading(ClassLoader loader) {
    reloadingDisabled.put(loader, Boolean.TRUE);
  }

  boolean isReloadingDisabled(ClassLoader loader) {
    return loader != null && reloadingDisabled.containsKey(loader);
  }

  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
      ProtectionDomain domain, byte[] bytecode) {
    if (internalName == null || loader != null && pluginsDisabled.containsKey(loader)) return null;
    String className = internalName.replace('/', '.');
    if (redefined == null) ReloaderFactory.getInstance().loaded(loader, className, domain, bytecode);
    List<Object[]> list;
    synchronized (this) {
      list = processors.get(className);
      if (list == null) return null;
      list = new ArrayList<Object[]>(list);
    }
    byte[] result = bytecode;
    for (Object[] registration : list) {
      try {
        result = ((ClassBytecodeProcessor) registration[1]).process(loader, (ClassLoader) registration[0], className, result);
      } catch (Throwable t) {
        log.error("Processing " + className + " with " + registration[1].getClass().getName() + " failed", t);
      }
    }
    return result == bytecode ? null : result;
  }
}
