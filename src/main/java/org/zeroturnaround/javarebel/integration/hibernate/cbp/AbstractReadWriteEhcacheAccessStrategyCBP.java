/*
 * Changes putFromLoad in the processed Ehcache access strategy so that an expired entry counts as
 * absent. Each get call inside putFromLoad is replaced by code that runs the original call and
 * unwraps the Lockable result. If the wrapped value is a JrCacheEntry that reports isExpired, the
 * result is set to null and the key is logged.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.hibernate.JrCacheEntry;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractReadWriteEhcacheAccessStrategyCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // This import lets the nested name AbstractReadWriteEhcacheAccessStrategy$Lockable in the
    // replacement source resolve.
    cp.importPackage("org.hibernate.cache.ehcache.internal.strategy");
    cp.importPackage(JrCacheEntry.class.getName());

    // The field must be added before instrument runs, because the replacement source names
    // jrLogger.
    ctClass.addField(CtField.make("private final Logger jrLogger = LoggerFactory.getLogger(\"Hibernate\");", ctClass));
    ctClass.getDeclaredMethod("putFromLoad").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("get".equals(m.getMethodName())) {
          // A null get result stays null, and a value that is not a JrCacheEntry passes through
          // unchanged. For example, if key $1 maps to a Lockable whose JrCacheEntry is expired,
          // the call is logged and then yields null, so putFromLoad proceeds as if no entry
          // existed.
          m.replace("$_ = $proceed($$);" +
              "Object val = $_ != null ? ((AbstractReadWriteEhcacheAccessStrategy$Lockable)$_).getValue() : null;" +
              "if (val instanceof JrCacheEntry) {" +
                 "  if (((JrCacheEntry)val).isExpired()) {" +
                   "    jrLogger.info(\"Refreshing ehcache entry for \" + $1);" +
                   "    $_ = null;" +
                 "  }" +
              "}");
        }
      }
    });
  }
}
