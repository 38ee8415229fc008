/*
 * Instruments a Hibernate configuration class so that a ReplayRecorder, kept in an added field,
 * captures how the object was built and configured. Each constructor creates the recorder from its
 * reflective Constructor and arguments. Public methods with configuring name prefixes then report
 * entry and exit to it whenever the field is non-null. Both kinds of hook find themselves through
 * a Class[] named cls built by buildArgsBuffer, and addFile(File) is also made to skip files the
 * Spring helper rejects.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtPrimitiveType;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Records construction and configuring calls on the Hibernate configuration with a ReplayRecorder.
 */
public class ConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Hibernate"); 

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.hibernate");
    cp.importPackage("org.zeroturnaround.javarebel.spring");
    // A class not named Configuration gets the field on its direct superclass instead, so the
    // hooks below refer to an inherited field.
    if ("Configuration".equals(ctClass.getSimpleName())) {
      ctClass.addField(CtField.make("protected transient ReplayRecorder jrRecorder;", ctClass));      
    } else {
      CtClass conf = ctClass.getSuperclass();
      conf.addField(CtField.make("protected transient ReplayRecorder jrRecorder;", conf));
    }

    CtConstructor[] constructors = ctClass.getConstructors();
    for (CtConstructor c : constructors) {
      StringBuilder buffer = buildArgsBuffer(c.getParameterTypes())
        .append("jrRecorder = new ReplayRecorder(")
        .append(ctClass.getName())
        .append(".class.getDeclaredConstructor(cls), $args);");
      // Creation goes at the end of each constructor, so the recorder holds the constructor found
      // through cls and the arguments it received.
      c.insertAfter(buffer.toString());
    }

    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (CtMethod m : methods) {
      // Non-public methods are never recorded, and a NotFoundException while instrumenting one
      // method skips only that method.
      if (Modifier.isPublic(m.getModifiers())) {
        try {
          addRecording(ctClass, m);
        } catch (NotFoundException e) {
          log.warn("skipping recorder instrumentation on Configuration#" + m.getName() + ": " + e.getMessage());
        }
      }
    }
    
    // cp.get throws NotFoundException when the Spring helper is absent, and a missing
    // addFile(File) does the same; both land in the catch below.
    try {
      // for spring
      cp.get("org.zeroturnaround.javarebel.spring.LocalSessionFactoryBeanHelper");
      CtMethod addFile = ctClass.getDeclaredMethod("addFile", 
          new CtClass[] { cp.get(File.class.getName()) });
      // A rejected file makes addFile return the configuration itself ($0) without processing it.
      addFile.insertBefore("if (!LocalSessionFactoryBeanHelper.accept($1)) { "
          + "  return $0; }");
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("Hibernate").info(
          "addFile(File file) not patched for {} cause: {} ", ctClass.getName(), e.getMessage());
    }
    
  }

  public static void addRecording(CtClass ctClass, CtMethod m) throws CannotCompileException, NotFoundException {
    String name = m.getName();
    // Only names with one of these prefixes get hooks; for example, addResource matches but
    // getProperties does not.
    if (name.startsWith("add")
        || name.startsWith("configure")
        || name.startsWith("merge")
        || name.startsWith("scan") 
        || name.startsWith("set")
        || name.startsWith("buildSessionFactory")) {

      CtClass[] params = m.getParameterTypes();
      m.insertBefore(
          buildArgsBuffer(params)
          .append("if (jrRecorder != null) jrRecorder.methodEnter(")
          .append(ctClass.getName())
          .append(".class.getDeclaredMethod(\"")
          .append(name)
          .append("\", cls), $args);")
          .toString()
      );
      // Runs before the recording: a stream is read once, so the call gets, and the recorder keeps,
      // a copy that a replay can read again.
      if (params.length > 0 && InputStream.class.getName().equals(params[0].getName())) {
        m.insertBefore("if (jrRecorder != null) $1 = ReplayRecorder.replayable($1);");
      }
      // The true flag makes the exit hook run as a finally block, so methodExit is reached even
      // when the method throws; non-void methods pass their result $_.
      m.insertAfter(m.getReturnType() == CtClass.voidType ? "if (jrRecorder != null) jrRecorder.methodExit();"
          : "if (jrRecorder != null) jrRecorder.methodExit($_);", true);
    }
  }

  /**
   * Builds source that fills a Class[] named cls with the given parameter types.
   */
  private static StringBuilder buildArgsBuffer(CtClass[] types) throws NotFoundException, CannotCompileException {
    StringBuilder buf = new StringBuilder();
    // Example: parameters (String, int[][]) produce Class[] cls=new
    // Class[2];cls[0]=java.lang.String.class;cls[1]=Class.forName("[[I");
    buf.append("Class[] cls=new Class[").append(types.length).append("];");
    for (int i=0; i < types.length; i++) {
      CtClass type = types[i];
      buf.append("cls[").append(i).append("]=");
      if (type.isArray()) {
        buf
          .append("Class.forName(\"");
        while (type.isArray()) {
          buf.append("[");
          type = type.getComponentType();
        }
        if (type.isPrimitive()) {
          buf.append(((CtPrimitiveType) type).getDescriptor());
        } else {
          buf.append("L" + type.getName() + ";");
        }
        buf.append("\");");
      } else {
        buf.append(type.getName()).append(".class;");        
      }
    }
    return buf;
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    // The addFile patch depends on whether the Spring helper class is present, so cached results
    // are keyed on it.
    return CachingPolicy.keyOnClasses(cp, "org.zeroturnaround.javarebel.spring.LocalSessionFactoryBeanHelper");
  }
}
