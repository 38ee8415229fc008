/*
 * Tracks cache entries per class and marks them expired when that class is reloaded. register
 * files each entry under its class as a weak reference, so tracking does not keep entries
 * reachable. The listener, registered once per helper instance, walks the class's list on each
 * class event and calls setExpired on every entry still reachable.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class StandardCacheEntryImplHelper {

  private final Logger logger = LoggerFactory.getLogger("Hibernate-StandardCacheEntryImplHelper");
  private final Listener listener = new Listener();
  private final Map<Class<?>, List<WeakReference<JrCacheEntry>>> cachedEntries = Collections.synchronizedMap(new HashMap<Class<?>, List<WeakReference<JrCacheEntry>>>());

  {
    // Instance initializer: each helper registers its own listener through WeakUtil.weakCEL.
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(listener));
  }

  public void register(Class<?> klass, JrCacheEntry entry) {
    logger.trace("registering {} to class {}", entry, klass);
    List<WeakReference<JrCacheEntry>> list = getOrCreateList(klass);
    synchronized (list) {
      list.add(new WeakReference<JrCacheEntry>(entry));
    }
  }
  /**
   * Synchronized on the helper so two threads registering the first entry for a class share one
   * list instead of one replacing the other.
   */
  private synchronized List<WeakReference<JrCacheEntry>> getOrCreateList(Class<?> klass) {
    List<WeakReference<JrCacheEntry>> list = cachedEntries.get(klass);
    if (list == null) {
      list = new ArrayList<WeakReference<JrCacheEntry>>();
      cachedEntries.put(klass, list);
    }
    return list;
  }
  private class Listener implements ClassEventListener {
    public void onClassEvent(int event, Class<?> klass) throws Exception {
      List<WeakReference<JrCacheEntry>> list = cachedEntries.get(klass);

      if (list != null) {
        // Locks the list as register does, so an entry added during the walk cannot disturb the
        // index loop; references already cleared are skipped.
        synchronized (list) {
          for (int i = 0; i < list.size(); i++) {
            WeakReference<JrCacheEntry> ref = list.get(i);
            JrCacheEntry entry = ref.get();
            if (entry != null) {
              logger.trace("setting {} of {} to expired state.", entry, klass);
              entry.setExpired();
            }
          }
        }
      }

    }

    public int priority() {
      return 1;
    }

  }
}
