/*
 * Injects code at the start of a class's getScanner method that passes the class's tl to the
 * builder returned by MonitoredResourceManager.getConf(), skipping that call when the builder is
 * null.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HackCEMFBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports are registered before the inserted source is compiled, so its unqualified
    // class names resolve.
    cp.importPackage("org.hibernate");
    cp.importPackage("org.hibernate.ejb");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");

    try {
      // The inserted cast requires getConf() to return either a JrEjb3ConfigurationBuilder or
      // null.
      ctClass.getDeclaredMethod("getScanner").insertBefore("JrEjb3ConfigurationBuilder b = (JrEjb3ConfigurationBuilder) MonitoredResourceManager.getConf();" +
          "if (b != null) {" +
          "  b.setupHackTL(tl);" +
          "}");
    }
    catch (CannotCompileException e) {
      // the class is left unpatched
    }
  }
}
