package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Logs a stack trace when a proxy is detached from its session, as AbstractPersistentCollectionCBP
 * does for collections.
 */
public class AbstractLazyInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // importPackage lets the inserted source name LoggerFactory without its package. The new
    // Throwable puts the calling stack into a trace-level message, which shows only at trace
    // level.
    CBPs.process(cp, ctClass).importPackage("org.zeroturnaround.javarebel").insertAfter("unsetSession",
        "LoggerFactory.getLogger(\"Hibernate\").trace(\"Set proxy session to null from: \", new Throwable());"
    );
  }

}
