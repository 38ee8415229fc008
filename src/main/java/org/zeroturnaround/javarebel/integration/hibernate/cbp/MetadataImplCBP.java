/*
 * Makes the metadata class a WatchableBuilder that can rebuild its session factory on the same
 * instance. MetadataSources is patched in the same pass, and a new field keeps the sources passed
 * to the constructor. buildSessionFactory, copied to __buildSessionFactory, opens a monitored
 * configuration scope only when none is active; it then registers the sources' resources and
 * records the builder on the new factory. The constructor is copied into jrReinit, which clears
 * Map fields and reruns the construction logic while dropping final-field writes other than
 * database. __buildTarget uses this to reset and rebuild.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.hibernate.WatcherUtil;
import org.zeroturnaround.javarebel.integration.hibernate.HibernateWrapper;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MetadataImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.hibernate");
    cp.importPackage("org.hibernate.metamodel");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    CtClass metadataSources = cp.get("org.hibernate.metamodel.MetadataSources");
    // The sources class is patched here because the injected code below calls its
    // jrRegisterResources and jrReinit methods.
    new MetadataSourcesCBP().process(cp, cl, metadataSources);

    // This field is assigned at the end of the (MetadataSources, Options) constructor. jrReinit is
    // copied before that assignment is added, so it never writes the field.
    ctClass.addField(CtField.make("private final MetadataSources metadataSources;", ctClass));

    ctClass.addInterface(cp.get(WatchableBuilder.class.getName()));
    CtMethod m = ctClass.getDeclaredMethod("buildSessionFactory");
    CtMethod copyMethod = CtNewMethod.copy(m, "__" + m.getName(), ctClass, null);
    ctClass.addMethod(copyMethod);
    // When a configuration is already active, the copy runs directly and the outer scope stays in
    // charge. Otherwise this call opens its own scope and closes it in finally, even on failure.
    m.setBody("{" +
            "  Object conf = " + MonitoredResourceManager.class.getName() + ".getConf();" +
            "  if (conf != null) {" +
            "    return " + copyMethod.getName() + "();" +
            "  } else {" +
            "    " + MonitoredResourceManager.class.getName() + ".beginConf($0);" +
            "    try {" +
            "      metadataSources.jrRegisterResources();" +
            "      SessionFactory sf =  " + copyMethod.getName() + "();" +
            "      " + WatcherUtil.class.getName() + ".setBuilderOld(sf);" +
            "      return sf;" +
            "    }" +
            "    finally {" +
            "      " + MonitoredResourceManager.class.getName() + ".endConf();" +
            "    }" +
            "  }" +
            "}");

    CtConstructor c = ctClass.getDeclaredConstructor(
            cp.get(new String[]{ "org.hibernate.metamodel.MetadataSources",
                                 "org.hibernate.metamodel.Metadata$Options" }));
    // jrReinit takes the constructor's two parameters and starts with the constructor's own code.
    CtMethod jrReinit = c.toMethod("jrReinit", ctClass);

    // drop writes to final fields, except "database"
    jrReinit.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        try {
          // Final fields cannot be reassigned outside construction, so their writes are removed.
          // The exception is database, which loses its final modifier below and keeps its write.
          if (f.isWriter() && Modifier.isFinal(f.getField().getModifiers())
                  && !f.getFieldName().equals("database"))
            f.replace("");
        } catch(NotFoundException e) {
          // If a field cannot be resolved, the exception is logged and that write is left in
          // place.
          org.zeroturnaround.javarebel.LoggerFactory.getLogger("Hibernate").info(e.getMessage(), e);
        }
      }
    });
    ctClass.addMethod(jrReinit);

    // The loop runs after the copy, so each clear() is put in front of the copied constructor
    // code. Only fields whose declared type is exactly java.util.Map are cleared.
    CtField[] fs = ctClass.getDeclaredFields();
    for (int i = 0; i < fs.length; i++) {
      if ("java.util.Map".equals(fs[i].getType().getName()))
        jrReinit.insertBefore(fs[i].getName() + ".clear();");
      // database becomes non-final so that the write kept in jrReinit can reassign it.
      if (Modifier.isFinal(fs[i].getModifiers()) && fs[i].getName().equals("database"))
        fs[i].setModifiers(fs[i].getModifiers() & ~Modifier.FINAL);
    }

    // $1 is the MetadataSources argument, stored after the original constructor body has finished.
    c.insertAfter("this.metadataSources = $1;");

    // Resets the sources, reruns the constructor logic, then builds through the original body
    // without opening another scope; the factory keeps this metadata as its builder.
    ctClass.addMethod(CtMethod.make(
            "public Object __buildTarget() {" +
            "  metadataSources.jrReinit();" +
            "  jrReinit(metadataSources, options);" +
            "  return " + HibernateWrapper.class.getName() + ".wrap($0, " + copyMethod.getName() + "());" +
            "}", ctClass));
  }

}
