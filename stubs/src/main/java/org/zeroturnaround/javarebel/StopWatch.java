package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host's stop watch: stop() logs the elapsed time at debug level.
 */
public class StopWatch {

  private final Logger log;
  private final String name;
  private final long start = System.nanoTime();

  StopWatch(Logger log, String name) {
    this.log = log;
    this.name = name;
  }

  public void stop() {
    log.debug("{} took {} ms", name, (System.nanoTime() - start) / 1000000L);
  }
}
