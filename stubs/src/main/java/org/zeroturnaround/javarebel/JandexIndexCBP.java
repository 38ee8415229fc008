package org.zeroturnaround.javarebel;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Stand-in for the host's own change to Jandex's org.jboss.jandex.Index: it adds
 * updateIndex(Object), through which a kept index takes the content of a newer one.
 */
class JandexIndexCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    StringBuilder body = new StringBuilder("public void updateIndex(Object newer) {"
        + "  " + ctClass.getName() + " n = (" + ctClass.getName() + ") newer;");
    for (CtField f : ctClass.getDeclaredFields()) {
      if (Modifier.isStatic(f.getModifiers())) continue;
      f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
      body.append("  ").append(f.getName()).append(" = n.").append(f.getName()).append(";");
    }
    ctClass.addMethod(CtMethod.make(body.append("}").toString(), ctClass));
  }
}
