package org.zeroturnaround.javarebel.integration.hibernate;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ConfigurationCBP extends JavassistClassBytecodeProcessor {

  static Class monitoredResourceManagerClass;

  static Class stringClass;

  static Class classLoaderClass;

  static Class fileClass;

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.hibernate");
    cp.importPackage("org.hibernate.cfg");
    cp.importPackage("java.net");

    // Overloads are picked by parameter type names, so each getDeclaredMethod call needs the exact
    // signature of the method it patches.
    CtMethod m = ctClass.getDeclaredMethod("addResource", cp.get(new String[] { 
        (stringClass == null ? stringClass = classForName("java.lang.String") : stringClass).getName() }));

    // The resource is looked up through the context class loader first and then through the loader
    // that defines Environment. When both lookups miss, registerConf receives null.
    m.insertBefore(new StringBuffer().append("{")
        .append("  ClassLoader cl = Thread.currentThread().getContextClassLoader();\n")
        .append("    URL res = cl.getResource($1);")
        .append("    if ( res == null ) {\n      res = Environment.class.getClassLoader().getResource($1);\n    } ")
        .append(" ")
        .append((monitoredResourceManagerClass == null ? monitoredResourceManagerClass = classForName("org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager")
            : monitoredResourceManagerClass).getName())
        .append(".registerConf(res);").append("}").toString()); 
    
    // The two-argument overload uses the class loader the caller passed in, so nothing falls back
    // to another loader here.
    m = ctClass.getDeclaredMethod("addResource", cp.get(new String[] { 
        (stringClass == null ? stringClass = classForName("java.lang.String") : stringClass).getName(),
        (classLoaderClass == null ? classLoaderClass = classForName("java.lang.ClassLoader") : classLoaderClass).getName() }));

    m.insertBefore(new StringBuffer()
        .append((monitoredResourceManagerClass == null ? monitoredResourceManagerClass = classForName("org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager")
            : monitoredResourceManagerClass).getName())
        .append(".registerConf($2.getResource($1));").toString()); 
    
    // Files are turned into URLs through toURI, so each registered path is absolute and properly
    // escaped.
    m = ctClass.getDeclaredMethod("addFile", cp.get(new String[] { 
      (fileClass == null ? fileClass = classForName("java.io.File") : fileClass).getName() }));

    m.insertBefore(new StringBuffer().append((monitoredResourceManagerClass == null ? monitoredResourceManagerClass = classForName("org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager")
        : monitoredResourceManagerClass).getName())
        .append(".registerConf($1.toURI().toURL());").toString());

    m = ctClass.getDeclaredMethod("addCacheableFile", cp.get(new String[] { 
        (fileClass == null ? fileClass = classForName("java.io.File") : fileClass).getName() }));
    
    m.insertBefore(new StringBuffer().append((monitoredResourceManagerClass == null ? monitoredResourceManagerClass = classForName("org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager")
        : monitoredResourceManagerClass).getName())
        .append(".registerConf($1.toURI().toURL());").toString());
    
    // addURL is looked up by name alone, which only works while the class declares a single method
    // with that name.
    m = ctClass.getDeclaredMethod("addURL");

    m.insertBefore(new StringBuffer().append((monitoredResourceManagerClass == null ? monitoredResourceManagerClass = classForName("org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager") 
        : monitoredResourceManagerClass).getName())
        .append(".registerConf($1);").toString());
    
  }

  @SuppressWarnings("rawtypes") 
  static Class classForName(String className) {
    try {
      return Class.forName(className); 
    } catch (ClassNotFoundException e) {
      // A missing class becomes NoClassDefFoundError with the cause kept, which fits a failure at
      // the point the class would be linked.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); 
    } 
  }
}
