/*
 * Keeps a concurrent map whose values are held only through references, so a value can be
 * collected once nothing else holds it. Each value goes into the backing ConcurrentHashMap wrapped
 * by newReference, and the subclass ties that reference to the shared queue. clean drains the
 * queue and removes the keys whose values were collected; put, putAll, putIfAbsent, size, equals
 * and hashCode run it first. Reads unwrap the reference and treat a collected value as absent. The
 * entry-set view and its iterator skip collected values and hold a strong reference to the value
 * they are about to return.
 */
package ru.seltevo.common.ref;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

abstract class AbstractWeakValueMap<K, V> implements ConcurrentMap<K, V> {


    /**
     * Implemented by the references that newReference creates; clean casts each polled reference
     * to this type to find the key it must remove.
     */
    interface Keyed<K> {
       K getKey();
    }

    /**
     * Entry handed out by the iterator; it holds the value strongly, so the value stays reachable
     * while a caller has the entry.
     */
    final class WeakEntry extends AbstractMap.SimpleEntry<K, V> {

        WeakEntry(K key, V value) {
            super(key, value);
        }

        public V setValue(V value) {
            if (value == null) throw new NullPointerException();
            V v = super.setValue(value);
            // Writes through to the owning map, so the change is seen there and not only in this
            // detached entry.
            AbstractWeakValueMap.this.put(this.getKey(), value);
            return v;
        }
    }

    /**
     * Walks the backing map's entries and yields only those whose referent is still alive at the
     * time it is read.
     */
    final class WeakValueIterator implements Iterator<Map.Entry<K, V>> {

        private final Iterator<Entry<K, Reference<V>>> delegate;
        /**
         * Fetched one step ahead; hasNext is just a null check on it, and the strong value it
         * holds cannot be collected before next() returns it.
         */
        private WeakEntry next;
        private WeakEntry last;


        public WeakValueIterator(Iterator<Entry<K, Reference<V>>> delegate) {
            this.delegate = delegate;
            // Prefetching here lets hasNext answer correctly before the first call to next().
            advance();
        }

        // moves to the next entry whose value is still reachable
        private void advance() {
            while (delegate.hasNext()) {
                Entry<K, Reference<V>> e = delegate.next();
                // Skips null entries and null references instead of failing partway through the
                // walk.
                if (e == null) continue;
                Reference<V> r = e.getValue();
                if (r == null) continue;
                // Reads the referent once into a local, so a collection between the null check and
                // building the entry cannot hand out a null value.
                V v = r.get();
                if (v != null) {
                    next = new WeakEntry(e.getKey(), v);
                    return;
                }
            }
            next = null;
        }

        public boolean hasNext() {
            return next != null;
        }

        /**
         * Returns the entry fetched earlier, then prefetches the following one; last is kept for
         * remove().
         */
        public Entry<K, V> nextEntry() {
            WeakEntry nV = next;
            advance();
            last = nV;
            return nV;
        }

        public void remove() {
            if (last == null) throw new IllegalStateException();
            // Two-argument remove, so the key is left alone if another thread has since put a
            // different value.
            AbstractWeakValueMap.this.remove(last.getKey(), last.getValue());
            last = null;
        }

        public Entry<K, V> next() {
            return nextEntry();
        }
    }

    final class WeakEntrySet extends AbstractSet<Map.Entry<K, V>> {

        private final Set<Entry<K, Reference<V>>> backing;

        WeakEntrySet(Set<Entry<K, Reference<V>>> esBacking) {
            this.backing = esBacking;
        }


        public Iterator<Entry<K, V>> iterator() {
            return new WeakValueIterator(backing.iterator());
        }

        public boolean contains(Object o) {
            if (!(o instanceof Map.Entry<?, ?>)) {
                return false;
            }
            @SuppressWarnings("unchecked")
            Map.Entry<K, V> e = (Map.Entry<K, V>) o;
            // Goes through the map's get, so an entry whose value was collected is not contained
            // even when its key is still in the backing map.
            V mV = get(e.getKey());
            if (mV == null || !mV.equals(e.getValue())) {
                return false;
            }
            return true;
        }

        public boolean remove(Object o) {
            if (!(o instanceof Map.Entry<?, ?>)) {
                return false;
            }
            @SuppressWarnings("unchecked")
            Map.Entry<K, V> e = (Map.Entry<K, V>) o;
            return AbstractWeakValueMap.this.remove(e.getKey(), e.getValue());
        }

        /**
         * Delegates to the map's size, which cleans first but can still count references that were
         * cleared and not yet queued.
         */
        public int size() {
            return AbstractWeakValueMap.this.size();
        }

        public void clear() {
            AbstractWeakValueMap.this.clear();
        }


    }

    /**
     * Backing store; each value sits behind a reference from newReference, never directly.
     */
    protected final ConcurrentHashMap<K, Reference<V>> map;

    /**
     * The subclass's references register here, so clean can poll them once their referents are
     * collected.
     */
    protected final ReferenceQueue<V> queue;
    /**
     * Built on the first entrySet call and reused after that.
     */
    private Set<Map.Entry<K, V>> entrySetView;

