/*
 * Makes Hibernate's two-phase bootstrap class implement WatchableBuilder. The patched constructor
 * saves its PersistenceUnitInfo and Map arguments. It runs inside a monitored configuration with a
 * scan context, and the context's watcher is kept in _watcher. build() is wrapped so that the
 * original code, __build, runs between beginConf and endConf. The added __buildTarget uses the
 * saved arguments to build a new entity manager factory and returns the session factory that
 * Hibernate43Builder takes from it, and getWatcher returns the saved watcher.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.integration.hibernate.ScanContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class TwoPhaseBootstrapImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // _info marks a class that has already been processed, so a second pass adds no duplicate
    // fields or methods.
    if(JavassistUtil.hasDeclaredField(ctClass, "_info")) return;

    cp.importPackage("java.util");
    cp.importPackage("javax.persistence.spi");
    cp.importPackage("org.hibernate.ejb");
    cp.importPackage("org.hibernate.jpa.boot.spi");
    cp.importPackage("org.zeroturnaround.javarebel.integration.hibernate.scan");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");

    ctClass.addInterface(cp.get(WatchableBuilder.class.getName()));

    ctClass.addField(CtField.make("private PersistenceUnitInfo _info;", ctClass));
    ctClass.addField(CtField.make("private Map _map;", ctClass));
    ctClass.addField(CtField.make("private " + Watcher.class.getName() + " _watcher;", ctClass));
    // Only the constructor taking (PersistenceUnitInfo, Map) is patched, and Javassist throws
    // NotFoundException if it is absent.
    CtConstructor ctor = ctClass.getDeclaredConstructor(cp.get(new String[] {"javax.persistence.spi.PersistenceUnitInfo", "java.util.Map"}));
    // Without the finally flag, this code runs only when the constructor returns normally.
    ctor.insertAfter("_info = $1;_map = $2;");
    // The code goes at the start of the constructor body, so the scan context exists before any of
    // the original body runs.
    ctor.insertBeforeBody("MonitoredResourceManager.beginConf(this);" + ScanContext.class.getName() + ".create();");
    // The finally flag makes this code run when the constructor throws too, which keeps beginConf
    // and endConf paired.
    ctor.insertAfter("_watcher = " + ScanContext.class.getName() + ".complete();MonitoredResourceManager.endConf();", true);

    CtMethod m = ctClass.getDeclaredMethod("build");
    // The copy is made before setBody replaces the code it preserves.
    ctClass.addMethod(CtNewMethod.copy(m, "__build", ctClass, null));
    m.setBody("{"
        + "  MonitoredResourceManager.beginConf($0);"
        + "  try {"
        + "    return __build();"
        + "  }"
        + "  finally {"
        + "    MonitoredResourceManager.endConf();"
        + "  }"
        + "}");

    // This builds from the _info and _map saved by the constructor, not from state left by an
    // earlier build.
    ctClass.addMethod(CtMethod.make("public Object __buildTarget() {"
        + "  MonitoredResourceManager.beginConf($0);"
        + "  try {"
        + "    return Hibernate43Builder.getSessionFactory(Bootstrap.getEntityManagerFactoryBuilder(_info, _map).build());"
        + "  }"
        + "  finally {"
        + "    MonitoredResourceManager.endConf();"
        + "  }"
        + "}", ctClass));

    // Returns the watcher that the constructor's scan context produced.
    ctClass.addMethod(CtMethod.make("public " + Watcher.class.getName() + " getWatcher() {"
        + "  return _watcher;"
        + "}", ctClass));
  }

}
