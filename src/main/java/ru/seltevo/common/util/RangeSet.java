/*
 * Keeps a set of ranges and finds a range that contains a given value. Each range R has a minimum
 * and a maximum of type C, supplied by a Ranger and ordered by a Comparator. Writers hold one lock
 * while they update a map of the stored ranges and then publish a new immutable Snapshot through a
 * volatile field. The snapshot holds the ranges in an array, plus their minimums and their
 * maximums each sorted with a permutation back into that array. Readers call search without
 * locking and see one complete snapshot at a time.
 */
package ru.seltevo.common.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * C is the endpoint value type and R the range type. The map decides membership through R's equals
 * and hashCode, while deletion from a snapshot matches the stored instance by identity.
 */
public class RangeSet<C,R> {
    /**
     * Pairs a position in the snapshot's ranges array with one endpoint value, so that the
     * endpoints can be sorted while still pointing back to their range.
     */
    private class Endpoint {
            final int index;
            final C value;

            public Endpoint(int index, C value) {
                this.index = index;
                this.value = value;
            }
        }

    /**
     * Its arrays are never written after construction, so a reader that holds a reference sees a
     * consistent index. minValues and maxValues are sorted ascending, and minOrder[k] and
     * maxOrder[k] give the position in ranges of the range owning the k-th entry.
     */
    private class Snapshot {
        final Ranger<R,C> ranger;
        final Comparator<C> comparator;
        final Class<R> rangeType;
        final Class<C> valueType;

        final boolean allowOverlap;

        final R[] ranges;

        final C[] minValues;
        final int[] minOrder;

        final C[] maxValues;
        final int[] maxOrder;


        Snapshot(Ranger<R,C> ranger, Comparator<C> comparator, Class<R> rangeType, Class<C> valueType, R[] ranges, C[] minValues, int[] minOrder, C[] maxValues, int[] maxOrder, boolean allowOverlap) {
            this.ranger = ranger;
            this.comparator = comparator;
            this.rangeType = rangeType;
            this.valueType = valueType;

            this.allowOverlap = allowOverlap;

            this.ranges = ranges;

            this.minValues = minValues;
            this.minOrder = minOrder;
            this.maxValues = maxValues;
            this.maxOrder = maxOrder;
        }

        /**
         * Returns null when no candidate is found. Example: with A=[1,5] and B=[3,4], minValues is
         * [1,3]. For s=4.5 the insertion point is 2, so B is checked first; its max 4 is below
         * 4.5, so the loop checks A and returns it.
         */
        public R lookup(C s) {
            int minIndex = Arrays.binarySearch(minValues, s, comparator);
            // An exact hit on a minimum always contains s. With duplicate minimums, binarySearch
            // may land on any of the equal entries.
            if (minIndex >= 0) return ranges[minOrder[minIndex]];
            // Here s is below every minimum, so no range can start at or before it.
            if (minIndex == -1) return null;

            // The encoded result is -(insertionPoint)-1, so this yields insertionPoint-1: the last
            // range whose minimum is below s.
            minIndex = -minIndex - 2;

            R range = ranges[minOrder[minIndex]];
            if (comparator.compare(ranger.getMaxValue(range), s) >= 0) return range;

            // Every path through the body returns, so the loop body runs at most once. Any
            // candidates further left are scanned by the nested loops inside it.
            for (minIndex--; minIndex >= 0; minIndex--) {
                range = ranges[minOrder[minIndex]];
                if (comparator.compare(ranger.getMaxValue(range), s) >= 0) return range;

                // The search is on maxValues. When s is absent, maxIndex becomes the first
                // position whose maximum exceeds s. Only ranges listed from there on can still
                // contain s.
                int maxIndex = Arrays.binarySearch(maxValues, s, comparator);
                if (maxIndex >= 0) return ranges[maxOrder[maxIndex]];
                if (maxIndex == -1) return null;
                maxIndex = -maxIndex - 1;

                // find in [maxIndex, maxOrder.length)
                int minRangeIndex = minOrder[minIndex];

                // A candidate qualifies when it starts below s and also appears among the ranges
                // ending above s.
                for (int j = maxIndex, maxOrderLength = maxOrder.length; j < maxOrderLength ; j++) {
                    if (minRangeIndex == maxOrder[j]) return ranges[minRangeIndex];
                }

                // Walks the remaining ranges with smaller minimums, testing each against the same
                // tail of maxOrder. This costs O(n) per candidate.
                for (int i = minIndex - 1; i >= 0; i--) {
                    int index = minOrder[i];
                    for (int j = maxIndex, maxOrderLength = maxOrder.length; j < maxOrderLength; j++) {
                        if (index == maxOrder[j]) return ranges[index];
                    }
                }

                return null;
            }

            return null;
        }
    }




