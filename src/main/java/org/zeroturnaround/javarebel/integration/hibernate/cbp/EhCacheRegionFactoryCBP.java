/*
 * Adds jrRestart, through the JrRegionFactory interface, to region factory classes that declare
 * start(Settings, Properties). jrRestart calls start again with its arguments only while the
 * manager field is null, so a factory that still holds a manager is not started twice.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.hibernate.JrRegionFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EhCacheRegionFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    // A class without this exact signature is returned unchanged and gains neither the interface
    // nor the method, since the method body calls start(Settings, Properties) and would not
    // compile without it.
    if (!JavassistUtil.hasDeclaredMethod(cp, clazz, "start", new String[] {"org.hibernate.cfg.Settings", "java.util.Properties"})) {
      return; // no start(Settings, Properties) to call
    }
    clazz.addInterface(cp.get(JrRegionFactory.class.getName()));
    clazz.addMethod(CtMethod.make(
        "public void jrRestart(org.hibernate.cfg.Settings settings, java.util.Properties properties) {" +
        // start again only when there is no manager
        "  if (manager == null) {" +
        "    start(settings, properties);" +
        "  }" +
        "}", clazz));
  }
}
