package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.NotFoundException;

/**
 * Stand-in for the host's fluent helper for patching one class.
 */
public class CBPs {

  private final ClassPool cp;
  private final CtClass ctClass;

  private CBPs(ClassPool cp, CtClass ctClass) {
    this.cp = cp;
    this.ctClass = ctClass;
  }

  public static CBPs process(ClassPool cp, CtClass ctClass) {
    return new CBPs(cp, ctClass);
  }

  public CBPs importPackage(String packageName) {
    cp.importPackage(packageName);
    return this;
  }

  /** Adds the code at the end of every declared method of that name. */
  public CBPs insertAfter(String methodName, String code) throws CannotCompileException, NotFoundException {
    for (CtMethod m : ctClass.getDeclaredMethods(methodName)) {
      m.insertAfter(code);
    }
    return this;
  }

  /** Adds the code at the end of every constructor that calls a super constructor. */
  public CBPs insertAfterLeafCtors(String code) throws CannotCompileException {
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (c.callsSuper()) c.insertAfter(code);
    }
    return this;
  }
}
