/*
 * Rewrites a Spring JPA provider's createContainerEntityManagerFactory so that the original code
 * runs inside a monitored configuration and a scan context. The original body is kept as
 * __createEntityManagerFactory, and a wrapper delegates to it. After that call, whether or not it
 * succeeds, the wrapper stores the scan context's watcher on a Hibernate43BuilderPUProvider built
 * from the first two arguments. Each Spring provider is left unchanged when its matching Hibernate
 * class is absent from the pool.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.hibernate.ScanContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SpringHibernateJpaPersistenceProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source below use short class names.
    cp.importPackage("org.hibernate.ejb");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");

    // Skip the provider when the matching Hibernate persistence class is not available
    if (ctClass.getName().equals("org.springframework.orm.jpa.vendor.SpringHibernateJpaPersistenceProvider") && cp.getOrNull("org.hibernate.jpa.HibernatePersistenceProvider") == null) {
      return;
    }
    if (ctClass.getName().equals("org.springframework.orm.jpa.vendor.SpringHibernateEjbPersistenceProvider") && cp.getOrNull("org.hibernate.ejb.HibernatePersistence") == null) {
      return;
    }

    CtMethod method = ctClass.getDeclaredMethod("createContainerEntityManagerFactory");

    // The copy has to be added before setBody, because setBody discards the original code that the
    // wrapper calls.
    ctClass.addMethod(CtNewMethod.copy(method, "__createEntityManagerFactory", ctClass, null));

    // The finally block closes the scan context and ends the configuration even when factory
    // creation throws, so begin and end calls stay paired.
    method.setBody("{"
       + "  Hibernate43BuilderPUProvider conf = new Hibernate43BuilderPUProvider($1, $2, this.getClass());"
       + "  MonitoredResourceManager.beginConf(conf);"
       + "  " + ScanContext.class.getName() + ".create();"
       + "  try {"
       + "    return __createEntityManagerFactory($$);"
       + "  } finally {"
       + "    conf.setWatcher(" + ScanContext.class.getName() + ".complete());"
       + "    MonitoredResourceManager.endConf();"
       + "  }"
       + "}");

  }

  /**
   * Cached results are keyed on the same two Hibernate class names that the skip checks look up.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[] {"org.hibernate.jpa.HibernatePersistenceProvider", "org.hibernate.ejb.HibernatePersistence"});
  }

}