    /**
     * The lock serializes writers only. Readers never take it.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private final Comparator<Endpoint> valueComparator;
    /**
     * volatile so that a reader sees a fully built snapshot as soon as a writer assigns it.
     */
    private volatile Snapshot snapshot;

    private final Ranger<R, C> ranger;
    private final Comparator<C> comparator;
    private final Class<R> rangeType;
    private final Class<C> valueType;

    /**
     * Each range maps to itself, so the instance that was actually stored can be fetched for the
     * identity match in deleteRange.
     */
    private final ConcurrentMap<R, R> ranges;

    private final boolean allowOverlap = true;

    public RangeSet(final Ranger<R, C> ranger, final Comparator<C> comparator, final Class<R> rangeType, final Class<C> valueType) {
        this(ranger, comparator, rangeType, valueType, Collections.<R>emptySet());
    }

    @SuppressWarnings("unchecked")
    protected RangeSet(Ranger<R, C> ranger, final Comparator<C> comparator, final Class<R> rangeType, final Class<C> valueType, Set<R> ranges) {
        this.ranger = ranger;
        this.comparator = comparator;
        this.rangeType = rangeType;
        this.valueType = valueType;
        this.valueComparator = new Comparator<Endpoint>() {
            @Override
            public int compare(Endpoint o1, Endpoint o2) {
                return comparator.compare(o1.value, o2.value);
            }
        };

        // The initial capacity is capped at 64. The map still grows past that as ranges are added.
        this.ranges = new ConcurrentHashMap<R, R>(Math.min(ranges.size(), 64));
        for (R range : ranges) {
            this.ranges.put(range, range);
        }
        this.snapshot = buildIndex(this.ranges, true);
    }

    /**
     * Builds a snapshot from scratch in O(n log n). A range's position in the array is the order
     * in which the map's key set iterates.
     */
    private Snapshot buildIndex(Map<R, R> m, boolean allowOverlap) {
        final int rangesCount = m.size();
        final List<Endpoint> starts = new ArrayList<Endpoint>(rangesCount);
        final List<Endpoint> ends = new ArrayList<Endpoint>(rangesCount);

        R[] rs = (R[]) Array.newInstance(rangeType, rangesCount);
        int i = 0;
        for (R r : m.keySet()) {
            rs[i] = r;
            starts.add(new Endpoint(i, ranger.getMinValue(r)));
            ends.add(new Endpoint(i, ranger.getMaxValue(r)));
            i++;
        }

        // Collections.sort is stable, so endpoints with equal values keep the map's iteration
        // order.
        Collections.sort(starts, valueComparator);
        Collections.sort(ends, valueComparator);

        final List<C> startValues = new ArrayList<C>(rangesCount);
        final int[] startOrder = new int[rangesCount];
        final List<C> endValues = new ArrayList<C>(rangesCount);
        final int[] endOrder = new int[rangesCount];

        for (int ii = 0; ii < rangesCount; ii++) {
            final Endpoint in = starts.get(ii);
            startValues.add(in.value);
            startOrder[ii] = in.index;
        }

        for (int ii = 0; ii < rangesCount; ii++) {
            final Endpoint in = ends.get(ii);
            endValues.add(in.value);
            endOrder[ii] = in.index;
        }

        // Without overlap, sorting by minimum and sorting by maximum must give the same
        // permutation. Otherwise an IllegalArgumentException is thrown. Every caller here passes
        // true.
        if (!allowOverlap) {
            if (!Arrays.equals(startOrder, endOrder))
                throw new IllegalArgumentException();
        }

        return new Snapshot(ranger, comparator, rangeType, valueType, rs,
            startValues.toArray((C[]) Array.newInstance(valueType, rangesCount)), startOrder,
            endValues.toArray((C[]) Array.newInstance(valueType, rangesCount)), endOrder,
            allowOverlap);
    }

