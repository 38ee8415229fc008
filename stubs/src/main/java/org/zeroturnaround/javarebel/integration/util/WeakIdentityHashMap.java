package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's map that compares keys by identity and holds them weakly: an entry goes
 * once its key is collected. Not synchronized.
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {

  private final Map<Key, V> map = new HashMap<Key, V>();
  private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

  private static class Key extends WeakReference<Object> {
    private final int hash;

    Key(Object key, ReferenceQueue<Object> queue) {
      super(key, queue);
      hash = System.identityHashCode(key);
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      Object key = get();
      return o instanceof Key && key != null && key == ((Key) o).get();
    }
  }

  private void expunge() {
    for (Object ref; (ref = queue.poll()) != null;) {
      map.remove(ref);
    }
  }

  public V get(Object key) {
    expunge();
    return map.get(new Key(key, null));
  }

  public boolean containsKey(Object key) {
    expunge();
    return map.containsKey(new Key(key, null));
  }

  public V put(K key, V value) {
    expunge();
    return map.put(new Key(key, queue), value);
  }

  public V remove(Object key) {
    expunge();
    return map.remove(new Key(key, null));
  }

  public void clear() {
    map.clear();
  }

  public int size() {
    expunge();
    return map.size();
  }

  /** A snapshot of the live entries; removing through its iterator removes from the map. */
  public Set<Map.Entry<K, V>> entrySet() {
    expunge();
    final List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>();
    for (Map.Entry<Key, V> e : map.entrySet()) {
      @SuppressWarnings("unchecked")
      K key = (K) e.getKey().get();
      if (key != null) entries.add(new SimpleEntry<K, V>(key, e.getValue()));
    }
    return new AbstractSet<Map.Entry<K, V>>() {
      public Iterator<Map.Entry<K, V>> iterator() {
        final Iterator<Map.Entry<K, V>> it = entries.iterator();
        return new Iterator<Map.Entry<K, V>>() {
          private Map.Entry<K, V> last;

          public boolean hasNext() {
            return it.hasNext();
          }

          public Map.Entry<K, V> next() {
            return last = it.next();
          }

          public void remove() {
            it.remove();
            WeakIdentityHashMap.this.remove(last.getKey());
          }
        };
      }

      public int size() {
        return entries.size();
      }
    };
  }
}
