package org.zeroturnaround.javarebel.integration.util;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * Stand-in for the host's javassist helpers.
 */
public class JavassistUtil {

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    try {
      ctClass.getDeclaredField(name);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  public static boolean hasDeclaredField(ClassPool cp, String className, String name) {
    CtClass ctClass = cp.getOrNull(className);
    return ctClass != null && hasDeclaredField(ctClass, name);
  }

  /** Whether the type of the named field has (or inherits) a method of that name. */
  public static boolean hasMethodOnField(CtClass ctClass, String fieldName, String methodName) {
    try {
      for (CtMethod m : ctClass.getDeclaredField(fieldName).getType().getMethods()) {
        if (m.getName().equals(methodName)) return true;
      }
    } catch (NotFoundException e) {
      // no such field or type
    }
    return false;
  }

  public static boolean hasClass(ClassPool cp, String className) {
    return cp.getOrNull(className) != null;
  }

  /** The first declared method of that name, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    CtMethod[] methods = declaredMethods(ctClass, name);
    return methods.length == 0 ? null : methods[0];
  }

  private static CtMethod[] declaredMethods(CtClass ctClass, String name) {
    try {
      return ctClass.getDeclaredMethods(name);
    } catch (NotFoundException e) {
      return new CtMethod[0];
    }
  }

  /** The declared method of that name whose descriptor starts with the given one. */
  public static CtMethod getDeclaredMethodByDescriptor(CtClass ctClass, String name, String descriptor) throws NotFoundException {
    for (CtMethod m : declaredMethods(ctClass, name)) {
      if (m.getSignature().startsWith(descriptor)) return m;
    }
    throw new NotFoundException(name + descriptor + " in " + ctClass.getName());
  }

  /** The first of the named fields that the class declares, or null (also for a null class). */
  public static CtField getFirstExistingField(CtClass ctClass, String[] names) {
    if (ctClass == null) return null;
    for (String name : names) {
      if (hasDeclaredField(ctClass, name)) {
        try {
          return ctClass.getDeclaredField(name);
        } catch (NotFoundException e) {
          // checked above
        }
      }
    }
    return null;
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return declaredMethods(ctClass, name).length > 0;
  }

  public static boolean hasDeclaredMethod(ClassPool cp, CtClass ctClass, String name, String[] parameterTypes) {
    try {
      ctClass.getDeclaredMethod(name, cp.get(parameterTypes));
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /**
   * Logs the time each call of the method takes, through the named logger: the body moves to a
   * new method that the old one calls between starting and stopping a stop watch.
   */
  public static void createMethodStopWatch(CtMethod m, String loggerName, String watchName) throws CannotCompileException, NotFoundException {
    CtClass ctClass = m.getDeclaringClass();
    CtMethod body = CtNewMethod.copy(m, "__jrTimed_" + m.getName(), ctClass, null);
    body.setModifiers(Modifier.setPrivate(body.getModifiers()));
    ctClass.addMethod(body);
    String call = body.getName() + "($$);";
    m.setBody("{ org.zeroturnaround.javarebel.StopWatch sw = org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"" + loggerName
        + "\").createStopWatch(\"" + watchName + "\");"
        + " try { " + (m.getReturnType() == CtClass.voidType ? call : "return " + call) + " } finally { sw.stop(); } }");
  }

  /**
   * Replaces every call of the named method with the given code.
   */
  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String methodName;
    private final String code;

    public MethodCallReplaceEditor(String methodName, String code) {
      this.methodName = methodName;
      this.code = code;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (methodName.equals(m.getMethodName())) {
        m.replace(code);
      }
    }
  }
}
