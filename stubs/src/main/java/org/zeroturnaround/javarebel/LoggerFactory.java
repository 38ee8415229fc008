package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host's logger factory.
 */
public class LoggerFactory {

  private static final LoggerFactory INSTANCE = new LoggerFactory();

  public static LoggerFactory getInstance() {
    return INSTANCE;
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }

  /** A logger whose lines carry the given product name. */
  public Logger productPrefix(String name) {
    return new Logger(name);
  }
}
