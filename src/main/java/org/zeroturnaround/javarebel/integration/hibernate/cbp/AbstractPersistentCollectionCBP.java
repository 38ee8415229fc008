/*
 * Appends a trace log to unsetSession in the processed class; whenever that method returns true,
 * the Hibernate logger records a new Throwable, which shows the caller's stack.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractPersistentCollectionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // $_ is unsetSession's boolean result. The package import lets the inserted code use the short
    // name LoggerFactory.
    CBPs.process(cp, ctClass).importPackage("org.zeroturnaround.javarebel").insertAfter("unsetSession",
        "if ($_) {" +
        "  LoggerFactory.getLogger(\"Hibernate\").trace(\"Set session to null from: \", new Throwable());" +
        "}"
    );
  }

}