    AbstractWeakValueMap(ConcurrentHashMap<K, Reference<V>> map) {
        this.entrySetView = null;
        this.map = map;
        this.queue = new ReferenceQueue<V>();
    }

    public AbstractWeakValueMap() {
        this(new ConcurrentHashMap<K, Reference<V>>());
    }

    public AbstractWeakValueMap(int initialCapacity) {
        this(new ConcurrentHashMap<K, Reference<V>>(initialCapacity));
    }

    public AbstractWeakValueMap(int initialCapacity, float loadFactor) {
        this(new ConcurrentHashMap<K, Reference<V>>(initialCapacity, loadFactor));
    }

    /**
     * Must return a reference that implements Keyed and is registered with queue, or clean's cast
     * and key lookup fail.
     */
    protected abstract Reference<V> newReference(K key, V value);

    // drops map entries whose values have been collected
    protected void clean() {
        Keyed<K> r;
        // poll never blocks, so this loop only removes what has already been queued and then
        // returns.
        while ((r = (Keyed<K>) queue.poll()) != null) {
            // Two-argument remove, so a key re-put with a live value is kept; the stored reference
            // no longer equals the cleared one.
            map.remove(r.getKey(), r);
        }
    }

    public void clear() {
        map.clear();
    }

    public boolean containsKey(Object key) {
        // A key whose value has been collected but not yet cleaned counts as absent.
        Reference<V> r = map.get(key);
        if (r != null)
            return r.get() != null;
        return false;
    }

    public boolean containsValue(Object value) {
        for (Reference<V> r : map.values()) {
            V v = r.get();
            if (v != null && v.equals(value)) return true;
        }
        return false;
    }

    public Set<Entry<K, V>> entrySet() {
        Set<Entry<K, V>> es = entrySetView;
        if (es != null) return es;
        else return (entrySetView = new WeakEntrySet(map.entrySet()));
    }

    public V get(Object key) {
        Reference<V> d = map.get(key);
        if (d != null) {
            return d.get();
        } else {
            return null;
        }
    }

    /**
     * Reads the backing map without cleaning, so entries with collected values still count as
     * present here.
     */
    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Returns the backing map's own key set, which can hold keys whose values were collected but
     * not yet cleaned.
     */
    public Set<K> keySet() {
        return map.keySet();
    }

    public V put(K key, V value) {
        // Cleaning before the write keeps entries with dead values from building up in a map that
        // is only written to.
        clean();
        return putValue(key, value);
    }

    private V putValue(K key, V value) {
        // Replaces any earlier reference and returns its referent, or null when there was none or
        // it had been collected.
        Reference<V> r = this.map.put(key, newReference(key, value));
        if (r != null) {
            Object ov = r.get();
            if (ov != null) return (V) ov;
            else return null;
        } else
            return null;
    }

    public void putAll(Map<? extends K, ? extends V> t) {
        clean();
        for (Entry<? extends K, ? extends V> e : t.entrySet()) {
            putValue(e.getKey(), e.getValue());
        }
    }

    public V putIfAbsent(K key, V value) {
        clean();
        // One reference is made up front and reused on every retry of the loop.
        Reference<V> r = newReference(key, value);
        while (true) {
            // When the key exists but its reference is dead, the next step swaps in r only if that
            // same dead reference is still stored; for example, if another thread put a live value
            // first, replace fails, clean runs, and the next pass returns that live value.
            Reference<V> s = this.map.putIfAbsent(key, r);
            if (s == null) return null;
            V ov = s.get();
            if (ov != null) return ov;
            else if (map.replace(key, s, r)) return null;
            else {
                clean();
                continue;
            }
        }
    }

    public boolean remove(Object key, Object value) {
        Reference<V> r = this.map.get(key);
        if (r == null) return false;
        V v = r.get();
        // Compares the live value with equals; a collected value never matches.
        if (v == null || !v.equals(value)) return false;
        // Removes only if the stored reference is still the one read above, so a concurrent put
        // wins.
        return this.map.remove(key, r);
    }

    public V remove(Object key) {
        Reference<V> r = map.remove(key);
        if (r != null) {
            return r.get();
        } else
            return null;
    }

    public boolean replace(K key, V oldValue, V newValue) {
        // Matches through the references' equals, which for WeakValue compares referents, so a
        // fresh reference to oldValue stands for the stored one.
        return this.map.replace(key, newReference(key, oldValue), newReference(key, newValue));
    }

    public V replace(K key, V newValue) {
        // Returns the old referent, which is null if it had already been collected.
        Reference<V> r = this.map.replace(key, newReference(key, newValue));
        if (r != null)
            return r.get();
        else
            return null;
    }

    public int size() {
        // Cleans first so the count leaves out entries whose collected references are already
        // queued.
        clean();
        return this.map.size();
    }

    public Collection<V> values() {
        // Builds a ReferentValueCollection over the backing references on each call.
        return new ReferentValueCollection<>(this.map.values());
    }

    public boolean equals(Object o) {
        clean();
        // Compares through entrySet, which skips collected values, so two maps holding the same
        // live entries are equal.
        return o instanceof Map<?, ?> && entrySet().equals(((Map<?, ?>) o).entrySet());
    }

    public int hashCode() {
        clean();
        return entrySet().hashCode();
    }
}
