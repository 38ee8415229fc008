/*
 * Changes how the processed class builds its session factory, so the build is recorded and can be
 * repeated. The original buildSessionFactory body is kept as __buildSessionFactory. The replaced
 * method runs that body between MonitoredResourceManager.beginConf and endConf, then stores a
 * HibernateWrapper-wrapped result in the sessionFactory field. __buildTarget implements
 * ReloadingProxyFactory.Builder by rerunning the original build.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloadingProxyFactory;

/**
 * Bytecode processor that makes the session factory rebuildable and wraps it.
 */
public class HibernateJBossCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.springframework.orm.hibernate3");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.springframework.util");
    cp.importPackage("org.hibernate");

    ctClass.addInterface(cp.get(ReloadingProxyFactory.Builder.class.getName()));

    
    CtMethod m = ctClass.getDeclaredMethod("buildSessionFactory");
    // The copy must be taken before setBody; copying afterwards would give __buildSessionFactory
    // the new body, which calls itself.
    CtMethod mCopy = CtNewMethod.copy(m, "__buildSessionFactory", ctClass, null);
    ctClass.addMethod(mCopy);

    // the original body runs as __buildSessionFactory while configuration is recorded,
    // then the built session factory is replaced with a wrapped one

    m.setBody("{" +
        MonitoredResourceManager.class.getName() + ".beginConf($0);" +
        "try {" +
        "  __buildSessionFactory();" +
        "}" +
        "finally {" +
        "  " + MonitoredResourceManager.class.getName() + ".endConf();" +
        "}" +
        "sessionFactory = (SessionFactory) HibernateWrapper.wrap($0, sessionFactory);" +
        "}");

    // Calls the copied original directly, so no beginConf/endConf runs and the returned
    // sessionFactory is not wrapped.
    ctClass.addMethod(CtMethod.make(
        "public Object __buildTarget() {\n" +
        "    __buildSessionFactory();\n" +
        "    return sessionFactory;" +
        "  }",
        ctClass));
    
  }

}
