package org.zeroturnaround.javarebel.integration.hibernate;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Rewrites the class's addAnnotatedClass so that each class passed in is reported to the resource
 * manager before the original body runs.
 */
public class AnnotationConfigurationCBP extends JavassistClassBytecodeProcessor {

  static Class monitoredResourceManagerClass;

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    CtMethod m = ctClass.getDeclaredMethod("addAnnotatedClass");
    // The manager class is resolved here only so its name is spelled in the injected source, and
    // the result is cached in the static field after the first lookup.
    m.insertBefore(new StringBuffer().append(
        (monitoredResourceManagerClass == null ? monitoredResourceManagerClass = classForName("org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager")
            : monitoredResourceManagerClass).getName())
        .append(".registerConf($1);").toString()); 
  }

  @SuppressWarnings("rawtypes") 
  static Class classForName(String className) {
    try {
      return Class.forName(className); 
    } catch (ClassNotFoundException e) {
      // A class that cannot be found is rethrown as an Error with the original exception as its
      // cause, so callers need not declare a checked exception.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); 
    } 
  }
}
