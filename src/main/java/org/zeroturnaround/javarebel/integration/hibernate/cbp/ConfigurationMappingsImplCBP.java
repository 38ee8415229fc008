/*
 * Rewrites a class so each addClass(PersistentClass) call first registers the argument's mapped
 * class with HibernateMonitorHelper, and adds a logger field so registration failures are logged
 * rather than thrown.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.hibernate.HibernateMonitorHelper;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ConfigurationMappingsImplCBP extends JavassistClassBytecodeProcessor {
  protected final Logger jrLogger = LoggerFactory.getInstance().productPrefix("hibernate");

  public void addLogger(CtClass ct) throws CannotCompileException {
    ct.addField(CtField.make("private final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"JRebel-Hibernate\");", ct));
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {

    // Lets the injected source name Logger and LoggerFactory unqualified, as both the new field
    // and the inserted catch block do.
    cp.importPackage("org.zeroturnaround.javarebel");

    // Must run before insertBefore, since the inserted code reads jrLogger and would not compile
    // without the field.
    addLogger(ct);

    CtMethod addClass = ct.getDeclaredMethod("addClass", new CtClass[] { cp.get("org.hibernate.mapping.PersistentClass")});

    // In Javassist source $1 is the PersistentClass argument; a RuntimeException from registration
    // is caught, so the original addClass body still runs afterwards.
    addClass.insertBefore(
            "try {  " +
            HibernateMonitorHelper.class.getName() +
            ".registerConf($1.getMappedClass());" +
            "} catch (RuntimeException e) {" +
                    "  if (jrLogger.isEnabled()) {" +
                    "    jrLogger.log(\"Adding Class for monitoring failed\");" +
                    "    jrLogger.error(e);" +
                    "  }" +
            "}"
    );
  }
}
