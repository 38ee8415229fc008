package org.zeroturnaround.javarebel.support;

import java.io.File;

import org.zeroturnaround.javarebel.Resource;

/**
 * Stand-in for the host's resource over a file.
 */
public class FileResource implements Resource {

  private final File file;

  public FileResource(File file) {
    this.file = file;
  }

  public long lastModified() {
    return file.lastModified();
  }
}
