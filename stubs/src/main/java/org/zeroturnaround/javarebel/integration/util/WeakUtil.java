package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Stand-in for the host's weak reference helpers.
 */
public class WeakUtil {

  /**
   * A listener that holds the given one weakly, so registering it does not keep the given one
   * alive; once that is collected the returned listener does nothing.
   */
  public static ClassEventListener weak(ClassEventListener listener) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(listener);
    final int priority = listener.priority();
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) throws Exception {
        ClassEventListener l = ref.get();
        if (l != null) l.onClassEvent(eventType, klass);
      }

      public int priority() {
        return priority;
      }
    };
  }

  public static ClassEventListener weakCEL(ClassEventListener listener) {
    return weak(listener);
  }

  /** A set that compares by identity and holds its elements weakly. */
  public static <T> Set<T> createWeakIdentityHashSet() {
    return Collections.newSetFromMap(new WeakIdentityHashMap<T, Boolean>());
  }
}
