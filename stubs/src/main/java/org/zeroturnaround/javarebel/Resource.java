package org.zeroturnaround.javarebel;

import java.net.URL;

/**
 * Stand-in for the host's resource handle.
 */
public interface Resource {

  URL toURL();

  /** Modification time in ms, 0 when unknown. */
  long lastModified();
}
