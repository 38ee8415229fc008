/*
 * While a reload is in progress, makes buildArchiveDescriptor remove its first argument from
 * archiveDescriptorCache before running, so the descriptor is built again rather than reused.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.hibernate.ReloadContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractScannerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod buildArchiveDescriptor = ctClass.getDeclaredMethod("buildArchiveDescriptor");
    // The '#' form is Javassist's syntax for a static call on a fully qualified class, so no
    // import is needed.
    buildArchiveDescriptor.insertBefore(
        "if (" + ReloadContext.class.getName() + "#isReloading()) {" +
        "  archiveDescriptorCache.remove($1);" +
        "}"
    );
  }

}
