/*
 * Makes the processed class loader a ClassResourceSource whose three lookup methods always return
 * null, so it supplies no classes or resources through that interface. Each instance registers
 * itself with IntegrationFactory when constructed, with plugins and reloading disabled for it, and
 * unregisters itself when destroy is called.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AggregatedClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    clazz.addInterface(cp.get(ClassResourceSource.class.getName()));

    // register details and disable plugins
    for (CtConstructor cc : clazz.getDeclaredConstructors()) {
      // Only super-calling constructors are instrumented, so an instance built through this()
      // registers once. insertAfter runs the registration after the constructor body has finished.
      if (cc.callsSuper()) {
        cc.insertAfter(
          "  IntegrationFactory.getInstance().registerClassLoader(this, this);" +
          "  IntegrationFactory.getInstance().disablePlugins(this);" +
          "  IntegrationFactory.getInstance().disableReloading(this);"
        );
      }
    }
    // Inserted at the start, so unregistering happens before any of destroy's own code runs.
    clazz.getDeclaredMethod("destroy").insertBefore(
        "IntegrationFactory.getInstance().unregisterClassLoader(this);"
    );

    clazz.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
    "  return null;" +
    "}", clazz));
    clazz.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {" +
    "  return null;" +
    "}", clazz));
    clazz.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
    "  return null;" +
    "}", clazz));
  }

}
