package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host's class event listener.
 */
public interface ClassEventListener {

  int EVENT_RELOADED = 1;

  void onClassEvent(int eventType, Class<?> klass) throws Exception;

  /** Listeners with a higher priority are called first. */
  int priority();
}