    /**
     * Makes a new snapshot in O(n) by copying each array with one extra slot. The old snapshot
     * stays intact for readers still using it. The new range takes the last position in ranges.
     */
    @SuppressWarnings("unchecked")
    private Snapshot insertRange(final Snapshot s, final R range) {
        int minIndex = Arrays.binarySearch(s.minValues, ranger.getMinValue(range), comparator);
        int maxIndex = Arrays.binarySearch(s.maxValues, ranger.getMaxValue(range), comparator);

        // An exact hit inserts before the equal entry that was found. A miss inserts at the
        // insertion point, which keeps both value arrays sorted.
        if (minIndex < 0) minIndex = -minIndex - 1;
        if (maxIndex < 0) maxIndex = -maxIndex - 1;

        // Without overlap, the new range must sort to the same position by its minimum and by its
        // maximum.
        if (!s.allowOverlap) {
            if (minIndex != maxIndex)
                throw new IllegalArgumentException();
        }

        // insert min

        final C[] newMinValues = (C[]) Array.newInstance(valueType, s.minValues.length + 1);
        System.arraycopy(s.minValues, 0, newMinValues, 0, minIndex);
        newMinValues[minIndex] = ranger.getMinValue(range);
        System.arraycopy(s.minValues, minIndex, newMinValues, minIndex + 1, s.minValues.length - minIndex);

        final int[] newMinOrder = new int[s.minOrder.length + 1];
        System.arraycopy(s.minOrder, 0, newMinOrder, 0, minIndex);
        // Example: minValues [1,3] with order [0,1]; inserting [2,6] gives minIndex 1, values
        // [1,2,3] and order [0,2,1].
        newMinOrder[minIndex] = s.ranges.length;
        System.arraycopy(s.minOrder, minIndex, newMinOrder, minIndex + 1, s.minOrder.length - minIndex);


        // insert max
        final C[] newMaxValues = (C[]) Array.newInstance(valueType, s.maxValues.length + 1);
        System.arraycopy(s.maxValues, 0, newMaxValues, 0, maxIndex);
        newMaxValues[maxIndex] = ranger.getMaxValue(range);
        System.arraycopy(s.maxValues, maxIndex, newMaxValues, maxIndex + 1, s.maxValues.length - maxIndex);

        final int[] newMaxOrder = new int[s.maxOrder.length + 1];
        System.arraycopy(s.maxOrder, 0, newMaxOrder, 0, maxIndex);
        newMaxOrder[maxIndex] = s.ranges.length;
        System.arraycopy(s.maxOrder, maxIndex, newMaxOrder, maxIndex + 1, s.maxOrder.length - maxIndex);


        // insert range

        R[] newRanges = Arrays.copyOf(s.ranges, s.ranges.length + 1);
        newRanges[s.ranges.length] = range;

        return new Snapshot(ranger, comparator, rangeType, valueType, newRanges, newMinValues, newMinOrder, newMaxValues, newMaxOrder, s.allowOverlap);
    }

