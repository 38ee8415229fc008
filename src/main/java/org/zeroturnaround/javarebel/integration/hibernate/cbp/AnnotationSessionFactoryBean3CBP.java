/*
 * Rewrites a class that declares scanPackages so that it exposes a Watcher over the roots that
 * method scans. The class gains the WatchableBuilder interface, a watcher field and its getter.
 * scanPackages is wrapped in a JrScannerContext enter/exit pair, and the roots collected on exit
 * feed WatcherUtil. Nothing changes when the Spring plugin is disabled or the method is absent.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.springframework.core.annotation.JrScannerContext;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.hibernate.WatcherUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AnnotationSessionFactoryBean3CBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Returning here keeps getDeclaredMethod below from throwing NotFoundException.
    if (isSpringPluginDisabled() || !JavassistUtil.hasDeclaredMethod(ctClass, "scanPackages")) {
      return;
    }

    // These imports let the injected source use the short names Watcher and Collection.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.watcher");

    ctClass.addInterface(cp.get(WatchableBuilder.class.getName()));
    ctClass.addField(CtField.make("private Watcher watcher;", ctClass));
    ctClass.addMethod(CtMethod.make("public Watcher getWatcher() {  return watcher;}", ctClass));
    CtMethod m = ctClass.getDeclaredMethod("scanPackages");
    // Pairs with the exit in insertAfter, whose true flag also runs it when scanPackages throws.
    m.insertBefore(JrScannerContext.class.getName() + ".enter();");
    // Collect the scanned roots and build a watcher over them
    m.insertAfter(
        "Collection roots = " + JrScannerContext.class.getName() + ".exit();" +
        "if (roots != null) {" +
        "  watcher = " + WatcherUtil.class.getName() + ".makeWatcher(roots);" +
        "}",
        true);
  }

  // The Spring plugin classes are absent when that plugin is disabled
  private boolean isSpringPluginDisabled() {
    try {
      // Touching the class literal forces loading, so a missing class surfaces here.
      JrScannerContext.class.getName();
      return false;
    } catch(NoClassDefFoundError e) {
      return true;
    }
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Keying the cache on the flag keeps bytecode processed under one plugin state from being
    // reused under the other.
    return CachingPolicy.keyOnFlags(isSpringPluginDisabled());
  }
}
