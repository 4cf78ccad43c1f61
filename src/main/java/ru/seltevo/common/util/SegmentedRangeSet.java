/*
 * Splits ranges into groups by a key the Segmenter draws from each range. Each key gets its own
 * RangeSet2, and ranges with a null key go to one shared notSegmented set. Lookups by key and
 * point check that key's group first and fall back to notSegmented. Groups are created lazily
 * through a ConcurrentHashMap, so concurrent adders for one new key end up sharing one group.
 */
package ru.seltevo.common.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SegmentedRangeSet<K, C, R> {

    protected final Class<R> clazz;

    protected final Class<C> rangerClass;

    protected final Comparator<C> comparator;

    protected final Ranger<R, C> ranger;

    /**
     * One RangeSet2 per non-null segment key, made on first add for that key.
     */
    protected final ConcurrentMap<K, RangeSet2<R, C>> segments;

    /**
     * Catch-all for ranges whose segment key is null; lookups fall back to it.
     */
    protected final RangeSet2<R, C> notSegmented;

    protected final Segmenter<K, R> segmenter;

    protected SegmentedRangeSet(Class<R> clazz, Class<C> rangerClass, Comparator<C> comparator, Ranger<R, C> ranger, Segmenter<K, R> segmenter) {
        this.clazz = clazz;
        this.rangerClass = rangerClass;
        this.comparator = comparator;
        this.ranger = ranger;
        this.segmenter = segmenter;
        this.segments = new ConcurrentHashMap<K, RangeSet2<R, C>>();
        this.notSegmented = new RangeSet2<R, C>(ranger, comparator, clazz, rangerClass);
    }

    public int size() {
        int size = 0;
        for (RangeSet2<R, C> segment : segments.values()) {
            size += segment.size();
        }
        return size + notSegmented.size();
    }

    public void add(R range) {
        K segmentKey = segmenter.segmentKey(range);
        if (segmentKey != null) {
            RangeSet2<R, C> r = segments.get(segmentKey);
            if (r == null) {
                r = new RangeSet2<R, C>(ranger, comparator, clazz, rangerClass);
                // Another thread may have stored a group for the key since the get; putIfAbsent
                // returns that one, and the range goes into it so no group is lost.
                RangeSet2<R, C> ret = segments.putIfAbsent(segmentKey, r);
                if (ret != null) {
                    r = ret;
                }
            }
            r.add(range);
        } else {
            notSegmented.add(range);
        }
    }

    /**
     * Groups the input by key first, so each group gets one addAll call. Ranges are gathered into
     * HashSets, which drops inputs that are equal by equals and hashCode.
     */
    protected void addAll(List<R> ranges) {
        Set<R> notSegmentedSet = new HashSet<R>();
        Map<K, Set<R>> tmp = new HashMap<>();
        for (R range : ranges) {
            K segmentKey = segmenter.segmentKey(range);
            if (segmentKey != null) {
                Set<R> s = tmp.get(segmentKey);
                if (s == null) {
                    tmp.put(segmentKey, s = new HashSet<R>());
                }
                s.add(range);
            } else {
                notSegmentedSet.add(range);
            }
        }
        notSegmented.addAll(notSegmentedSet);
        for (Map.Entry<K, Set<R>> e : tmp.entrySet()) {
            K segmentKey = e.getKey();
            RangeSet2<R, C> r = segments.get(segmentKey);
            if (r == null) {
                r = new RangeSet2<R, C>(ranger, comparator, clazz, rangerClass);
                RangeSet2<R, C> ret = segments.putIfAbsent(segmentKey, r);
                if (ret != null) {
                    r = ret;
                }
            }
            r.addAll(e.getValue());
        }
    }

    /**
     * A range whose key has no group yet is ignored.
     */
    public void remove(R range) {
        K segmentKey = segmenter.segmentKey(range);
        if (segmentKey != null) {
            RangeSet2<R, C> r = segments.get(segmentKey);
            if (r != null) {
                r.remove(range);
            }
        } else {
            notSegmented.remove(range);
        }
    }

    /**
     * A miss in the key's group, or no group at all, falls back to searching notSegmented.
     */
    protected R get(K segmentKey, C point) {
        RangeSet2<R, C> r;
        r = segments.get(segmentKey);
        if (r != null) {
            R range = r.search(point);
            if (range != null) {
                return range;
            }
        }
        return notSegmented.search(point);
    }

    protected R get(K segmentKey, C point, Matcher<R> matcher) {
        RangeSet2<R, C> r;
        r = segments.get(segmentKey);
        if (r != null) {
            R range = r.get(point, matcher);
            if (range != null) {
                return range;
            }
        }
        return notSegmented.get(point, matcher);
    }

    /**
     * Unlike get, this falls back to notSegmented only when the key has no group; an existing
     * group's result is returned even when it is empty.
     */
    protected List<R> listContains(K segmentKey, C point) {
        RangeSet2<R, C> r = segments.get(segmentKey);
        if (r != null) {
            return r.listContains(point);
        }
        return notSegmented.listContains(point);
    }

    public interface Segmenter<K, R> {

        public K segmentKey(R range);
    }
}
