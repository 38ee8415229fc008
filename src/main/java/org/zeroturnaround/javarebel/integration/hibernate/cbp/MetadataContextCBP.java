/*
 * Patches populateStaticMetamodel so that a reload skips it unless an earlier run found a static
 * metamodel class. Each call named forName inside the method that returns normally sets that
 * marker in ReloadInfo. The method is also timed with a stopwatch.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.hibernate.ReloadContext;
import org.zeroturnaround.javarebel.integration.hibernate.ReloadInfo;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class MetadataContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "populateStaticMetamodel");
    if (m == null)
      return;

    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Hibernate\");", ctClass));

    // Outside a reload this check always passes through. During a reload it returns early when no
    // metamodel class was ever found.
    m.insertBefore("if (" + ReloadContext.class.getName() + ".isReloading() && !" +
            ReloadInfo.class.getName() + ".hasStaticMetamodelClass()) {" +
            "  jrLogger.trace(\"Skip building static metamodel during reload because it wasn't present before reload.\");" +
            "  return;" +
            "}");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("forName".equals(m.getMethodName())) {
          // The marker is set after the call returns, so a forName that throws, for example when
          // the class is absent, leaves the flag unset.
          m.replace("$_ = $proceed($$);" + ReloadInfo.class.getName() + ".foundStaticMetamodelClass();");
        }
      }
    });

    // Timing is attached last, after the entry check and the forName rewrite are already in place.
    JavassistUtil.createMethodStopWatch(m, "Hibernate", "Hibernate#populateStaticMetamodel");
  }
}
