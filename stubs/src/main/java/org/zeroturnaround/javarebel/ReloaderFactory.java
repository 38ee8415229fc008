package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host's access point to its class reloader.
 */
public class ReloaderFactory {

  private static final Reloader INSTANCE = new Reloader();

  public static Reloader getInstance() {
    return INSTANCE;
  }
}
