/*
 * Rewrites Spring's LocalSessionFactoryBuilder at load time so that it can rebuild its session
 * factory from the annotated classes it was given. The superclass records every addAnnotatedClass
 * argument, and __buildTarget replays those classes into cleared mappings. buildSessionFactory
 * opens a MonitoredResourceManager configuration and wraps its result, but only when no
 * configuration was already open.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.hibernate.Builder;
import org.zeroturnaround.javarebel.integration.hibernate.HibernateWrapper;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class LocalSessionFactoryBuilderCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
        cp.importPackage("java.util");

        processAddAnnotatedClass(ctClass);
        implementBuilder(cp, ctClass);
        processBuildSessionFactory(ctClass);
    }

    /**
     * ctClass is reassigned to the superclass, so both the field and the hook go there, where
     * addAnnotatedClass is declared.
     */
    private void processAddAnnotatedClass(CtClass ctClass) throws CannotCompileException, NotFoundException {
        // the field is added to the superclass
        ctClass = ctClass.getSuperclass();

        // Starts empty for every instance and records each class added, by name, so a class added
        // again replaces its entry. __buildTarget() replays it only when it is non-empty.
        ctClass.addField(CtField.make("public Map jrAnnotatedClasses = new HashMap();", ctClass));
        // Entries are keyed by class name. During a replay, the put for an existing key only
        // replaces a value and does not change the HashMap's structure, so iterating values()
        // stays valid.
        ctClass.getDeclaredMethod("addAnnotatedClass").insertBefore("jrAnnotatedClasses.put($1.getName(), $1);");
    }

    private void implementBuilder(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        ctClass.addInterface(cp.get(Builder.class.getName()));

        // With nothing recorded, this method only builds. Otherwise it first clears classes,
        // imports and collections, so that replaying each recorded class starts from empty
        // mappings.
        ctClass
            .addMethod(CtMethod
                .make(
                    "public Object __buildTarget() {"
                    + "  if (jrAnnotatedClasses.size() > 0) {"
                    + "    classes.clear();"
                    + "    imports.clear();"
                    + "    collections.clear();"
                    + "    Iterator values = jrAnnotatedClasses.values().iterator();"
                    + "    while (values.hasNext()) {"
                    + "      this.addAnnotatedClass((Class)values.next());"
                    + "    }"
                    + "  }"
                    + "  return buildSessionFactory();"
                    + "}",
                    ctClass));
    }

    private void processBuildSessionFactory(CtClass ctClass) throws NotFoundException, CannotCompileException {
        ctClass.addField(CtField.make("private boolean doWrap = false;", ctClass));

        CtMethod m = ctClass.getDeclaredMethod("buildSessionFactory");

        // doWrap marks the call that opened the configuration. A call made while another
        // configuration is open neither begins one nor wraps its result.
        m
            .insertBefore("doWrap = false;"
                + "if (MonitoredResourceManager.getConf() == null) {"
                + "  MonitoredResourceManager.beginConf($0);"
                + "  doWrap = true;"
                + "}");

        // This is finally code: the configuration is ended, even on failure, but only when this
        // builder is the one registered.
        m.insertAfter("if (MonitoredResourceManager.getConf() == $0) MonitoredResourceManager.endConf();", true);
        m.insertAfter("if (doWrap) $_ = ($r) " + HibernateWrapper.class.getName() + ".wrap($0, $_);");
    }
}
