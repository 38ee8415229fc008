package org.zeroturnaround.javarebel.integration.hibernate;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Bytecode processor for Hibernate with contextual reloads.
 */
public class SessionFactoryObjectFactoryCBP extends JavassistClassBytecodeProcessor {

  static Class hibernateWrapperClass;

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.hibernate");
    cp.importPackage("org.hibernate.cfg");

    cp.importPackage("java.net");

    // addInstance is looked up by name alone, and its third argument must be the SessionFactory.
    CtMethod m = ctClass.getDeclaredMethod("addInstance");
    
    // the session factory is wrapped before the instance is registered
    
    m.insertBefore(new StringBuffer().append("$3 = (SessionFactory) ")
        .append((hibernateWrapperClass == null ? hibernateWrapperClass = classForName("org.zeroturnaround.javarebel.integration.hibernate.HibernateWrapper")
            : hibernateWrapperClass).getName()).append(".wrap($3);").toString());  
  }
  
  @SuppressWarnings("rawtypes") 
  static Class classForName(String className) {
    try {
      return Class.forName(className); 
    } catch (ClassNotFoundException e) {
      // A missing class is rethrown as an Error that keeps the original exception as its cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); 
    } 
  }
}