    /**
     * Expects the stored instance, because the match below uses identity. When no entry matches,
     * the same snapshot is returned unchanged.
     */
    private Snapshot deleteRange(final Snapshot s, final R range) {
        int minIndex = Arrays.binarySearch(s.minValues, ranger.getMinValue(range), comparator);
        int maxIndex = Arrays.binarySearch(s.maxValues, ranger.getMaxValue(range), comparator);

        if (minIndex < 0) minIndex = -minIndex - 1;
        C minValue = s.minValues[minIndex];
        // Moves minIndex to the last entry equal to the range's minimum, so the outer scan can
        // walk down through all equal minimums.
        for (int i = s.minValues.length - 1; minIndex < i; ) {
            if (comparator.compare(s.minValues[minIndex + 1], minValue) != 0)
                break;
            minIndex++;
        }

        if (maxIndex < 0) maxIndex = -maxIndex - 1;
        C maxValue = s.maxValues[maxIndex];
        // Moves maxIndex back to the first entry equal to the range's maximum, so the inner scan
        // covers all equal maximums going up.
        for ( ; 0 < maxIndex; ) {
            if (comparator.compare(s.maxValues[maxIndex - 1], maxValue) != 0)
                break;
            maxIndex--;
        }

        R removed_ = null;

        // The outer scan stops once a minimum drops below the range's minimum. The inner scan
        // stops once the candidate's maximum exceeds the range's maximum.
        outer:
        for (int startPos = minIndex; 0 <= startPos; startPos--) {
            final R r = s.ranges[s.minOrder[startPos]];
            if (comparator.compare(ranger.getMinValue(r), ranger.getMinValue(range)) < 0)
                break;
            for (int endPos = maxIndex, length = s.maxOrder.length; endPos < length; endPos++) {
                final R r2 = s.ranges[s.maxOrder[endPos]];
                if (comparator.compare(ranger.getMaxValue(r), ranger.getMaxValue(range)) > 0)
                    break;
                // Requires the same instance at both positions, so that the entries removed from
                // the min and max arrays belong to the range being deleted.
                if (r == r2 && r == range) {
                    minIndex = startPos; maxIndex = endPos;
                    removed_ = r;
                    break outer;
                }
            }
        }

        if (removed_ == null) {
            return s;
        }

//        remove min
        final C[] newMinValues = (C[]) Array.newInstance(valueType, s.minValues.length - 1);
        System.arraycopy(s.minValues, 0, newMinValues, 0, minIndex);
        System.arraycopy(s.minValues, minIndex + 1, newMinValues, minIndex, s.minValues.length - minIndex - 1);

        final int[] newMinOrder = new int[s.minOrder.length - 1];
        System.arraycopy(s.minOrder, 0, newMinOrder, 0, minIndex);
        System.arraycopy(s.minOrder, minIndex + 1, newMinOrder, minIndex, s.minOrder.length - minIndex - 1);
        // Removing one range shifts every later array position down by one. Example: with ranges
        // [A,B,C], removing B turns order entries 2 into 1.
        int ii = 0, length=newMinOrder.length;
        final int oldMinOrder = s.minOrder[minIndex];
        while (ii < length) {
            if (newMinOrder[ii] > oldMinOrder)
                newMinOrder[ii]--;
            ii++;
        }

//        remove max
        final C[] newMaxValues = (C[]) Array.newInstance(valueType, s.maxValues.length - 1);
        System.arraycopy(s.maxValues, 0, newMaxValues, 0, maxIndex);
        System.arraycopy(s.maxValues, maxIndex + 1, newMaxValues, maxIndex, s.maxValues.length - maxIndex - 1);

        final int[] newMaxOrder = new int[s.maxOrder.length - 1];
        System.arraycopy(s.maxOrder, 0, newMaxOrder, 0, maxIndex);
        System.arraycopy(s.maxOrder, maxIndex + 1, newMaxOrder, maxIndex, s.maxOrder.length - maxIndex - 1);

        int jj = 0; length=newMaxOrder.length;
        final int oldMaxOrder = s.maxOrder[maxIndex];
        while (jj < length) {
            if (newMaxOrder[jj] > oldMaxOrder)
                newMaxOrder[jj]--;
            jj++;
        }

//        remove range

        final R[] newRanges = (R[]) Array.newInstance(rangeType, s.ranges.length - 1);
        // s.minOrder[minIndex] is the removed range's position in ranges, so the copies skip
        // exactly that slot.
        System.arraycopy(s.ranges, 0, newRanges, 0, s.minOrder[minIndex]);
        System.arraycopy(s.ranges, s.minOrder[minIndex] + 1, newRanges, s.minOrder[minIndex], s.ranges.length - s.minOrder[minIndex] - 1);

        return new Snapshot(ranger, comparator, rangeType, valueType, newRanges, newMinValues, newMinOrder, newMaxValues, newMaxOrder, s.allowOverlap);
    }

