package org.zeroturnaround.javarebel.integration.hibernate;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Bytecode processor for Hibernate with contextual reloads.
 */
public class HibernateServiceCBP extends JavassistClassBytecodeProcessor {

  static Class builderClass;
 
  static Class monitoredResourceManagerClass;

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.springframework.orm.hibernate3");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.springframework.util");
    cp.importPackage("org.hibernate");

    // The Builder interface lets a reloading proxy rebuild the target through __buildTarget.
    ctClass.addInterface(cp.get((builderClass == null ? builderClass = classForName("org.zeroturnaround.javarebel.integration.util.ReloadingProxyFactory$Builder") : builderClass).getName()));
    // __buildTarget calls the instrumented buildSessionFactory, so a rebuild also goes through
    // beginConf and endConf.
    ctClass.addMethod(CtMethod.make(new StringBuffer().append(
        "public Object __buildTarget() {\n")
        .append("    return buildSessionFactory();\n")
        .append("  }").toString(), ctClass));

    
    CtMethod m = ctClass.getDeclaredMethod("buildSessionFactory");
    // beginConf is passed $0, the instance being built, and it runs before any original code.
    m.insertBefore(new StringBuffer().append((monitoredResourceManagerClass == null ? monitoredResourceManagerClass = classForName("org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager")
        : monitoredResourceManagerClass).getName()).append(
        ".beginConf($0);").toString());

    m = ctClass.getDeclaredMethod("buildSessionFactory");
    // With the second argument true, endConf also runs when the build throws, so a failed build
    // does not leave configuration recording open.
    m.insertAfter(new StringBuffer().append((monitoredResourceManagerClass == null ? monitoredResourceManagerClass = classForName("org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager")
        : monitoredResourceManagerClass).getName()).append(
        ".endConf();").toString(), true);
  }

 
  @SuppressWarnings("rawtypes")
  static Class classForName(String p0) {
    try {
      return Class.forName(p0);
    } catch (ClassNotFoundException e) {
      // A missing class is rethrown as an Error that keeps the original exception as its cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
