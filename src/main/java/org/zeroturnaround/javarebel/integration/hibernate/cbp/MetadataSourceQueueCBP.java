/*
 * Within orderAndFillHierarchy, replaces each construction of java.util.ArrayList with a
 * CustomList built from the same arguments. It also adds stopwatch timing, under the Hibernate
 * label, to four queue-processing methods. Methods not declared on the class are skipped.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import java.util.ArrayList;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.hibernate.CustomList;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class MetadataSourceQueueCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "orderAndFillHierarchy");
    if (m != null) {
      m.instrument(new ExprEditor() {
        @Override
        public void edit(NewExpr e) throws CannotCompileException {
          // The match is on the exact class name, so ArrayList subclasses and other list types
          // keep their construction. $$ passes the original constructor arguments unchanged.
          if (ArrayList.class.getName().equals(e.getClassName())) {
            e.replace("$_ = new " + CustomList.class.getName() + "($$);");
          }
        }
      });
    }

    addPerfLogging(ctClass);
  }

  /**
   * All four names are handled the same way; any that this version lacks are simply skipped.
   */
  private static void addPerfLogging(CtClass ctClass) throws CannotCompileException, NotFoundException {
    addPerfLogging(ctClass, "processMetadata");
    addPerfLogging(ctClass, "syncAnnotatedClasses");
    addPerfLogging(ctClass, "processHbmXmlQueue");
    addPerfLogging(ctClass, "processAnnotatedClassesQueue");
  }

  /**
   * The JavassistUtil lookup returns null for a method that is not declared, so a missing name
   * adds no timing and raises no error.
   */
  private static void addPerfLogging(CtClass ctClass, String methodName) throws CannotCompileException, NotFoundException {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, methodName);
    if (m != null) {
      JavassistUtil.createMethodStopWatch(m, "Hibernate", "Hibernate#" + methodName);
    }
  }
}
