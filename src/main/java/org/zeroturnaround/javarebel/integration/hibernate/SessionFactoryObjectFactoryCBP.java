package org.zeroturnaround.javarebel.integration.hibernate;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Bytecode processor for Hibernate with contextual reloads.
 */
public class SessionFactoryObjectFactoryCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.hibernate");
    cp.importPackage("org.hibernate.cfg");

    cp.importPackage("java.net");

    // addInstance is looked up by name alone, and its third argument must be the SessionFactory.
    CtMethod m = ctClass.getDeclaredMethod("addInstance");
    
    // the session factory is wrapped before the instance is registered
    
    m.insertBefore("$3 = (SessionFactory) " + HibernateWrapper.class.getName() + ".wrap($3);");
  }
}
