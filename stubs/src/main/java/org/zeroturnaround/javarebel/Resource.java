package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host's resource handle.
 */
public interface Resource {

  /** Modification time in ms, 0 when unknown. */
  long lastModified();
}
