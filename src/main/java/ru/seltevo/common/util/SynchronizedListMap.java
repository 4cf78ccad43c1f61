package ru.seltevo.common.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * Thread safe map whose keys are mapped on lists.
 * 
 * @param <K> key type
 * @param <V> value type
 */
public class SynchronizedListMap<K, V> {

    /** Initial capacity of each list. */
    private final int limit;

    /** The container Map. */
    private final ConcurrentHashMap<K, Bucket<V>> buckets;

    /**
     * removed is set under the bucket's lock just before the bucket leaves the map, so a writer
     * holding a stale reference can tell it must retry.
     */
    static final class Bucket<V> {

        // Unmodifiable view of the list.
        final List<V> view;
        final List<V> list;
        /**
         * volatile so the flag can be read safely outside the lock; it is written only while the
         * lock is held.
         */
        volatile boolean removed = false;

        public Bucket(List<V> list) {
            this.list = list;
            this.view = Collections.unmodifiableList(list);
        }

    }

    /**
     * Constructor.
     *
     * @param initialCapacity the initial capacity of the map
     * @param limit the initial capacity of each list
     */
    public SynchronizedListMap(int initialCapacity, int limit) {
        super();
        this.limit = limit;
        this.buckets = new ConcurrentHashMap<K, Bucket<V>>(initialCapacity);
    }

    /**
     * Returns the list associated with the specified key, or null if no list is
     * mapped for the key. Returned list is unmodifiable view of original list
     * and is not synchronized. Although underlying map is synchronized.
     *
     * @param key the key
     * @return the list
     */
    public List<V> get(K key) {
        Bucket<V> result = buckets.get(key);
        return result != null ? result.view : null;
    }

    /**
     * Removes the list mapped for the specified key. Returned list is
     * unmodifiable view of original list and is not synchronized. Although
     * underlying map is synchronized.
     *
     * @param key the key
     * @return list which previously mapped on the key
     */
    public List<V> remove(K key) {
        Bucket<V> result = buckets.remove(key);
        return result != null ? result.view : null;
    }

    /**
     * Removes all entries in this map.
     */
    public void clear() {
        buckets.clear();
    }

    /**
     * Returns a set of all map entries.
     *
     * @return the set of entries
     */
    public Set<Map.Entry<K, List<V>>> entrySet() {
        return new AbstractSet<Map.Entry<K, List<V>>>() {
            final Set<Map.Entry<K, Bucket<V>>> entries = buckets.entrySet();
            @Override
            public Iterator<Map.Entry<K, List<V>>> iterator() {
                return new Iterator<Map.Entry<K,List<V>>>() {
                    final Iterator<Map.Entry<K, Bucket<V>>> iterator = entries.iterator();
                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext(); 
                    }
                    @Override
                    public Map.Entry<K, List<V>> next() {
                        final Map.Entry<K, Bucket<V>> entry = iterator.next();
                        return new Map.Entry<K, List<V>>() {
                            @Override
                            public K getKey() {
                                return entry.getKey();
                            }
                            @Override
                            public List<V> getValue() {
                                return entry.getValue().view;
                            }
                            @Override
                            public List<V> setValue(List<V> value) {
                                throw new UnsupportedOperationException();
                            }
                        };
                    }
                    @Override
                    public void remove() {
                        iterator.remove();  
                    }
                };
            }
            @Override
            public int size() {
                return entries.size();
            }
        };
    }

    /** Returns the size of this map. */
    public int size() {
        return buckets.size();
    }

    /** Returns true if the given key is present in this map. */
    public boolean containsKey(Object key) {
        return buckets.containsKey(key);
    }

    private boolean update(final K key, V value, BiFunction<Bucket<V>, V, Boolean> runnable) {
        for(;;) {
            // computeIfAbsent creates the bucket atomically, so two adders for a new key share one
            // list.
            Bucket<V> list = buckets.computeIfAbsent(key, k -> new Bucket<V>(new ArrayList<V>(limit))); 
            // All changes to a bucket's list happen while its monitor is held.
            synchronized (list) {
                // bucket was emptied and detached concurrently, retry with a fresh one
                if (list.removed) {
                    continue;
                }
                return runnable.apply(list, value);
            }
        }
    }

    /**
     * Adds the specified value to the list mapped on the specified key. List will be
     * created in map if is previously not mapped.
     *
     * @param key key
     * @param value value to add
     */
    public void add(final K key, final V value) {
        // Nulls are rejected so that every stored element is non-null.
        if(value == null) {
            throw new IllegalArgumentException();
        }
        update(key, value, (list, v) -> list.list.add(v));
    }

    /**
     * Adds the specified value to the list mapped on the specified key except if
     * list already contains the specified value. List will be created in map if
     * is previously not mapped.
     *
     * @param key key
     * @param value value to add
     * @return <tt>true</tt> if this list did not already contain the specified
     * element
     */
    public boolean addIfAbsent(final K key, final V value) {
        if(value == null) {
            throw new IllegalArgumentException();
        }
        return update(key, value, (list, v) -> {
               // Checking and adding under one lock keeps the value from being added twice by
               // concurrent calls.
               if(list.list.contains(value)) {
                   return false;
               }
                   list.list.add(value);
                   return true;
        });
    }

    /**
     * Removes the specified value from the list mapped on specified key. List
     * will be removed from map if become empty.
     *
     * @param key key
     * @param value value to remove
     * @return <tt>true</tt> if an element was removed as a result of this call
     */
    public boolean remove(K key, V value) {
        if(value == null) {
            throw new IllegalArgumentException();
        }
        // A missing bucket means nothing to remove; no bucket is created here.
        Bucket<V> list = buckets.get(key);
        if(list == null) {
            return false;
        }
        synchronized (list) {
            if(list.list.remove(value)) {
                if (list.list.size() == 0) {
                    // Mark the bucket before detaching it, so a writer already waiting on this
                    // lock retries with a new bucket instead of adding to a detached one.
                    list.removed = true;
                    // Two-argument remove detaches only this bucket, never a newer one mapped to
                    // the same key.
                    buckets.remove(key, list);
                }
                return true;
            }
            return false;
        }
    }
}
