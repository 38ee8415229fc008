/*
 * Adds a call at the start of addAnnotatedClass in the processed class, so that its first argument
 * is passed to MonitoredResourceManager.registerConf before the original body runs.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AnnotationConfigurationCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    CtMethod m = ctClass.getDeclaredMethod("addAnnotatedClass");
    // $1 is the first parameter, and insertBefore prepends the call to the existing body.
    m.insertBefore(MonitoredResourceManager.class.getName() + ".registerConf($1);");
  }
}
