/*
 * Makes the patched class a WatchableBuilder and wraps its buildSessionFactory so that every build
 * runs between MonitoredResourceManager.beginConf(this) and endConf.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HibernateServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(WatchableBuilder.class.getName()));
    // The added __buildTarget makes a rebuild through the interface go through
    // buildSessionFactory, and so through the same begin/end scope.
    ctClass.addMethod(CtMethod.make(
            "public Object __buildTarget() {" +
            "  return buildSessionFactory();" +
            "}", ctClass));
    CtMethod m = ctClass.getDeclaredMethod("buildSessionFactory");
    m.insertBefore(MonitoredResourceManager.class.getName() + ".beginConf($0);");
    // With true, the endConf call also runs when buildSessionFactory throws, like a finally block,
    // so the scope cannot stay open.
    m.insertAfter(MonitoredResourceManager.class.getName() + ".endConf();", true);
  }
}
