/*
 * Instruments five loading methods of the processed class so that, before each one runs, the
 * location it reads from is passed to MonitoredResourceManager.registerConf as a URL. Each method
 * is found by name and parameter types and gets its own prepended snippet. If any method is
 * missing, the lookup throws and process fails.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import java.io.File;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ConfigurationCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the injected source use URL and Environment unqualified when Javassist
    // compiles it against this pool.
    cp.importPackage("org.hibernate");
    cp.importPackage("org.hibernate.cfg");
    cp.importPackage("java.net");

    CtMethod m = ctClass.getDeclaredMethod("addResource", cp.get(new String[] { String.class.getName() }));

    // Resolves the name through the thread context class loader first and falls back to
    // Environment's loader; if neither finds it, registerConf receives null.
    m.insertBefore("{" +
        "  ClassLoader cl = Thread.currentThread().getContextClassLoader();\n" +
        "    URL res = cl.getResource($1);" +
        "    if ( res == null ) {\n      res = Environment.class.getClassLoader().getResource($1);\n    } " +
        " " + MonitoredResourceManager.class.getName() + ".registerConf(res);" +
        "}");
    
    m = ctClass.getDeclaredMethod("addResource", cp.get(new String[] { 
        String.class.getName(), ClassLoader.class.getName() }));

    // Resolves the name with the caller-supplied loader ($2) instead.
    m.insertBefore(MonitoredResourceManager.class.getName() + ".registerConf($2.getResource($1));");
    
    m = ctClass.getDeclaredMethod("addFile", cp.get(new String[] { File.class.getName() }));

    // The File is turned into a file: URL, so it is registered in the same form as classpath
    // resources.
    m.insertBefore(MonitoredResourceManager.class.getName() + ".registerConf($1.toURI().toURL());");

    m = ctClass.getDeclaredMethod("addCacheableFile", cp.get(new String[] { File.class.getName() }));
    
    m.insertBefore(MonitoredResourceManager.class.getName() + ".registerConf($1.toURI().toURL());");
    
    // Looked up by name alone, and its argument is registered unchanged.
    m = ctClass.getDeclaredMethod("addURL");

    m.insertBefore(MonitoredResourceManager.class.getName() + ".registerConf($1);");
    
  }
}
