/*
 * Makes the processed class a ReloadingProxyFactory.Builder whose __buildTarget calls
 * buildSessionFactory. That method is then bracketed with MonitoredResourceManager.beginConf($0)
 * at entry and endConf at exit.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloadingProxyFactory;

/**
 * Bytecode processor for Hibernate with contextual reloads.
 */
public class HibernateServiceCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.springframework.orm.hibernate3");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.springframework.util");
    cp.importPackage("org.hibernate");

    ctClass.addInterface(cp.get(ReloadingProxyFactory.Builder.class.getName()));
    // Because this goes through the instrumented buildSessionFactory, every rebuild is bracketed
    // too.
    ctClass.addMethod(CtMethod.make(
        "public Object __buildTarget() {\n" +
        "    return buildSessionFactory();\n" +
        "  }", ctClass));

    
    CtMethod m = ctClass.getDeclaredMethod("buildSessionFactory");
    m.insertBefore(MonitoredResourceManager.class.getName() + ".beginConf($0);");

    m = ctClass.getDeclaredMethod("buildSessionFactory");
    // The true flag runs the inserted code as a finally block, so endConf is also called when the
    // build throws and each beginConf is matched.
    m.insertAfter(MonitoredResourceManager.class.getName() + ".endConf();", true);
  }

}
