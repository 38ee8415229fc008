/*
 * Decides per class, at processing time, whether close gets an early exit, by checking a
 * configuration flag and the class's fields. getCachingPolicy keys cached results on that same
 * flag, so output built with the flag off is not reused with it on.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * With rebel.enable_test_hacks set, close() returns early on an empty pool
 * in versions without a "stopped" field.
 */
public class DriverManagerConnectionProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The presence of a field named stopped is the only test: a class that declares it is left
    // untouched.
    boolean hibernate3 = !JavassistUtil.hasDeclaredField(ctClass, "stopped");
    if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks") && hibernate3) {
      // The inserted check reads this.pool, so it compiles only for classes that have a pool
      // field.
      ctClass.getDeclaredMethod("close").insertBefore("if (this.pool.isEmpty()) return;");
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader loader) {
    return CachingPolicy.keyOnFlags(ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks"));
  }
}
