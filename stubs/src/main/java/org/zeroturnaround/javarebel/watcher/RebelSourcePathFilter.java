package org.zeroturnaround.javarebel.watcher;

import java.io.File;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * Stand-in for the host's filter that takes the paths that belong to a class path source.
 */
public class RebelSourcePathFilter implements PathFilter {

  private final RebelSource source;

  public RebelSourcePathFilter(RebelSource source) {
    this.source = source;
  }

  public boolean accept(String path) {
    return new File(source.getDir(), path).isFile();
  }
}
