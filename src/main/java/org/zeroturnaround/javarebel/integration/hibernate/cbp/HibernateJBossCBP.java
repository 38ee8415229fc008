/*
 * Makes Hibernate's JBoss session-factory bean a `WatchableBuilder`. The original
 * `buildSessionFactory` body moves to `__buildSessionFactory`, and the new body calls it between
 * `beginConf` and `endConf`, then registers the builder and its `sessionFactory` with
 * `WatcherUtil`. `__buildTarget` runs that wrapper and returns the new factory.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.hibernate.WatcherUtil;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HibernateJBossCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.hibernate");

    ctClass.addInterface( cp.get( WatchableBuilder.class.getName() ) );

    CtMethod methodBuildSessionFactory = ctClass.getDeclaredMethod( "buildSessionFactory" );
    // The original body is kept as __buildSessionFactory for the new wrapper to call.
    CtMethod methodCopy  = CtNewMethod.copy( methodBuildSessionFactory,
          "__buildSessionFactory", ctClass, null );
    // The copy is taken before `setBody`, so `__buildSessionFactory` keeps the original body and
    // the wrapper does not call itself.
    ctClass.addMethod( methodCopy );
    // `endConf` runs in `finally` even when the build throws, while `setBuilder` is reached only
    // after a successful build and reads the `sessionFactory` field that the original body set.
    methodBuildSessionFactory.setBody(
        "{" +
        "  " + MonitoredResourceManager.class.getName() + ".beginConf($0);" +
        "  try {" +
        "    __buildSessionFactory();" +
        "  } finally {" +
        "    " + MonitoredResourceManager.class.getName() + ".endConf();" +
        "  }" +
        "  " + WatcherUtil.class.getName() + ".setBuilder($0, sessionFactory, null);" +
        "}" );
    // A rebuild goes through the rewritten method, so the bean stays the factory's builder.
    ctClass.addMethod( CtMethod.make(
        "public Object __buildTarget() {" +
        "  buildSessionFactory();" +
        "  return sessionFactory;" +
        "}", ctClass ) );
  }

}
