package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the persistence context use the newest collection persister after a reload wherever it
 * reads a collection entry's loaded persister, as CollectionsCBP does for collection updates.
 */
public class StatefulPersistenceContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected code name classes of that package without qualification.
    cp.importPackage("org.zeroturnaround.javarebel.integration.hibernate");
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      // Every declared method is rewritten, so a method added later that reads the loaded
      // persister is covered too.
      m.instrument(CollectionsCBP.followReloadedPersister());
    }
  }
}
