/*
 * Records how a Hibernate Configuration is built so that it can be rebuilt later by replaying the
 * calls. The constructor and its arguments are stored when the recorder is made. methodEnter and
 * methodExit bracket each configuration call, and a thread-local Counter tracks their nesting so
 * that only the outermost call on a thread is recorded. The first argument of each call is
 * inspected so that classes, URLs, files and resources are registered with
 * MonitoredResourceManager. __buildTarget creates a new Configuration and runs the recorded calls
 * on it in order.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.MappingException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.hibernate.Builder;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;

public class ReplayRecorder implements Builder {
  private static final Logger log = LoggerFactory.getLogger("Hibernate");
  /**
   * Per-thread nesting state; it is null whenever no configuration call is in progress on this
   * thread.
   */
  private static final ThreadLocal<Counter> level = new ThreadLocal<Counter>();

  public final ReplayConfConstructor replayConstructor;
  /**
   * Holds only outermost calls, in the order they were entered; __buildTarget replays them in that
   * order.
   */
  public final List<ReplayConfMethod> replayMethods = new ArrayList<ReplayConfMethod>();

  public ReplayRecorder(Constructor<?> constructor, Object[] args) {
    this.replayConstructor = new ReplayConfConstructor(constructor, args);
  }

  public void methodEnter(Method method, Object[] args) {
    log.trace("Configuration method entering: " + method);
    Counter counter = level.get();
    // No Counter means this is the outermost call on the thread. standalone is true only when no
    // monitored configuration is open yet; in that case this recorder begins one and methodExit
    // must end it when depth returns to zero.
    if (counter == null) {
      log.info("Recording: " + method + ", " + argumentsArrayToString(args));
      counter = new Counter(MonitoredResourceManager.getConf() == null);
      level.set(counter);
      if (counter.standalone) {
        MonitoredResourceManager.beginConf(this);
      }
       // record just the call that initiated reconfiguration
      replayMethods.add(new ReplayConfMethod(method, args));
    }
    // Nested calls only raise depth. For example, if an outer call makes one inner call, depth
    // reaches 2, yet only the outer call is in replayMethods.
    counter.depth++;
    String methodName = method.getName();

    // buildSessionFactory and calls with no arguments have no configuration source to register.
    if ("buildSessionFactory".equals(methodName)) return;
    if (args.length == 0) return;
    Object arg = args[0];
    // Only args[0] is inspected, and a Class is registered only if the reloader treats it as
    // reloadable.
    if (arg instanceof Class) {
      if (ReloaderFactory.getInstance().isReloadableClass( (Class<?>) arg))
        MonitoredResourceManager.registerConf((Class<?>)arg);
    } else if (arg instanceof URL) {
      MonitoredResourceManager.registerConf((URL)arg);
    } else if (arg instanceof File) {
      // File arguments of methods whose name ends in "Jar" are not registered.
      if (!methodName.endsWith("Jar")) try {
        MonitoredResourceManager.registerConf( ((File)arg).toURI().toURL() );
      } catch (MalformedURLException e) {
        log.error(e);
      }
    } else if (methodName.endsWith("Resource")) {
      String resourceName = (String) arg;
      URL resource = null;
      if (args.length > 1) {
        ClassLoader cl = (ClassLoader) args[1];
        resource = cl.getResource(stripSlashes(resourceName));
      } else {
        resource = getResourceURL(resourceName);
      }
      MonitoredResourceManager.registerConf(resource);
    } else if (methodName.equals("configure") && args.length == 1) {
      if (arg instanceof String) {
        MonitoredResourceManager.registerConf(getResourceURL((String)arg));
      } else if (arg instanceof URL) {
        MonitoredResourceManager.registerConf((URL)arg);
      } else if (arg instanceof File) try {
        MonitoredResourceManager.registerConf(((File)arg).toURI().toURL());
      } catch (MalformedURLException e) {
      }
    }
  }

  /**
   * A copy of the stream that reads from its start again after reset(), so that a recorded call
   * that took it can be replayed.
   */
  public static InputStream replayable(InputStream in) {
    // A null stream passes through. Otherwise the whole stream is buffered in memory and the
    // original is closed; a read failure becomes a MappingException.
    if (in == null) return null;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1;) {
        out.write(buffer, 0, n);
      }
      in.close();
      return new ByteArrayInputStream(out.toByteArray());
    } catch (IOException e) {
      throw new MappingException("Could not read mapping stream", e);
    }
  }

  /**
   * The context class loader is tried first, then the loader of Hibernate's Environment class;
   * null is returned if neither finds the resource.
   */
  private static URL getResourceURL(String resourceName) {
    resourceName = stripSlashes(resourceName);
    URL resource = null;
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl != null) {
      resource = cl.getResource(resourceName);
    }
    if (resource == null) {
      resource = Environment.class.getClassLoader().getResource(resourceName);
    }
    return resource;

  }

  /**
   * Class loader resource names take no leading slash, so "//a/b.hbm.xml" becomes "a/b.hbm.xml".
   */
  private static String stripSlashes(String name) {
    while (name.startsWith("/")) name = name.substring(1);
    return name;
  }

  /**
   * Used for calls where a null result is expected, so no null warning is logged.
   */
  public Object methodExit() {
    return methodExit(null, true);
  }

  /**
   * Used for calls that should return a value; a null ret is logged as a possible configuration
   * error.
   */
  public Object methodExit(Object ret) {
    return methodExit(ret, false);
  }

  private Object methodExit(Object ret, boolean allowNull) {
    Counter counter = level.get();
    // No Counter means there was no matching methodEnter on this thread, so ret is returned
    // unchanged.
    if (counter == null) {
      log.error("Method entering failed somewhere: ", new RuntimeException());
      return ret;
    }
    log.trace("Configuration method exiting: " + counter.depth);
    if (ret == null && !allowNull) {
      log.info("Configuration method returned null, maybe we got some configuration error?", new RuntimeException());
    }
    counter.depth--;
    // The outermost call has finished. The monitored configuration is ended only if this recorder
    // began it, and the thread-local is cleared so that the next call starts a new recording.
    if (counter.depth == 0) {
      if (counter.standalone) MonitoredResourceManager.endConf();
      level.set(null);
    }
    // A SessionFactory is handed to HibernateWrapper.wrap together with this recorder only for a
    // standalone recording.
    if (counter.standalone && ret instanceof SessionFactory) {
      ret = HibernateWrapper.wrap(this, ret);
    }
    return ret;
  }

  /**
   * A failure to construct the Configuration is rethrown wrapped. A failure in a single replayed
   * call is logged and skipped. The result is that of the last call flagged as build, or null if
   * there is none.
   */
  public Object __buildTarget() {
    log.debug("Replaying " + replayConstructor.constructor);
    Configuration configuration;
    try {
      configuration = replayConstructor.create();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    Object factory = null;
    for (ReplayConfMethod method : replayMethods) {
      try {
        log.debug("Replaying: " + method.method);
        Object result = method.run(configuration);
        if (method.build) factory = result;
      } catch (Exception e) {
        log.error(e);
      }
    }
    log.debug("Replay done, returning: " + factory);
    return factory;
  }


  private String argumentsArrayToString(Object[] args) {
    // A null array gives "null", and null elements are written as "null".
    if (args == null) return "null";
    StringBuilder stringBuilder = new StringBuilder("[");
    for (int i = 0; i < args.length; i ++) {
      stringBuilder.append(args[i] != null ? args[i] : "null");
    }
    stringBuilder.append("]");
    return stringBuilder.toString();
  }

  /**
   * Nesting depth of the configuration calls on one thread, and whether their recorder opened the
   * monitored configuration itself.
   */
  static class Counter {
    final boolean standalone;
    /**
     * methodEnter increments it and methodExit decrements it; zero marks the end of the outermost
     * call.
     */
    int depth;

    Counter(boolean standalone) {
      this.standalone = standalone;
    }
  }

  /**
   * The constructor the configuration was made with, and its arguments.
   */
  public static class ReplayConfConstructor {
    public final Constructor<?> constructor;
    private final Object[] args;

    ReplayConfConstructor(Constructor<?> constructor, Object[] args) {
      this.constructor = constructor;
      this.args = args;
    }

    Configuration create() throws Exception {
      // setAccessible allows non-public constructors, and the same args array is reused on every
      // replay.
      constructor.setAccessible(true);
      return (Configuration) constructor.newInstance(args);
    }
  }

  /**
   * A recorded configuration call; a buildSessionFactory call is flagged as build.
   */
  public static class ReplayConfMethod {
    public final Method method;
    public final boolean build;
    private final Object[] args;

    ReplayConfMethod(Method method, Object[] args) {
      this.method = method;
      this.args = args;
      // A name-prefix test, so every buildSessionFactory overload counts as a build.
      this.build = method.getName().startsWith("buildSessionFactory");
    }

    Object run(Configuration configuration) throws Exception {
      // Rewinds streams made by replayable, so that each replay reads them from their start.
      for (Object arg : args) {
        if (arg instanceof ByteArrayInputStream) ((ByteArrayInputStream) arg).reset();
      }
      method.setAccessible(true);
      return method.invoke(configuration, args);
    }
  }
}
