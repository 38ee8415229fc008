package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.Resource;

/**
 * Stand-in for the host's watched resource.
 */
public class MonitoredResource {

  private final Resource resource;
  private long lastModified;

  public MonitoredResource(Resource resource) {
    this.resource = resource;
    this.lastModified = resource.lastModified();
  }

  /** True when the resource changed since it was created or since the last call said so. */
  public synchronized boolean modified() {
    long now = resource.lastModified();
    if (now == lastModified) return false;
    lastModified = now;
    return true;
  }
}
