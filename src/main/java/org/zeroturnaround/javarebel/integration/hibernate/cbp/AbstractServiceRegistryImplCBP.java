/*
 * Instruments a Hibernate service registry so that its services can follow it across a reload. The
 * class gets a static logger. With rebel.hibernate.track set, construction and service lookups are
 * logged with stack traces, and finalize reports registries that still hold bindings. Services
 * given this registry are recorded in a weak map, so that jrReinjectServices can later hand them a
 * new registry. During a reload, getService moves cache, region factory and connection provider
 * services over from the old registry kept in ReloadContext, instead of initializing new ones.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.hibernate.JrAbstractServiceRegistry;
import org.zeroturnaround.javarebel.integration.hibernate.ReloadContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AbstractServiceRegistryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.hibernate");
    cp.importPackage("org.hibernate.ejb");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // The field must exist before any of the source below that names jrLog is compiled, so it is
    // added first.
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Hibernate\");", ctClass));

    // The tracking code is present in the class only when this flag is on.
    if (ConfigurationFactory.getInstance().getBoolean("rebel.hibernate.track")) {
      trackRegistryRequests(ctClass);
      reportRegistryLeaks(ctClass);
    }
    // The source compiled in preserveServicesThroughReload uses short type names that resolve
    // through the packages imported in reinjectRegistryIntoServices, so this call order must be
    // kept.
    reinjectRegistryIntoServices(cp, ctClass);
    preserveServicesThroughReload(cp, ctClass);
  }

  /**
   * The added finalize logs only if serviceBindingList still has entries when the registry is
   * finalized.
   */
  private void reportRegistryLeaks(CtClass ctClass) throws CannotCompileException {
    // This method will report on registries that were not destroyed normally
    ctClass.addMethod(CtMethod.make(
        "protected void finalize() throws Throwable {" +
        "  if (!serviceBindingList.isEmpty()) {" +
        "    jrLog.error(\"ServiceRegistry {} was not closed properly, remaining services: {}\", new Object[] {this, serviceBindingMap});" +
        "  }" +
        "}", ctClass
    ));
  }

  private void trackRegistryRequests(CtClass ctClass) throws CannotCompileException {
    // Log where registries are created and where bindings and services are requested
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Only constructors that call super, rather than this(), are instrumented, so a chained
      // construction logs once instead of once per constructor.
      if (constructors[i].callsSuper()) {
        // The RuntimeException is only passed to the logger so that it prints the creating stack;
        // nothing throws it.
        constructors[i].insertAfter("jrLog.info(\"Registry on: \" + MiscUtil.identityToString($0), new RuntimeException());");
      }
    }
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      // Matching is by name only, so every overload of createServiceBinding and getService is
      // instrumented.
      if ("createServiceBinding".equals(methods[i].getName())) {
        methods[i].insertBefore("jrLog.info(\"Registry.createServiceBinding on: \" + MiscUtil.identityToString($0), new RuntimeException());");
      } else if ("getService".equals(methods[i].getName())) {
        methods[i].insertBefore("jrLog.info(\"Registry.Service on: \" + MiscUtil.identityToString($0) + \" with \" + MiscUtil.identityToString($1), new RuntimeException());");
    }}
  }

  private void reinjectRegistryIntoServices(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage("org.hibernate.service");
    cp.importPackage("org.hibernate.service.internal");
    cp.importPackage("org.hibernate.service.spi");

    // jrReinjectServices walks the old and new registries' parent chains in step, calling
    // jrReinjectServicesLocal on each pair until either side is not an
    // AbstractServiceRegistryImpl. Each local call injects the new registry into every tracked
    // service, then copies the tracking map into the new registry, so a later reload finds the
    // same services again.
    ctClass.addInterface(cp.get(JrAbstractServiceRegistry.class.getName()));
    // services that were given this registry, to be given the new one after a reload
    ctClass.addField(CtField.make("private WeakHashMap serviceRegistryAwareServices = new WeakHashMap();", ctClass));
    // A null result means the class has no injectDependencies. In that layout, tracking instead
    // hooks configureService inside initializeService and keeps only arguments that are
    // ServiceRegistryAwareService.
    CtMethod inject = JavassistUtil.getDeclaredMethod(ctClass, "injectDependencies");
    // Here the tracked object is $0 of the injectServices call, which is the service receiving the
    // registry. WeakHashMap keys let services that are otherwise unreferenced be collected;
    // Boolean.TRUE is only a marker.
    if (inject != null) {
      // first track services
      inject.instrument(new JavassistUtil.MethodCallReplaceEditor("injectServices",
            "$proceed($$);" +
            "serviceRegistryAwareServices.put($0, Boolean.TRUE);" +
            "jrLog.trace(\"Tracking registry aware service {}\", (Object) $0);"
        ));
    } else {
      // first track services
      ctClass.getDeclaredMethod("initializeService").instrument(new JavassistUtil.MethodCallReplaceEditor("configureService",
          "$proceed($$);" +
          "if ($1 instanceof ServiceRegistryAwareService) {" +
          "  serviceRegistryAwareServices.put($1, Boolean.TRUE);" +
          "  jrLog.trace(\"Tracking registry aware service {}\", (Object) $1);" +
          "}"
      ));
    }
    // This method will be called with old registry to keep all services to get reinjected
    ctClass.addMethod(CtMethod.make(
        "private void jrReinjectServicesLocal(AbstractServiceRegistryImpl newServiceRegistry) {" +
        "  jrLog.info(\"Re-injecting \" + serviceRegistryAwareServices.size() + \" ServiceRegistry aware services\");" +
        "  for (Iterator it = serviceRegistryAwareServices.keySet().iterator(); it.hasNext();) {" +
        "    ServiceRegistryAwareService service = (ServiceRegistryAwareService) it.next();" +
        "    jrLog.info(\"Injecting new serviceRegistry {} to service {}\", (Object) newServiceRegistry, (Object) service);" +
        "    service.injectServices((ServiceRegistryImplementor) newServiceRegistry);" +
        "  }" +
        "  jrLog.trace(\"Current registry {} old registry {}\"," +
        "      (Object) newServiceRegistry.serviceRegistryAwareServices.entrySet()," +
        "      (Object) serviceRegistryAwareServices.entrySet());" +
        "  newServiceRegistry.serviceRegistryAwareServices.putAll(serviceRegistryAwareServices);" +
        "}", ctClass));
    // and method to call to reload services for all old registries
    ctClass.addMethod(CtMethod.make(
        "public void jrReinjectServices(Object nr) {" +
        "  ServiceRegistry oldRegistry = this;" +
        "  ServiceRegistry newRegistry = (ServiceRegistry) nr;" +
        "  while (oldRegistry instanceof AbstractServiceRegistryImpl && newRegistry instanceof AbstractServiceRegistryImpl) {" +
        "    ((AbstractServiceRegistryImpl) oldRegistry).jrReinjectServicesLocal((AbstractServiceRegistryImpl) newRegistry);" +
        "    oldRegistry = oldRegistry.getParentServiceRegistry();" +
        "    newRegistry = newRegistry.getParentServiceRegistry();" +
        "  }" +
        "}", ctClass
    ));
    // insertAfter code runs only when destroy returns normally; the map is then emptied, so a
    // destroyed registry has nothing left to reinject.
    ctClass.getDeclaredMethod("destroy").insertAfter("serviceRegistryAwareServices.clear();");
  }

  private void preserveServicesThroughReload(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage(ReloadContext.class.getName());
    // jrMoveServiceTo runs on the old registry. It finds its own binding for the new binding's
    // role, registers that live service on the new registry, and then nulls the old binding's
    // service so the old registry no longer refers to it.
    ctClass.addMethod(CtMethod.make(
        "public void jrMoveServiceTo(AbstractServiceRegistryImpl newRegistry, ServiceBinding newBinding) {" +
        "    ServiceBinding oldBinding = locateServiceBinding(newBinding.getServiceRole());" +
        "    newRegistry.registerService(newBinding, oldBinding.getService());" +
        "    oldBinding.setService(null);" +
        "}", ctClass));
    // keep some services alive though reloads
    ctClass.getDeclaredMethod("getService").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("initializeService")) {
          // Only during a reload, and only for the four listed roles, is the service taken from
          // ReloadContext's registry instead of being initialized; both ConnectionProvider names
          // are listed so that either package matches. The result is read back as $1.getService(),
          // which relies on registerService having stored the moved service in that binding. Any
          // other role, or any lookup outside a reload, runs initializeService as before.
          m.replace(
            "String serviceClassName = $1.getServiceRole().getName();" +
            "if (ReloadContext.isReloading() && (" +
            "    serviceClassName.equals(\"org.hibernate.engine.spi.CacheImplementor\") ||" +
            "    serviceClassName.equals(\"org.hibernate.cache.spi.RegionFactory\") ||" +
            "    serviceClassName.equals(\"org.hibernate.service.jdbc.connections.spi.ConnectionProvider\") ||" +
            "    serviceClassName.equals(\"org.hibernate.engine.jdbc.connections.spi.ConnectionProvider\")" +
            ")) {" +
              "  AbstractServiceRegistryImpl oldRegistry = (AbstractServiceRegistryImpl) ReloadContext.current().getServiceRegistry();" +
              "  jrLog.info(\"Keeping service {} alive and moving from {} to {}\", new Object[]{serviceClassName, oldRegistry, this});" +
              "  oldRegistry.jrMoveServiceTo(this, $1);" +
              "  $_ = $1.getService();" +
            "} else {" +
              "  $_ = $proceed($$);" +
            "}");
        }
      }
    });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader loader) {
    // The generated bytes differ with the tracking flag, so the flag is part of the cache key;
    // otherwise a class built with tracking off could be reused after tracking is turned on.
    return CachingPolicy.keyOnFlags(ConfigurationFactory.getInstance().getBoolean("rebel.hibernate.track"));
  }
}
