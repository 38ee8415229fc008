/*
 * Makes each named query definition log its name and string form once construction finishes.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Logs every named query definition as it is constructed.
 */
public class NamedQueryDefinitionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    CtConstructor constructors[] = ctClass.getDeclaredConstructors();

    for (int i = 0; i < constructors.length; i++) {
      CtConstructor ctConstructor = constructors[i];
      // Only constructors that call super get the log line, so a constructor that delegates
      // through this(...) does not log a second time.
      if (ctConstructor.callsSuper()) {
        // The name field and toString are read from the finished instance.
        ctConstructor.insertAfter("LoggerFactory.getLogger(\"Hibernate\").info(\"found named query \" + name + \" \" + toString());");
      }
    }

  }

}
