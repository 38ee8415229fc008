package org.zeroturnaround.javarebel.integration.hibernate;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Bytecode processor that makes the session factory rebuildable and wraps it.
 */
public class HibernateJBossCBP extends JavassistClassBytecodeProcessor {

  static Class builderClass;
 
  static Class monitoredResourceManagerClass;

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.springframework.orm.hibernate3");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.springframework.util");
    cp.importPackage("org.hibernate");

    // Implementing the Builder interface lets a reloading proxy call __buildTarget to get a fresh
    // session factory.
    ctClass.addInterface(cp.get((builderClass == null ? builderClass = classForName("org.zeroturnaround.javarebel.integration.util.ReloadingProxyFactory$Builder") : builderClass).getName()));

    
    CtMethod m = ctClass.getDeclaredMethod("buildSessionFactory");
    // The copy keeps the original build logic, so the rebuilt body and __buildTarget can both call
    // it without running the wrapping step again.
    CtMethod mCopy = CtNewMethod.copy(m, "__buildSessionFactory", ctClass, null);
    ctClass.addMethod(mCopy);

    // the original body runs as __buildSessionFactory while configuration is recorded,
    // then the built session factory is replaced with a wrapped one

    m.setBody(new StringBuffer().append("{").append(
        (monitoredResourceManagerClass == null ? monitoredResourceManagerClass = classForName("org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager")
            : monitoredResourceManagerClass).getName()).append(".beginConf($0);")
        .append("try {").append("  __buildSessionFactory();").append("}")
        .append("finally {").append("  ").append(
            (monitoredResourceManagerClass == null ? monitoredResourceManagerClass = classForName("org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager")
                : monitoredResourceManagerClass).getName()).append(
            ".endConf();")
        .append("}")
        .append("sessionFactory = (SessionFactory) HibernateWrapper.wrap($0, sessionFactory);")
        .append("}").toString());

    // This rebuild runs the original logic directly, with no beginConf or endConf and no wrapping,
    // and returns the raw sessionFactory field.
    ctClass.addMethod(CtMethod.make(new StringBuffer().append(
        "public Object __buildTarget() {\n").append("    __buildSessionFactory();\n")
        .append("    return sessionFactory;").append("  }").toString(),
        ctClass));
    
  }

 
  @SuppressWarnings("rawtypes")
  static Class classForName(String p0) {
    try {
      return Class.forName(p0);
    } catch (ClassNotFoundException e) {
      // The missing class is rethrown as an Error whose cause is the original lookup failure.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
