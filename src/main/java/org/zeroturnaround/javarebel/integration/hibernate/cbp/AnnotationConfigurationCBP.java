/*
 * Rewrites a class's bytecode so its declared addAnnotatedClass method first hands its first
 * argument to MonitoredResourceManager.registerConf before running its own body.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AnnotationConfigurationCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("addAnnotatedClass");
    // In Javassist source, $1 is the method's first parameter, and the fully qualified class name
    // lets the injected call compile without imports in the target class.
    m.insertBefore(MonitoredResourceManager.class.getName() + ".registerConf($1);");
  }

}