    /**
     * putIfAbsent returns null only for a new range, so an equal range that is already present
     * leaves the snapshot untouched.
     */
    public void add(R range) {
        lock.lock();
        try {
            if (null == ranges.putIfAbsent(range, range)) {
                snapshot = insertRange(snapshot, range);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Inserts all new ranges into the map first, then rebuilds the index once. Nothing is rebuilt
     * if every range was already present.
     */
    public void addAll(Set<R> ts) {
        lock.lock();
        try {
            boolean modified = false;
            for (R t : ts) {
                if (ranges.putIfAbsent(t, t) == null)
                    modified = true;
            }
            if (modified)
                snapshot = buildIndex(ranges, true);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Readers keep using the old snapshot while the map is cleared and refilled. The new snapshot
     * replaces it only after it has been fully built.
     */
    public void set(Set<R> ts) {
        lock.lock();
        try {
            ranges.clear();
            for (R t : ts) {
                ranges.put(t, t);
            }
            snapshot = buildIndex(ranges, true);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The instance returned by the map, not the argument, is handed to deleteRange, because of its
     * identity match.
     */
    public void remove(R range) {
        lock.lock();
        try {
            final R removed = ranges.remove(range);
            if (null != removed) {
                snapshot = deleteRange(snapshot, removed);
            }
        } finally {
            lock.unlock();
        }
    }

    public void removeAll(Set<R> ts) {
        lock.lock();
        try {
            Set<R> tss = new HashSet<R>();
            // Only the stored instances of ranges actually present are kept, so each deleteRange
            // call below has something to remove.
            for (R t : ts) {
                final R stored = ranges.get(t);
                if (null != stored) tss.add(stored);
            }
            final boolean modified = ranges.keySet().removeAll(tss);

            if (modified) {
                // From 100 removals on, one O(n log n) rebuild replaces a chain of O(n)
                // copy-per-removal snapshots.
                if (tss.size() >= 100) {
                    this.snapshot = buildIndex(ranges, true);
                } else {
                    Snapshot s = this.snapshot;
                    for (R t : tss) {
                        s = deleteRange(s, t);
                    }
                    this.snapshot = s;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads the volatile field once, so the whole lookup runs against a single snapshot.
     */
    public R search(C s) {
        return snapshot.lookup(s);
    }

    /**
     * Fills a local set with random intervals. Interval does not override equals or hashCode, so
     * the HashSet keeps every instance.
     */
    public static void main2(final String[] args) {
        // simple interval used to fill the test set
        class Interval {
            private final Long start;
            private final Long end;

            public Interval(long start, long end) {
                this.start = start;
                this.end = end;
            }

            @Override
            public String toString() {
                return start + "-" + end;
            }
        }

        final Set<Interval> ranges = new HashSet<Interval>();
        Random r = new Random();
        // Each start lies in [0, 99999999) and each length in [0, 999999), because nextInt's bound
        // is exclusive.
        for (int i = 0; i < 100000; i++) {
            long start = (long) r.nextInt(99999999);
            ranges.add(new Interval(start, start + r.nextInt(999999)));
        }
    }
}
