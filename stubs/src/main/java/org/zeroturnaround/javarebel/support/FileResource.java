package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

/**
 * Stand-in for the host's resource over a file.
 */
public class FileResource implements Resource {

  private final File file;

  public FileResource(File file) {
    this.file = file;
  }

  public URL toURL() {
    try {
      return file.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  public long lastModified() {
    return file.lastModified();
  }
}
