/*
 * Adds a logger field and edits getConfigurationClassLoader so that each of its
 * getContextClassLoader calls logs the call target and the returned loader. Each log entry
 * includes a stack trace showing who asked.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PortletHibernateConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // This import lets the injected field initializer use Logger and LoggerFactory by their short
    // names.
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // add a logger field used to report the received class loader
    ctClass.addField(CtField.make("private Logger _log = LoggerFactory.getLogger(\"Liferay-JR-6147\");", ctClass));

    CtMethod getConfigurationClassLoaderMethod = ctClass.getDeclaredMethod("getConfigurationClassLoader");
    getConfigurationClassLoaderMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Only calls named getContextClassLoader are replaced. Every other call in
        // getConfigurationClassLoader keeps its original bytecode.
        if (m.getMethodName().equals("getContextClassLoader")) {
          // $0 is the object the call was made on, and $_ is the loader it returned. The new
          // Exception is passed only so the log records a stack trace, and nothing is thrown.
          m.replace("$_ = $proceed($$);" +
            "_log.info($0 + \" received CL \" + $_, new Exception());");
        }
      }
    });
  }
}
