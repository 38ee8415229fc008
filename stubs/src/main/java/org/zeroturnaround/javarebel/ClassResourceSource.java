package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host's view of a class loader's resources; null means "not there".
 */
public interface ClassResourceSource {

  Resource getClassResource(String className);

  Resource getLocalResource(String name);

  Resource[] getLocalResources(String name);
}
