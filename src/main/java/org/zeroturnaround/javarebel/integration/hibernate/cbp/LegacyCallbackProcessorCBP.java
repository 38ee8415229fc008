/*
 * Caches resolveCallbacks results in ReloadInfo, keyed by the bean class and the annotation.
 * During a reload, a stored Callback array is returned instead of being resolved again.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.hibernate.ReloadContext;
import org.zeroturnaround.javarebel.integration.hibernate.ReloadInfo;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class LegacyCallbackProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "resolveCallbacks");
    if (m == null)
      return;

    cp.importPackage("org.hibernate.jpa.event.spi.jpa");
    m.addLocalVariable("__class", cp.get(Class.class.getName()));
    // The injected code depends on the target having reflectionManager, beanClass and annotation
    // in scope. A null from the cache falls through to the original body.
    m.insertBefore("__class = reflectionManager.toClass(beanClass);" +
            "if (" + ReloadContext.class.getName() + ".isReloading()) {" +
              "  Callback[] callbacks = (Callback[]) " + ReloadInfo.class.getName() +
              ".getCallbacks(__class, annotation);" +
              "  if (callbacks != null)" +
              "    return callbacks;" +
              "}");
    // Every normal return is stored, outside reloads as well, so the first reload already finds
    // results from the initial build.
    m.insertAfter(ReloadInfo.class.getName() + ".putCallbacks(__class, annotation, $_);");
  }
}
