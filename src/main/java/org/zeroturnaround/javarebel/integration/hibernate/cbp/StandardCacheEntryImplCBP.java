/*
 * Rewrites a cache entry class with Javassist so that each instance can be flagged as expired. It
 * adds an expiry flag, a slot for the class of the sixth constructor argument and a helper shared
 * across instances, and it makes the class implement JrCacheEntry. A six-argument constructor that
 * calls super records that argument's class and registers the new instance with the helper when
 * the class is reloadable. Every other constructor stores null instead, so its instances never
 * report expired.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.hibernate.JrCacheEntry;
import org.zeroturnaround.javarebel.integration.hibernate.StandardCacheEntryImplHelper;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * This CBP lets StandardCacheEntryImpl be marked
 * as &quot;expired&quot; if the cached entry related class is reloaded.
 */
public class StandardCacheEntryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source snippets compiled below name ReloaderFactory,
    // StandardCacheEntryImplHelper and JrCacheEntry without qualification.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(StandardCacheEntryImplHelper.class.getName());
    cp.importPackage(JrCacheEntry.class.getName());

    // The field is static, so every instance of the rewritten class registers with the same helper
    // object.
    ctClass.addField(CtField.make("private static final StandardCacheEntryImplHelper jrHelper = new StandardCacheEntryImplHelper();", ctClass));
    ctClass.addField(CtField.make("private final Class jrClass;", ctClass)); // original entry class
    // The flag is volatile, so a setExpired call made on one thread is seen by later isExpired
    // reads on other threads.
    ctClass.addField(CtField.make("private volatile boolean jrExpired;", ctClass));

    ctClass.addMethod(CtMethod.make("public void setExpired() {" +
                                        "  jrExpired = true;" +
                                        "}", ctClass));

    // If no reloadable class was recorded, the entry reports not expired even after setExpired has
    // been called.
    ctClass.addMethod(CtMethod.make("public boolean isExpired() {" +
                                        "  return jrClass != null && jrExpired;" +
                                        "}", ctClass));
    CtClass jrCacheEntryInterface = cp.get(JrCacheEntry.class.getName());
    ctClass.addInterface(jrCacheEntryInterface); // setExpired(), isExpired()


    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      CtConstructor ctConstructor = ctConstructors[i];
      // insertAfter runs at the end of the constructor body, where $6 is the sixth argument and $0
      // is the new instance.
      if (ctConstructor.callsSuper() && ctConstructor.getParameterTypes().length == 6) {
        ctConstructor.insertAfter("Class klass = null;" +
                                   "if ($6 != null && ReloaderFactory.getInstance().isReloadableClass($6.getClass())) {" +
                                   "  klass = $6.getClass();" +
                                   "  jrHelper.register($6.getClass(), (JrCacheEntry)$0);" +
                                   "}" +
                                   "jrClass = klass;");

      } else {
        ctConstructor.insertAfter("jrClass = null;");
      }

    }
  }
}
