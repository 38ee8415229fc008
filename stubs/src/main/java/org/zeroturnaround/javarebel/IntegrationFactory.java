package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host's access point to its integration registry.
 */
public class IntegrationFactory {

  private static final Integration INSTANCE = new Integration();

  public static Integration getInstance() {
    return INSTANCE;
  }
}
