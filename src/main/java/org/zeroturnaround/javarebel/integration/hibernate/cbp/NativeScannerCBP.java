/*
 * Edits NativeScanner.getFilesInJar so that each java.util.Map.get call result is treated as a
 * StateJarVisitor. Its hasReadFiles flag is cleared before the method goes on.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * <pre>
 * org.hibernate.ejb.packaging.NativeScanner
 * </pre>
 */
public class NativeScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    CtMethod method = ctClass.getDeclaredMethod("getFilesInJar");
    method.instrument(new ExprEditor() {
      public void edit(MethodCall methodCall) throws CannotCompileException {
        // Only calls named get that are declared on java.util.Map are replaced. Other calls in the
        // method are left unchanged.
        if ("get".equals(methodCall.getMethodName()) && "java.util.Map".equals(methodCall.getClassName())) {
          // $proceed($$) performs the original get with its arguments, and $_ keeps the returned
          // value as the call's result.
          methodCall.replace("$_ = $proceed($$);" +
            "((org.hibernate.ejb.packaging.NativeScanner.StateJarVisitor) $_).hasReadFiles = false;"
            );
        }
      }
    });
  }

}
