/*
 * Hooks a Spring session factory bean so that its Hibernate configuration can be watched and
 * rebuilt. afterPropertiesSet is wrapped in MonitoredResourceManager.beginConf and endConf, and on
 * success WatcherUtil receives the bean and its sessionFactory. Each setter for config or mapping
 * locations first registers every given resource's URL with MonitoredResourceManager. The added
 * __buildTarget lets the bean, as a WatchableBuilder, rebuild the factory by running
 * afterPropertiesSet again.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.hibernate.WatcherUtil;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ConfigurableLocalSessionFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.hibernate");
    cp.importPackage("org.grails.orm.hibernate");
    cp.importPackage("org.zeroturnaround.javarebel.integration.hibernate");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    implementBuilder(cp, clazz);

    CtMethod afterPropertiesSet = clazz.getDeclaredMethod("afterPropertiesSet");
    afterPropertiesSet.insertBefore(MonitoredResourceManager.class.getName() + ".beginConf($0);");
    // Passing true makes endConf run as a finally block, so each beginConf is matched by an
    // endConf even when afterPropertiesSet throws.
    afterPropertiesSet.insertAfter(MonitoredResourceManager.class.getName() + ".endConf();", true);
    // This code runs only on normal return, after afterPropertiesSet has set sessionFactory.
    afterPropertiesSet.insertAfter(WatcherUtil.class.getName() + ".setBuilder($0, sessionFactory, null);");
    registerConfiguration(clazz);
  }

  /**
   * The old factory must be read from the current session context before afterPropertiesSet
   * replaces sessionFactory. It is then written into the new factory's context, so that context
   * keeps referring to the factory that was current before the rebuild.
   */
  private void implementBuilder(ClassPool cp, CtClass clazz) throws NotFoundException, CannotCompileException {
    clazz.addInterface(cp.get(WatchableBuilder.class.getName()));
    // rebuilds the session factory but keeps the old one in the current session context
    CtMethod buildTarget = CtMethod.make(
        "public Object __buildTarget() {" +
        "  Object sc = ReflectionUtil.getFieldValue(sessionFactory, \"currentSessionContext\");" +
        "  Object origSF = ReflectionUtil.getFieldValue(sc, \"sessionFactory\");" +
        "  afterPropertiesSet();" +
        "  sc = ReflectionUtil.getFieldValue(sessionFactory, \"currentSessionContext\");" +
        "  ReflectionUtil.setFieldValue(sc, \"sessionFactory\", origSF);" +
        "  return sessionFactory;" +
        "}", clazz);
    clazz.addMethod(buildTarget);
  }

  /**
   * __registerConf skips a null resource and swallows an IOException from getURL, so registration
   * never makes a setter fail.
   */
  private void registerConfiguration(CtClass to) throws CannotCompileException, NotFoundException {
    to.addMethod(CtMethod.make(
        "private void __registerConf(Resource r) {" +
        "  if (r == null)" +
        "    return;" +
        "  try {" +
        MonitoredResourceManager.class.getName() + ".registerConf(r.getURL(), $0);" +
        "  }" +
        "  catch (IOException ignore) {}" +
        "}", to)
    );
    // These checks run before each setter's own body, with the argument exactly as passed in.
    to.getDeclaredMethod("setConfigLocation").insertBefore("__registerConf($1);");
    to.getDeclaredMethod("setConfigLocations").insertBefore("for (int i = 0; i < $1.length; i++) {" +
        "  __registerConf($1[i]);" +
        "}");
    to.getDeclaredMethod("setMappingLocations").insertBefore("for (int i = 0; i < $1.length; i++) {" +
        "  __registerConf($1[i]);" +
        "}");
    to.getDeclaredMethod("setCacheableMappingLocations").insertBefore("for (int i = 0; i < $1.length; i++) {" +
        "  __registerConf($1[i]);" +
        "}");
    to.getDeclaredMethod("setMappingJarLocations").insertBefore("for (int i = 0; i < $1.length; i++) {" +
        "  __registerConf($1[i]);" +
        "}");
    // Mapping resources are classpath names. Each non-null entry is trimmed and wrapped in a
    // ClassPathResource, so " a.hbm.xml " registers the classpath resource a.hbm.xml.
    to.getDeclaredMethod("setMappingResources").insertBefore("if ($1 != null) {" +
        "  for (int i = 0; i < $1.length; i++) {" +
        "    if ($1[i] != null) {" +
        "      __registerConf(new ClassPathResource($1[i].trim()));" +
        "    }" +
        "  }" +
        "}");
  }

}
