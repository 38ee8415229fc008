package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host's class processor contract: returns the new bytecode of a loading class.
 */
public interface ClassBytecodeProcessor {

  /**
   * @param loader the loader defining the class (null for the boot loader)
   * @param pluginLoader the loader of the plug-in that registered the processor, or null
   */
  byte[] process(ClassLoader loader, ClassLoader pluginLoader, String className, byte[] bytecode);
}
