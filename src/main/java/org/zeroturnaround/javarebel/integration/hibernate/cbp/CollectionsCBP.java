/*
 * Makes prepareCollectionForUpdate in the processed class work with the newest reloaded collection
 * persister. Each getLoadedPersister call inside it is replaced, so its result becomes the end of
 * the getReloadedVersion chain that AbstractCollectionPersisterCBP adds.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CollectionsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This is a source fragment, not a logger. It is pasted into the generated code, where the fully
   * qualified name compiles without an import.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"Hibernate\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.hibernate");
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.getDeclaredMethod("prepareCollectionForUpdate").instrument(followReloadedPersister());
  }

  /**
   * Follows the getReloadedVersion chain to its end, as a persister can be replaced more than
   * once. The source names JrAbstractCollectionPersister, so its package must be imported.
   */
  static JavassistUtil.MethodCallReplaceEditor followReloadedPersister() {
    // For example, if the loaded persister P1 has reloaded version P2, and P2 has P3, the loop
    // logs twice and yields P3. A null persister, or one that does not implement the interface, is
    // returned unchanged.
    return new JavassistUtil.MethodCallReplaceEditor("getLoadedPersister",
            "$_ = $proceed($$);" +
            "while ($_ instanceof JrAbstractCollectionPersister && ((JrAbstractCollectionPersister)$_).getReloadedVersion() != null) {" +
            LOG + ".info(\"Replacing '\" + $_ + \"' with \" + ((JrAbstractCollectionPersister)$_).getReloadedVersion());" +
            "  $_ = ((JrAbstractCollectionPersister)$_).getReloadedVersion();" +
            "}"
        );
  }

}
