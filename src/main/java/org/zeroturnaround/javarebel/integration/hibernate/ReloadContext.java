/*
 * Marks the current thread as reloading by keeping a ReloadContext in a thread-local, which
 * carries the service registry, region factory and configuration objects gathered during that
 * reload.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

public class ReloadContext {
  private static final ThreadLocal<ReloadContext> context = new ThreadLocal<ReloadContext>();

  private Object serviceRegistry;
  private Object regionFactory;
  private Object configuration;

  /**
   * Replaces any context already on this thread with an empty one; isReloading stays true on this
   * thread until exit clears it.
   */
  public static ReloadContext enter() {
    ReloadContext rc = new ReloadContext();
    context.set(rc);
    return rc;
  }

  public static boolean isReloading() {
    return context.get() != null;
  }

  public static ReloadContext current() {
    return context.get();
  }

  public static void exit() {
    context.set(null);
  }

  public void setServiceRegistry(Object o) {
    serviceRegistry = o;
  }

  public Object getServiceRegistry() {
    return serviceRegistry;
  }

  public void setRegionFactory(Object o) {
    regionFactory = o;
  }

  public Object getRegionFactory() {
    return regionFactory;
  }

  public Object getConfiguration() {
    return configuration;
  }

  public void setConfiguration(Object configuration) {
    this.configuration = configuration;
  }
}
