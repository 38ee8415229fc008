/*
 * Rewrites a class's bytecode with Javassist so that its session factory can be rebuilt later and
 * its configuration resources are registered for monitoring. process leaves the class unchanged
 * when buildSessionFactory is absent. Otherwise it imports packages and then runs four steps.
 * These add a builder method, add listener methods, wrap buildSessionFactory between begin/end
 * calls on MonitoredResourceManager, and make each config and mapping setter register its
 * resources with the same manager.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.hibernate.HibernateWrapper;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloadingProxyFactory;

public class LocalSessionFactoryBeanCBP extends JavassistClassBytecodeProcessor {

  private static final Logger LOGGER = LoggerFactory.getInstance().productPrefix("Hibernate");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String methodName = "buildSessionFactory";
    try {
      // Only a presence check; a NotFoundException here means the class is not the expected type,
      // so nothing is modified.
      ctClass.getDeclaredMethod(methodName);
    } catch (NotFoundException e) {
      LOGGER.log("Method '" + methodName + "' not found in class " + ctClass.getName());
      return;
    }
    // These imports let the injected source strings below use short names such as URL,
    // IOException, Resource and ClassPathResource; they must come before any CtMethod.make call.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("org.springframework.orm.hibernate3");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.springframework.util");
    cp.importPackage("org.hibernate");

    implementBuilder(cp, ctClass);
    implementListener(cp, ctClass);
    processBuildSessionFactory(ctClass);
    registerConfiguration(ctClass);
  }

  private void implementBuilder(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(ReloadingProxyFactory.Builder.class.getName()));
    // __buildTarget calls buildSessionFactory, so each rebuild runs the instrumentation added in
    // processBuildSessionFactory.
    ctClass.addMethod(CtMethod.make(
        "public Object __buildTarget() {" +
        "  return buildSessionFactory();" +
        "}", 
        ctClass
    ));
  }

  private void implementListener(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get("org.hibernate.JrSessionFactoryListener"));

    String methodName = "afterSessionFactoryCreation";
    // detect the Spring version by the presence of the method
    try {
      // The method's absence is taken as the marker of Spring 2.0.
      ctClass.getDeclaredMethod(methodName);
    } catch (NotFoundException e) {
      // The added body uses the class's own schemaUpdate, dataSource, configTimeDataSourceHolder
      // and updateDatabaseSchema. The holder is cleared in finally, so a failed update does not
      // leave the data source set.
      LOGGER.log("Method '" + methodName + "' not found, looks like it is Spring 2.0");
      // implement afterSessionFactoryCreation method just for Spring 2.0
      ctClass.addMethod(CtMethod.make(
          "public void afterSessionFactoryCreation() {" +
          "  if (this.schemaUpdate) {" +
          "    if (this.dataSource != null) {" +
          "      configTimeDataSourceHolder.set(dataSource);" +
          "    }" +
          "    try {" +
          "      updateDatabaseSchema();" +
          "    } finally {" +
          "      if (dataSource != null) {" +
          "        configTimeDataSourceHolder.set(null);" +
          "      }" +
          "    }" +
          "  }" +
          "}", 
          ctClass
      ));
    }
    // Added in both branches, so the listener entry point always calls an
    // afterSessionFactoryCreation, whether existing or just added.
    ctClass.addMethod(CtMethod.make(
        "public void __afterSessionFactoryCreation() {" +
        "  afterSessionFactoryCreation();" +
        "}", 
        ctClass
    ));
  }

  private void processBuildSessionFactory(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod("buildSessionFactory");
    // $0 is the bean itself, passed so the manager can tie the configuration to it.
    m.insertBefore(MonitoredResourceManager.class.getName() + ".beginConf($0);");
    // The true flag makes endConf run even when the build throws, keeping each beginConf paired
    // with an end.
    m.insertAfter(MonitoredResourceManager.class.getName() + ".endConf();", true);
    // $_ is the built factory; it is replaced by the wrapped one, cast back to the method's return
    // type via $r.
    m.insertAfter("$_ = ($r) " + HibernateWrapper.class.getName() + ".wrap($0, $_);");
  }

  protected void registerConfiguration(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Yields null instead of throwing when a resource has no URL, so registerConf can receive
    // null.
    ctClass.addMethod(CtMethod.make(
        "private static URL __getURL(Resource r) {" +
        "  try {" +
        "    return r.getURL();" +
        "  }" +
        "  catch (IOException e) {" +
        "    return null;" +
        "  }" +
        "}", 
        ctClass
    ));

    ctClass.getDeclaredMethod("setConfigLocation").insertBefore(MonitoredResourceManager.class.getName() + ".registerConf(__getURL($1), $0);");

    // Each array element is registered separately before the setter itself runs.
    ctClass.getDeclaredMethod("setConfigLocations").insertBefore(
        "for (int i = 0; i < $1.length; i++) {" +
        "  " + MonitoredResourceManager.class.getName() + ".registerConf(__getURL($1[i]), $0);" +
        "}"
    );
    ctClass.getDeclaredMethod("setMappingLocations").insertBefore(
        "for (int i = 0; i < $1.length; i++) {" +
        "  " + MonitoredResourceManager.class.getName() + ".registerConf(__getURL($1[i]), $0);" +
        "}"
    );
    ctClass.getDeclaredMethod("setCacheableMappingLocations").insertBefore(
        "for (int i = 0; i < $1.length; i++) {" +
        "  " + MonitoredResourceManager.class.getName() + ".registerConf(__getURL($1[i]), $0);" +
        "}"
    );
    ctClass.getDeclaredMethod("setMappingJarLocations").insertBefore(
        "for (int i = 0; i < $1.length; i++) {" +
        "  " + MonitoredResourceManager.class.getName() + ".registerConf(__getURL($1[i]), $0);" +
        "}"
    );
    // Mapping resources arrive as strings, so each is trimmed and resolved as a classpath resource
    // before its URL is taken.
    ctClass.getDeclaredMethod("setMappingResources").insertBefore(
        "for (int i = 0; i < $1.length; i++) {" +
        "  " + MonitoredResourceManager.class.getName() + ".registerConf(__getURL(new ClassPathResource($1[i].trim())), $0);" +
        "}"
    );
  }
}
