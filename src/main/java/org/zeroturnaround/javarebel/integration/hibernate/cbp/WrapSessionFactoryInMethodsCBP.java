/*
 * Wraps each buildSessionFactory call made inside the processed class's declared methods, so every
 * factory built there is also passed to WatcherUtil.setBuilderOld before the caller receives it.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.hibernate.WatcherUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WrapSessionFactoryInMethodsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This import lets the replacement source refer to org.hibernate types unqualified.
    cp.importPackage("org.hibernate");

    // pass every built session factory on to WatcherUtil.
    CtMethod[] declaredMethods = ctClass.getDeclaredMethods();
    for (int i = 0; i < declaredMethods.length; i++) {
      CtMethod ctMethod = declaredMethods[i];
      // Only declared methods are instrumented, so calls made in constructors or inherited methods
      // are left as they are.
      ctMethod.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("buildSessionFactory".equals(m.getMethodName())) {
            // Matching is by method name alone, so any buildSessionFactory call is wrapped.
            // Assigning $proceed($$) to $_ keeps the caller's result unchanged.
            m.replace("$_ = $proceed($$);" + WatcherUtil.class.getName() + ".setBuilderOld($_);");
          }
        }
      });
    }
  }


}
