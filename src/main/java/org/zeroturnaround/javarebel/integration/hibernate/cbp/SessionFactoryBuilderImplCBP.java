/*
 * Rewrites a class's build() method through Javassist bytecode editing. process first saves the
 * original build() as a renamed copy, then replaces build()'s body. When
 * MonitoredResourceManager.getConf() returns null, the new body just delegates to the copy.
 * Otherwise it begins that conf, registers the mapped class of each entity binding in the class's
 * metadata field, runs the copy, and returns its SessionFactory passed through
 * HibernateWrapper.wrap.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.hibernate.HibernateWrapper;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SessionFactoryBuilderImplCBP extends JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader ccl, CtClass ctClass) throws Exception {
    // The body string below is compiled against these imports, so short names like SessionFactory,
    // PersistentClass and Iterator resolve only because of them.
    classPool.importPackage("org.hibernate");
    classPool.importPackage("org.hibernate.metamodel");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.hibernate.mapping");
    classPool.importPackage("java.util");
    // Keep the original build() under a new name so the new body can delegate to it
    CtMethod m = ctClass.getDeclaredMethod("build");
    // For build() the copy is named "__build"; the null map leaves class references in the copied
    // body unchanged.
    CtMethod copyMethod = CtNewMethod.copy(m, "__" + m.getName(), ctClass, null);
    // The copy must exist in the class before setBody, because the new body is compiled with a
    // call to it.
    ctClass.addMethod(copyMethod);
    // With an active conf, register each mapped entity class before building and wrap the built SessionFactory
    m.setBody("{" +
              "  Object conf = " + MonitoredResourceManager.class.getName() + ".getConf();" +
              "  if (conf == null) {" +
              "    return " + copyMethod.getName() + "();" +
              "  } else {" +
              "    " + MonitoredResourceManager.class.getName() + ".beginConf(conf);" +
              "    metadata.getEntityBindings();" +
              "    for (Iterator iterator = metadata.getEntityBindings().iterator(); iterator.hasNext();) {" +
              "      PersistentClass ps = (PersistentClass) iterator.next(); " +
              "      " + MonitoredResourceManager.class.getName() + ".registerConf(ps.getMappedClass());" +
              "    }" +
              "    SessionFactory sf =  " + copyMethod.getName() + "();" +
              "    return (SessionFactory) " + HibernateWrapper.class.getName() + ".wrap(sf);" +
              "  }" +
              "}");
  }
}
