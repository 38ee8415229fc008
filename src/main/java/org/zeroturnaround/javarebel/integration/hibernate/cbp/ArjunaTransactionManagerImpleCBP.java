/*
 * Patches suspend() on the processed class so it returns null without running its body while
 * ORBManager reports it is not initialised, but only when ORBManager can be found in the class
 * pool.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes TransactionManagerImple.suspend() return null while the ORB is not initialised.
 */
public class ArjunaTransactionManagerImpleCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The injected code names ORBManager directly and would not compile without it, so the class
    // is left unchanged when it is absent.
    if (classPool.getOrNull("com.arjuna.ats.internal.jts.ORBManager") == null) return;
    try {
      ctClass.getDeclaredMethod("suspend").insertBefore(
          "if (!com.arjuna.ats.internal.jts.ORBManager.isInitialised()) {"
          + " return null;"
          + "}"
      );
    } catch (CannotCompileException ex) {
      LoggerFactory.getLogger("Hibernate").warn("Error occurred while fixing suspend() in TransactionManagerImple. " + ex.getMessage());
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    // The output depends on whether ORBManager is present, so cached results are keyed on that
    // class.
    return CachingPolicy.keyOnClasses(cp, "com.arjuna.ats.internal.jts.ORBManager");
  }
}
