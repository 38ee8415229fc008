package org.zeroturnaround.javarebel.integration.generic;

/**
 * Stand-in for the host's up-to-date check contract.
 */
public interface UpdateChecker {

  /** True when the checked thing changed since the last call. */
  boolean updated();
}
