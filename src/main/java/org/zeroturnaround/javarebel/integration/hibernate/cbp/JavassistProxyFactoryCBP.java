/*
 * Inside postInstantiate, wraps the calls to getProxyFactory and overridesEquals. While
 * ReloadContext reports a reload, values stored in ReloadInfo for persistentClass are reused
 * instead of being computed again. Outside a reload the calls run as before, and their results are
 * stored for later reloads. Nothing changes when postInstantiate is not declared.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.hibernate.ReloadContext;
import org.zeroturnaround.javarebel.integration.hibernate.ReloadInfo;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JavassistProxyFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "postInstantiate");
    if (m == null)
      return;

    m.instrument(new ExprEditor() {
    @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getProxyFactory".equals(m.getMethodName())) {
          // The lookup happens only during a reload. A null result from the original call is not
          // stored, so the next reload computes it again. The ($r) cast converts the result to the
          // call's declared return type.
          m.replace("Object result = null;" +
                  "if (" + ReloadContext.class.getName() + ".isReloading()) {" +
                  "  result = " + ReloadInfo.class.getName() + ".getProxyFactory(persistentClass);" +
                  "}" +
                  "if (result == null) {" +
                  "  result = $proceed($$);" +
                  "  if (result != null) {" +
                  "    " + ReloadInfo.class.getName() + ".putProxyFactory(persistentClass, result);" +
                  "  }" +
                  "}" +
                  "$_ = ($r) result;");
        }
        else if ("overridesEquals".equals(m.getMethodName())) {
          // The Boolean wrapper tells "nothing stored" (null) apart from a stored false. Every
          // computed result, false included, is boxed and stored.
          m.replace("Boolean result = null;" +
                  "if (" + ReloadContext.class.getName() + ".isReloading()) {" +
                  "  result = " + ReloadInfo.class.getName() + ".getOverridesEquals(persistentClass);" +
                  "}" +
                  "if (result != null) {" +
                  "  $_ = result.booleanValue();" +
                  "}" +
                  "else {" +
                  "  $_ = $proceed($$);" +
                  "  " + ReloadInfo.class.getName() + ".putOverridesEquals(persistentClass, Boolean.valueOf($_));" +
                  "}");
        }
      }});
  }
}
