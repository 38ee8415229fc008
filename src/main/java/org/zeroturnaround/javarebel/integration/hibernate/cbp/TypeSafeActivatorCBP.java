/*
 * Patches a class so that validation metadata is reused across calls. getValidatorFactory returns
 * the factory held by ReloadInfo when one exists, and otherwise stores the factory it builds.
 * Inside applyDDL, each getConstraintsForClass call first looks in ReloadInfo for a BeanDescriptor
 * for that argument, and only computes and stores one on a miss. When javax.validation is absent,
 * the class is left untouched.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.hibernate.ReloadInfo;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * This CBP reuses the last remembered
 * validator factory and its BeanDescriptors.
 */
public class TypeSafeActivatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Without this check, the injected snippets that name javax.validation types would fail to
    // compile.
    if (cp.getOrNull("javax.validation.ValidatorFactory") == null) {
      return; // not present
    }

    // getValidatorFactory
    cp.importPackage(ReloadInfo.class.getName());
    CtMethod m = ctClass.getDeclaredMethod("getValidatorFactory");
    // $_ is the value being returned, so a factory built by the original body is handed to
    // ReloadInfo.
    m.insertAfter("ReloadInfo.setValidatorFactory($_);");
    m.insertBefore("javax.validation.ValidatorFactory result = (javax.validation.ValidatorFactory) ReloadInfo.getValidatorFactory();" +
                                    "if (result != null) {" +
                                    "  return result;" +
                                    "}");

    // applyDDL
    for (CtMethod method : ctClass.getDeclaredMethods("applyDDL")) {
      method.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getConstraintsForClass".equals(m.getMethodName())) {
            // $1 is the class passed to getConstraintsForClass, and $proceed($$) makes the
            // original call with the original arguments. The result is cached under that class, so
            // later calls for the same class skip the original lookup.
            m.replace("javax.validation.metadata.BeanDescriptor bd = (javax.validation.metadata.BeanDescriptor)" +
                                     ReloadInfo.class.getName() + ".getBeanDescriptor($1);" +
                              "if (bd == null) {" +
                              "  bd = $proceed($$);" +
                              "  " + ReloadInfo.class.getName() + ".putBeanDescriptor($1, bd);" +
                              "}" +
                              "$_ = bd;");
          }
        }
      });
    }
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Processed output is cached per availability of the javax.validation.ValidatorFactory class,
    // matching the presence check in process.
    return CachingPolicy.keyOnClasses(cp, new String[]{"javax.validation.ValidatorFactory"});
  }
}
