/*
 * Makes each addInputStream call inside the portal configuration class run with
 * getConfigurationClassLoader() as the thread context class loader, and restores the previous
 * loader afterwards. The first attempt instruments readResource(Configuration, InputStream). If
 * that lookup or edit throws, the same edit is applied to newConfiguration instead. The processed
 * result is cached under a key built from the Configuration class.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PortalHibernateConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  private static final Logger log = LoggerFactory.getLogger("Hibernate");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    
    try {
      // cp.get throws NotFoundException when either parameter type is absent from the pool, which
      // also sends processing to the newConfiguration branch.
      CtClass[] params = new CtClass[] {cp.get("org.hibernate.cfg.Configuration"), cp.get("java.io.InputStream")};
      CtMethod readResourceMethod = ctClass.getDeclaredMethod("readResource", params);
      readResourceMethod.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("addInputStream".equals(m.getMethodName())) {
            // The finally block puts the saved loader back even when addInputStream throws, so the
            // thread's context loader is not left switched.
            m.replace("ClassLoader __contextClassLoader = Thread.currentThread().getContextClassLoader();" +
              "try { " +
              "  Thread.currentThread().setContextClassLoader(getConfigurationClassLoader()); " +
              "  $_ = $proceed($$);" +
              "} finally { " +
              "  Thread.currentThread().setContextClassLoader(__contextClassLoader); " +
              "}");
          }
        }
      });
    } catch (Exception e) {
      // A missing readResource raises NotFoundException, which is the expected route to the
      // fallback and is logged only at debug. Any other exception also gets a warning.
      if (!(e instanceof NotFoundException)) {
        log.warn("PortalHibernateConfigurationCBP unexpected error ", e);
      }
      
      // pre Liferay 5.2 SP5
      log.debug("pre 5.2 SP5 Liferay");
      // If newConfiguration is missing as well, getDeclaredMethod throws and the exception leaves
      // process.
      CtMethod newConfigurationMethod = ctClass.getDeclaredMethod("newConfiguration");
      newConfigurationMethod.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("addInputStream".equals(m.getMethodName())) {
            m.replace("ClassLoader __contextClassLoader = Thread.currentThread().getContextClassLoader();" +
              "try { " +
              "  Thread.currentThread().setContextClassLoader(getConfigurationClassLoader()); " +
              "  $_ = $proceed($$);" +
              "} finally { " +
              "  Thread.currentThread().setContextClassLoader(__contextClassLoader); " +
              "}");
          }
        }
      });
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Which branch runs depends on how org.hibernate.cfg.Configuration resolves in this pool, so
    // that class forms the cache key.
    return CachingPolicy.keyOnClasses(cp, new String[] {"org.hibernate.cfg.Configuration"});
  }
}
