/*
 * Adds ReloadInfo caching to two inheritance-handling methods, keyed by entity classes resolved
 * through mappings.getReflectionManager(). determineDefaultAccessType returns a stored access type
 * when one exists and stores each result it computes. Inside getElementsToProcess, the
 * construction of any PropertyContainer is replaced by a lookup keyed on the pair of classes, and
 * a newly built container is stored. Each patch is skipped when its method is not declared.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.hibernate.ReloadInfo;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class InheritanceStateCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    patchDetermineDefaultAccessType(cp, ctClass);
    patchGetElementsToProcess(ctClass);
  }

  private void patchDetermineDefaultAccessType(ClassPool cp, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "determineDefaultAccessType");
    if (m == null)
      return;

    // The return type is read from the method, so the cast in the injected code matches whatever
    // access-type class this Hibernate version uses.
    String accessType = m.getReturnType().getName();

    // The local variable is shared by the insertBefore and insertAfter code, so the value is
    // stored under the same Class that was looked up on entry.
    m.addLocalVariable("__class", cp.get(Class.class.getName()));
    // The injected code depends on the target having a mappings field and a clazz parameter. A
    // non-null stored value returns early, which skips both the original body and the store in
    // insertAfter.
    m.insertBefore("__class = mappings.getReflectionManager().toClass(clazz);" +
            accessType + " t = (" + accessType + ")" + ReloadInfo.class.getName() +
            ".getDefaultAccessType(__class);" +
            "if (t != null) {" +
              "  return t;" +
            "}");
    // $_ holds the value being returned, and without the asFinally flag this store runs only on a
    // normal return.
    m.insertAfter(ReloadInfo.class.getName() + ".putDefaultAccessType(__class, $_);");
  }

  private void patchGetElementsToProcess(CtClass ctClass) throws CannotCompileException {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "getElementsToProcess");
    if (m == null)
      return;

    m.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // The match is on a class-name suffix, so any class ending in PropertyContainer is
        // affected. The key is its first two constructor arguments ($1, $2) converted to Class.
        if (e.getClassName().endsWith("PropertyContainer")) {
          // On a miss, $proceed runs the original constructor and the result is stored, so a later
          // call with the same class pair gets that same instance.
          e.replace("Class c1 = mappings.getReflectionManager().toClass($1);" +
                  "Class c2 = mappings.getReflectionManager().toClass($2);" +
                  e.getClassName() + " pc = (" + e.getClassName() + ")" + ReloadInfo.class.getName() +
                  ".getPropertyContainer(c1, c2);" +
                  "if (pc != null) {" +
                    "  $_ = pc;" +
                  "}" +
                  "else {" +
                    "  $_ = $proceed($$);" +
                    "  " + ReloadInfo.class.getName() + ".putPropertyContainer(c1, c2, $_);" +
                  "}");
        }
      }
    });
  }
}
