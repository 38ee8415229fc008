/*
 * Rewrites the class it is given with Javassist so that it implements
 * JrAbstractCollectionPersister. It adds a field that links an instance to its replacement, plus a
 * getter and a setter for that field. CollectionsCBP walks this link through getReloadedVersion to
 * reach the newest persister.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.hibernate.JrAbstractCollectionPersister;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractCollectionPersisterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist compiles the added source against this import, so the short name
    // JrAbstractCollectionPersister resolves in the field and in both methods; without the import
    // they fail to compile.
    cp.importPackage("org.zeroturnaround.javarebel.integration.hibernate");
    ctClass.addInterface(cp.get(JrAbstractCollectionPersister.class.getName()));
    ctClass.addField(CtField.make("JrAbstractCollectionPersister _reloadedPersister = null;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public JrAbstractCollectionPersister getReloadedVersion() {" +
        "  return _reloadedPersister;" +
        "}", ctClass));
    // The setter returns the value it stored, because the assignment expression itself is
    // returned.
    ctClass.addMethod(CtNewMethod.make("public JrAbstractCollectionPersister setReloadedVersion(JrAbstractCollectionPersister reloadedPersister) {" +
        "  return _reloadedPersister = reloadedPersister;" +
        "}", ctClass));
  }
}
