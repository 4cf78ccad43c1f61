/*
 * Fills in AbstractWeakValueMap with weak references, so a value stays in the map only while
 * something outside it still reaches it strongly. Each WeakValue carries its key and is registered
 * with the map's queue; once its value is collected, the base class's clean uses that key to
 * remove the entry.
 */
package ru.seltevo.common.ref;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentMap;

public class WeakValueConcurrentHashMap<K, V> extends AbstractWeakValueMap<K, V> implements ConcurrentMap<K, V> {

    /**
     * Weak reference that also remembers its key, which clean needs after the referent is gone.
     */
    public static class WeakValue<K, V> extends WeakReference<V> implements Keyed<K> {
        private final K key;

        public WeakValue(K key, V value, ReferenceQueue<? super V> queue) {
            // Registers with the queue so the reference is enqueued once its referent is
            // collected.
            super(value, queue);
            this.key = key;
        }

        public boolean equals(Object o) {
            if (this == o) return true;

            // Compares referents, not reference objects; only other References can be equal to
            // this one.
            if (o instanceof Reference<?>) {
                Object o1 = ((Reference<?>) o).get();
                Object o2 = this.get();
                // Two cleared references are equal here, because both referents are null.
                if (o1 == o2)
                    return true;
                else if (o1 != null)
                    return o1.equals(o2);
            }

            return false;
        }

        public K getKey() {
            return key;
        }
    }

    public WeakValueConcurrentHashMap() {
    }

    public WeakValueConcurrentHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    public WeakValueConcurrentHashMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    protected Reference<V> newReference(K key, V value) {
        // Binds every new reference to this map's queue, the one that clean polls.
        return new WeakValue<K,V>(key, value, queue);
    }

}
