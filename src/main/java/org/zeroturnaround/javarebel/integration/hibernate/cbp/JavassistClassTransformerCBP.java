package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes Hibernate's class enhancer leave a class that is being redefined as it is: enhancing adds
 * fields and interfaces, which a redefinition cannot take.
 */
public class JavassistClassTransformerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // doTransform(ClassLoader, String, Class classBeingRedefined, ProtectionDomain, byte[])
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "doTransform");
    // Classes without doTransform are left unpatched.
    if (m == null)
      return;

    // $3 is classBeingRedefined and $5 the class file bytes. A redefinition gets its bytes back
    // untouched, while a first load, where $3 is null, is still enhanced.
    m.insertBefore("if ($3 != null) return $5;");
  }
}
