package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host's user notifier: warnings go to the log.
 */
public class NotifierFactory {

  private static final NotifierFactory INSTANCE = new NotifierFactory();
  private final Logger log = LoggerFactory.getLogger("Notifier");

  public static NotifierFactory getInstance() {
    return INSTANCE;
  }

  public void warn(String message) {
    log.warn(message);
  }
}
