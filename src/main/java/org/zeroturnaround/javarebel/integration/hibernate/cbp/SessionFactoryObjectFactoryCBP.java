/*
 * Registers each session factory's builder with WatcherUtil before Hibernate records the factory
 * instance.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.hibernate.WatcherUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Patches SessionFactoryObjectFactory.addInstance to register the session factory's builder with {@link WatcherUtil}.
 */
public class SessionFactoryObjectFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.hibernate");

    // Passes addInstance's third argument to WatcherUtil.setBuilderOld before the method body
    // runs.
    ctClass.getDeclaredMethod("addInstance").insertBefore(WatcherUtil.class.getName() + ".setBuilderOld($3);");
  }

}
