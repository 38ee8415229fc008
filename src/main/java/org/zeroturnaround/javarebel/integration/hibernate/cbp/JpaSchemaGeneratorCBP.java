/*
 * Wraps performGeneration so that schema generation during a reload runs outside the current JTA
 * transaction. Outside a reload, the original body, kept as __performGeneration, runs unchanged.
 * During a reload, the injected body takes the TransactionManager from the JtaPlatform service
 * found through the second argument and suspends the current transaction when it can. It then runs
 * generation, logging instead of rethrowing any Exception, and resumes the suspended transaction
 * in finally. The class is left unpatched when javax.transaction.TransactionManager is not in the
 * pool.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.hibernate.ReloadContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JpaSchemaGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use Logger, LoggerFactory and JtaPlatform by simple
    // name. Both JtaPlatform packages are imported so that whichever one this Hibernate version
    // has will resolve.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.hibernate.service");
    cp.importPackage("org.hibernate.service.jta.platform.spi");
    cp.importPackage("org.hibernate.engine.transaction.jta.platform.spi");

    try {
      // Only presence matters here; the injected body casts to TransactionManager and Transaction,
      // so it could not compile without this API.
      cp.get("javax.transaction.TransactionManager");
    } catch (NotFoundException e) {
      return; // change the method only if transaction api is present
    }

    // The static logger field is added to the patched class so that the injected body can log
    // through it.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"Hibernate\");", ctClass));

    // Unlike the lookups in the other processors, this getDeclaredMethod throws NotFoundException
    // when the method is missing, and the exception propagates out of process.
    final CtMethod m = ctClass.getDeclaredMethod("performGeneration");
    CtMethod copyMethod = CtNewMethod.copy(m, "__performGeneration", ctClass, null);
    ctClass.addMethod(copyMethod);
    // The transaction is resumed only when one was suspended. If the manager lookup fails, suspend
    // returns null, or suspend throws UnsupportedOperationException, __tx stays null and nothing
    // is resumed.
    m.setBody("{" +
            "  if (!" + ReloadContext.class.getName() + ".isReloading()) {" +
            "    __performGeneration($$);" +
            "  }" +
            "  else {" +
            "    Object __manager = null;" +
            "    try {" +
            "      __manager = ((JtaPlatform) $2.getService(JtaPlatform.class)).retrieveTransactionManager();" +
            "    }" +
            "    catch (Exception e) {" +
            "      jrLogger.warn(\"Cannot look up the TransactionManager\", e);" +
            "    }" +
            "    jrLogger.info(\"TransactionManager: {}\", __manager);" +
            "    Object __tx = null;" +
            "    if (__manager != null) {" +
            "      jrLogger.info(\"Suspending transaction\");" +
            "      try {" +
            "        __tx = ((javax.transaction.TransactionManager)__manager).suspend();" +
            "        jrLogger.info(\"Suspended transaction: {}\", __tx);" +
            "      }" +
            "      catch (UnsupportedOperationException ex) {" +
            "        jrLogger.info(\"TransactionManager suspending not allowed for : {}\", __manager);" +
            "      }" +
            "    }" +
            "    try {" +
            "      __performGeneration($$);" +
            "    }" +
            "    catch (Exception e) {" +
            "      jrLogger.error(\"Schecma generation failed\", e);" +
            "    }" +
            "    finally {" +
            "      if (__manager != null && __tx != null) {" +
            "        jrLogger.info(\"Resuming transaction\");" +
            "        ((javax.transaction.TransactionManager)__manager).resume((javax.transaction.Transaction)__tx);" +
            "        jrLogger.info(\"Resumed transaction\");" +
            "      }" +
            "    }" +
            "  }" +
            "}");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // process produces different bytecode depending on whether TransactionManager is visible, so
    // the cache key includes that class.
    return CachingPolicy.keyOnClasses(cp, new String[] { "javax.transaction.TransactionManager" });
  }

}
