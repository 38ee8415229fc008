package org.zeroturnaround.javarebel.watcher;

/**
 * Stand-in for the host's filter that takes a path only when all of its filters do.
 */
public class MultiPathFilter implements PathFilter {

  private final PathFilter[] filters;

  private MultiPathFilter(PathFilter[] filters) {
    this.filters = filters;
  }

  public static PathFilter make(PathFilter[] filters) {
    return new MultiPathFilter(filters);
  }

  public boolean accept(String path) {
    for (PathFilter filter : filters) {
      if (!filter.accept(path)) return false;
    }
    return true;
  }
}
