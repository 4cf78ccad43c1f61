/*
 * Interns small sets so that equal sets share one unmodifiable instance stored as both key and
 * value in a concurrent map. Null and sets larger than maxSetSize come back unchanged, and empty
 * sets map to Collections.emptySet. Other sets return the cached equal copy, or a new copy stored
 * while the entry count is below limit; after that the argument is returned as is.
 */
package ru.seltevo.common.util;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class SetCache<E> {
  private final int limit;
  private final int maxSetSize;

  /**
   * Refreshed from cache.size() after each insert and read by intern to decide whether new entries
   * may still be added.
   */
  private volatile int count = 0;

  private final ConcurrentMap<Set<E>, Set<E>> cache;

  public SetCache(int limit) {
    this(limit, 4);
  }

  public SetCache(int limit, int maxSetSize) {
    this.limit = limit;
    this.maxSetSize = maxSetSize;
    cache = new ConcurrentHashMap<Set<E>, Set<E>>( Math.max( 16, limit ) );
  }

  public Set<E> intern(final Set<E> set) {
    if (set == null) {
      return set;
    }

    final int size = set.size();

    if (set.size() > maxSetSize) {
      return set;
    }

    switch (size) {
      case 0:
        return Collections.emptySet();
      case 1:
      {
        Set<E> value = cache.get(set);

        if (value != null)
          return value;

        if (count < limit) {
          // A singleton still matches later lookups because Set equality and hashCode depend only
          // on the elements.
          Set<E> v = Collections.singleton(set.stream().findFirst().get());

          // putIfAbsent settles concurrent inserts: if another thread stored an equal set first,
          // that instance is returned instead of v.
          value = cache.putIfAbsent(v, v);
          if (value == null) {
            value = v;
          } else {
            assert v.equals(set);
            assert v.hashCode() == set.hashCode();
          }

          count = cache.size();
          return value;
        } else {
          return set;
        }
      }
      default: {
        Set<E> value = cache.get(set);

        if (value != null) {
          return value;
        }

        if (count < limit) {
          Set<E> v = Collections.unmodifiableSet(new CopyOnWriteArraySet<>(set));

          value = cache.putIfAbsent(v, v);
          if (value == null) {
            value = v;
          } else {
            assert v.equals(set);
            assert v.hashCode() == set.hashCode();
          }

          count = cache.size();
          return value;
        } else {
          return set;
        }
      }
    }
  }

  public int size() {
    return cache.size();
  }
}
