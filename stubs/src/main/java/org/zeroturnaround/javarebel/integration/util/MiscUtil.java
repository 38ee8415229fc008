package org.zeroturnaround.javarebel.integration.util;

/**
 * Stand-in for the host's small helpers.
 */
public class MiscUtil {

  /** What Object.toString would give, whatever the class overrides. */
  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }
}
