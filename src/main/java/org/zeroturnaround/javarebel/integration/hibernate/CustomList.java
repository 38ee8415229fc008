package org.zeroturnaround.javarebel.integration.hibernate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * An ArrayList whose contains answers from a hash index, for the lists that Hibernate searches
 * once per mapped class while ordering the class hierarchy. The index follows additions at once
 * and is built again after any other change.
 */
public class CustomList<E> extends ArrayList<E> {

  private final Set<Object> index = new HashSet<Object>();
  /** The modCount the index matches; -1 when it matches none. */
  private int indexed = -1;

  public CustomList() {
  }

  public CustomList(int initialCapacity) {
    super(initialCapacity);
  }

  public CustomList(Collection<? extends E> c) {
    super(c);
  }

  @Override
  public boolean add(E e) {
    // Checked before super.add, which bumps modCount. If the index was already stale it stays
    // stale, and contains rebuilds it.
    boolean inStep = indexed == modCount;
    super.add(e);
    if (inStep) {
      index.add(e);
      indexed = modCount;
    }
    return true;
  }

  @Override
  public E set(int i, E e) {
    // ArrayList.set leaves modCount unchanged, so the index has to be marked stale by hand.
    // Otherwise contains would still find the replaced element.
    indexed = -1;
    return super.set(i, e);
  }

  @Override
  public boolean contains(Object o) {
    // Removals, inserts at an index and clear all bump modCount, so they land here.
    if (indexed != modCount) {
      index.clear();
      index.addAll(this);
      indexed = modCount;
    }
    return index.contains(o);
  }
}
