package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes the persistence context use the newest collection persister after a reload wherever it
 * reads a collection entry's loaded persister, as CollectionsCBP does for collection updates.
 */
public class StatefulPersistenceContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "Hibernate" + "\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.hibernate");
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      m.instrument(new JavassistUtil.MethodCallReplaceEditor("getLoadedPersister",
          "$_ = $proceed($$);" +
          "while ($_ instanceof JrAbstractCollectionPersister && ((JrAbstractCollectionPersister)$_).getReloadedVersion() != null) {" +
          LOG + ".info(\"Replacing '\" + $_ + \"' with \" + ((JrAbstractCollectionPersister)$_).getReloadedVersion());" +
          "  $_ = ($r) ((JrAbstractCollectionPersister)$_).getReloadedVersion();" +
          "}"
      ));
    }
  }
}
