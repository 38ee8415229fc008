/*
 * Rewrites Spring's Hibernate 3 session factory bean at load time so that its session factory can
 * be rebuilt later. When the bean declares buildSessionFactory, the class gains a weak reference
 * to the build's context class loader, a __buildTarget method that rebuilds under that loader, and
 * listener methods that rerun schema updates. buildSessionFactory itself is changed so that
 * MonitoredResourceManager begin and end calls bracket each build, and its result passes through
 * HibernateWrapper.wrap. The field is added before any method because the injected code that names
 * it must compile against it.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.hibernate.HibernateWrapper;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.hibernate.Builder;
import org.zeroturnaround.javarebel.hibernate.JrSessionFactoryListener;

/**
 * Class bytecode processor for
 * <code>org.springframework.orm.hibernate3.LocalSessionFactoryBean</code>.
 */
public class LocalSessionFactoryBean3CBP extends LocalSessionFactoryBeanCBP {

    /**
     * Shared by every processed class; its messages carry the Hibernate product prefix.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().productPrefix("Hibernate");

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // This is only a probe: if the bean has no buildSessionFactory of its own, nothing is
        // changed and a single message is echoed.
        try {
            ctClass.getDeclaredMethod("buildSessionFactory");
        } catch (NotFoundException e) {
            LOGGER.echo("The version of Spring framework is not supported by the JRebel Hibernate plugin!");
            return;
        }

        // These imports let the injected source strings below use short type names, such as
        // WeakReference from java.lang.ref.
        cp.importPackage("java.io");
        cp.importPackage("java.net");
        cp.importPackage("java.lang.ref");
        cp.importPackage("org.springframework.orm.hibernate3");
        cp.importPackage("org.springframework.core.io");
        cp.importPackage("org.springframework.util");
        cp.importPackage("org.hibernate");

        // The reference is weak so that the recorded loader can still be collected, and it stays
        // null until the first buildSessionFactory call sets it.
        ctClass.addField(CtField.make("private WeakReference __buildClassLoader = null;", ctClass));

        implementBuilder(cp, ctClass);
        implementListener(cp, ctClass);

        processBuildSessionFactory(ctClass);

        registerConfiguration(ctClass);
    }

    private void implementBuilder(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        ctClass.addInterface(cp.get(Builder.class.getName()));

        // __buildTarget() rebuilds under the loader recorded at the first build. If none was
        // recorded, it runs with a null context loader. The previous loader, null or not, is put
        // back afterwards.
        ctClass
            .addMethod(CtMethod
                .make(
                    "public Object __buildTarget() {"
                    + "  ClassLoader oldCL = Thread.currentThread().getContextClassLoader();"
                    + "  try {"
                    + "    if (__buildClassLoader != null) {"
                    + "      Thread.currentThread().setContextClassLoader((ClassLoader)__buildClassLoader.get());"
                    + "    } else {"
                    + "      Thread.currentThread().setContextClassLoader(null);"
                    + "    }"
                    + "    return buildSessionFactory();"
                    + "  }"
                    + "  finally {"
                    + "    Thread.currentThread().setContextClassLoader(oldCL);"
                    + "  }"
                    + "}",
                    ctClass));
    }

    /**
     * Adds the listener interface. When the bean lacks afterSessionFactoryCreation, the generated
     * version runs updateDatabaseSchema only when schemaUpdate is set. For that call it publishes
     * the data source in configTimeDataSourceHolder and clears it again in a finally block.
     */
    private void implementListener(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        ctClass.addInterface(cp.get(JrSessionFactoryListener.class.getName()));
        String methodName = "afterSessionFactoryCreation";
        try {
            ctClass.getDeclaredMethod(methodName);
        } catch (NotFoundException e) {
            LOGGER.log("Method '" + methodName + "' not found, looks like it is Spring 2.0");

            ctClass
                .addMethod(CtMethod
                    .make(
                        "public void afterSessionFactoryCreation() {"
                        + "  if (this.schemaUpdate) {"
                        + "    if (this.dataSource != null) {"
                        + "      configTimeDataSourceHolder.set(dataSource);"
                        + "    }"
                        + "    try {"
                        + "      updateDatabaseSchema();"
                        + "    } finally {"
                        + "      if (dataSource != null) {"
                        + "        configTimeDataSourceHolder.set(null);"
                        + "      }"
                        + "    }"
                        + "  }"
                        + "}",
                        ctClass));
        }

        // Public entry point for the listener interface. It only delegates, so it reaches either
        // the bean's own afterSessionFactoryCreation or the generated one.
        ctClass.addMethod(CtMethod.make(
            "public void __afterSessionFactoryCreation() {" +
            "  afterSessionFactoryCreation();" +
            "}", ctClass));
    }

    private void processBuildSessionFactory(CtClass ctClass) throws NotFoundException, CannotCompileException {
        CtMethod m = ctClass.getDeclaredMethod("buildSessionFactory");

        // Each insertBefore prepends its code, so the loader capture added next runs before
        // beginConf at the start of every build.
        m.insertBefore(MonitoredResourceManager.class.getName() + ".beginConf($0);");

        // remember the context class loader used for the build, so that rebuilds can use it too
        m.insertBefore("__buildClassLoader = new WeakReference(Thread.currentThread().getContextClassLoader());");

        // This is added as finally code, so endConf runs even when the build throws, and begin and
        // end stay paired.
        m.insertAfter(MonitoredResourceManager.class.getName() + ".endConf();", true);
        // Replaces the returned factory with HibernateWrapper.wrap(this, result), cast back to the
        // method's return type.
        m.insertAfter("$_ = ($r) " + HibernateWrapper.class.getName() + ".wrap($0, $_);");
    }

}
