package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Stand-in for the host's javassist-based processor: a fresh class pool per class, over the
 * class's own loader and the plug-in's loader.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, ClassLoader pluginLoader, String className, byte[] bytecode) {
    try {
      ClassPool cp = new ClassPool(false);
      if (loader != null) cp.appendClassPath(new LoaderClassPath(loader));
      if (pluginLoader != null && pluginLoader != loader) cp.appendClassPath(new LoaderClassPath(pluginLoader));
      cp.appendSystemPath();
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      return process(cp, loader, ctClass, bytecode);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected byte[] process(ClassPool cp, ClassLoader loader, CtClass ctClass, byte[] bytecode) throws Exception {
    process(cp, loader, ctClass);
    return ctClass.toBytecode();
  }

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;
}
