/*
 * Rewrites a persistence provider class at load time so that each entity-manager-factory creation
 * runs inside a monitored configuration scope. Each of the two factory methods (by unit name, and
 * container-managed) is handled the same way. Its original body is copied into a "__"-prefixed
 * method. The body is then replaced with code that builds a configuration wrapper from the two
 * arguments, opens the scope with beginConf, starts a ScanContext and delegates to the copy. A
 * finally block attaches the completed scan to the wrapper and calls endConf. Version detection
 * picks the wrapper classes and, on 4.3, limits patching to the provider class.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import java.util.Map;

import org.hibernate.ejb.Hibernate43BuilderPU;
import org.hibernate.ejb.Hibernate43BuilderPUName;
import org.hibernate.ejb.JrEjb3ConfigurationBuilderPU;
import org.hibernate.ejb.JrEjb3ConfigurationBuilderPUName;
import org.hibernate.ejb.JrHibernatePersistenceProvider;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.hibernate.ScanContext;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HibernatePersistenceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source below refer to Hibernate types by their simple names.
    cp.importPackage("org.hibernate");
    cp.importPackage("org.hibernate.ejb");

    // Only a generateSchema(String, Map) declared on this very class counts, because
    // getDeclaredMethod does not see inherited methods.
    boolean is43 = isHibernate43(cp, ctClass);

    // in Hibernate 4.3, all of this is done in the class HibernatePersistenceProvider
    if (is43 && !ctClass.getName().endsWith("HibernatePersistenceProvider"))
      return;

    // The interface is added before any method lookup, so it is added even when neither factory
    // method is declared here.
    ctClass.addInterface(cp.get(JrHibernatePersistenceProvider.class.getName()));

    try {
      // If this exact (String, Map) signature is not declared, the empty catch leaves it alone,
      // and the container variant below is still tried on its own.
      CtMethod m = ctClass.getDeclaredMethod("createEntityManagerFactory",
        cp.get(new String[] { String.class.getName(), Map.class.getName() }));
      // The copy keeps the original body, and the new body reaches it through $$ (all original
      // arguments), so the original logic still runs, now inside the scope.
      CtMethod copyMethod = CtNewMethod.copy(m, "__createEntityManagerFactory", ctClass, null);
      ctClass.addMethod(copyMethod);
      String confClass = is43 ? Hibernate43BuilderPUName.class.getName()
        : JrEjb3ConfigurationBuilderPUName.class.getName();
      // The finally block calls setWatcher and then endConf even when the original throws, so the
      // scope opened by beginConf is closed on every path and ScanContext.complete() runs before
      // endConf.
      m.setBody("{" +
              "  " + confClass + " conf = new " + confClass + "($1, $2);" +
              "  " + MonitoredResourceManager.class.getName() + ".beginConf(conf);" +
              "  " + ScanContext.class.getName() + ".create();" +
              "  try {" +
              "    return __createEntityManagerFactory($$);" +
              "  } finally {" +
              "    conf.setWatcher(" + ScanContext.class.getName() + ".complete());" +
              "    " + MonitoredResourceManager.class.getName() + ".endConf();" +
              "  }" +
            "}");
    } catch (NotFoundException e) {}

    try {
      // The first parameter is named by string rather than by class literal, so this class needs
      // no compile-time reference to the persistence SPI.
      CtMethod m = ctClass.getDeclaredMethod("createContainerEntityManagerFactory",
        cp.get(new String[] { "javax.persistence.spi.PersistenceUnitInfo", Map.class.getName() }));
      CtMethod copyMethod = CtNewMethod.copy(m, "__createContainerEntityManagerFactory", ctClass, null);
      ctClass.addMethod(copyMethod);
      // This uses the PU wrapper pair rather than the PUName pair used above, because this variant
      // receives a PersistenceUnitInfo instead of a unit name.
      String confClass = is43 ? Hibernate43BuilderPU.class.getName()
        : JrEjb3ConfigurationBuilderPU.class.getName();
      m.setBody("{" +
              "  " + confClass + " conf = new " + confClass + "($1, $2);" +
              "  " + MonitoredResourceManager.class.getName() + ".beginConf(conf);" +
              "  " + ScanContext.class.getName() + ".create();" +
              "  try {" +
              "    return __createContainerEntityManagerFactory($$);" +
              "  } finally {" +
              "    conf.setWatcher(" + ScanContext.class.getName() + ".complete());" +
              "    " + MonitoredResourceManager.class.getName() + ".endConf();" +
              "  }" +
            "}");
    } catch (NotFoundException e) {}
  }

  /**
   * Returns true when the class itself declares generateSchema(String, Map), and false when the
   * lookup throws NotFoundException.
   */
  private boolean isHibernate43(ClassPool cp, CtClass ctClass) {
    try {
      ctClass.getDeclaredMethod("generateSchema",
        cp.get(new String[] { String.class.getName(), Map.class.getName() }));
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }
}
