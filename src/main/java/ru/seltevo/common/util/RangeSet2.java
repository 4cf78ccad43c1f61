/*
 * Keeps a set of ranges with ordered bounds and answers which stored ranges contain a given point,
 * without locking on reads. Writers take one lock, update the elements map and publish a new
 * immutable RangeSnapshot through a volatile field. Single changes patch the previous snapshot by
 * copying arrays, while bulk changes rebuild it by sorting. Each snapshot keeps the low bounds and
 * the high bounds in two separately sorted arrays, with index arrays mapping sorted positions back
 * to the ranges. Lookups binary-search both bound arrays and then scan the shorter candidate side.
 * The static main methods exercise the structure with long and byte-array bounds.
 */
package ru.seltevo.common.util;

import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.inet.IpRange;

/**
 * R is the stored range and C its bound type; bounds are read only through the Ranger and ordered
 * only by the comparator, and a point equal to either bound counts as contained, so ranges are
 * treated as closed.
 */
public class RangeSet2<R, C> {

    /**
     * Orders IndexedBound pairs by their bound alone for buildSnapshot; Collections.sort is
     * stable, so equal bounds keep the map's iteration order.
     */
    private final Comparator<IndexedBound> boundOrder;
    private final Ranger<R, C> ranger;
    private final Comparator<C> comparator;
    /**
     * rangeClass and valueClass let Array.newInstance create real R[] and C[] arrays, which
     * generic code cannot allocate directly.
     */
    private final Class<R> rangeClass;
    private final Class<C> valueClass;

    /**
     * Serializes all writers; readers never take it.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Replaced whole, never mutated; each reader dereferences it once per call, so a lookup sees
     * one consistent state even while a writer builds the next one.
     */
    private volatile RangeSnapshot snapshot;

    /**
     * Maps each range to itself so that remove can recover the exact stored instance, which
     * removeFromSnapshot matches by identity; duplicates are decided by the range's equals and
     * hashCode.
     */
    private final ConcurrentMap<R, R> elements;

    public RangeSet2(Ranger<R, C> ranger, final Comparator<C> comparator, Class<R> rangeClass, Class<C> valueClass) {
        this(ranger, comparator, rangeClass, valueClass, Collections.<R>emptySet());
    }

    protected RangeSet2(Ranger<R, C> ranger, final Comparator<C> comparator, Class<R> rangeClass, Class<C> valueClass, final Set<R> elements) {
        this.ranger = ranger;
        this.comparator = comparator;
        this.rangeClass = rangeClass;
        this.valueClass = valueClass;
        this.boundOrder = new Comparator<IndexedBound>() {
            @Override
            public int compare(IndexedBound o1, IndexedBound o2) {
                return comparator.compare(o1.bound, o2.bound);
            }
        };
        // The capacity is only a sizing hint capped at 64; the map grows as needed.
        this.elements = new ConcurrentHashMap<R, R>(Math.min(elements.size(), 64));
        for (R e : elements) {
            this.elements.put(e, e);
        }
        this.snapshot = buildSnapshot(this.elements);
    }

    /**
     * Количество элементов в множетсве.
     */
    public int size() {
        // Counts the published snapshot rather than the map, so the result matches what lookups
        // see.
        return snapshot.values.length;
    }

    /**
     * Pairs a bound with its range's slot in the values array, so the slot survives sorting by
     * bound.
     */
    class IndexedBound {
        final int position;
        final C bound;

        public IndexedBound(int position, C bound) {
            this.position = position;
            this.bound = bound;
        }
    }

    /**
     * values holds ranges in arbitrary slots, lowBounds and highBounds hold every min and every
     * max bound in ascending order, and lowOrder[k] or highOrder[k] gives the slot of the range
     * owning the k-th sorted bound; all five arrays have the same length.
     */
    class RangeSnapshot {
        final Ranger<R, C> ranger;
        final Comparator<C> comparator;
        final Class<R> rangeClass;
        final Class<C> valueClass;

        final R[] values;
        final C[] lowBounds;
        final int[] lowOrder;
        final C[] highBounds;
        final int[] highOrder;

        RangeSnapshot(Ranger<R, C> ranger, Comparator<C> comparator, Class<R> rangeClass, Class<C> valueClass, R[] values, C[] lowBounds, int[] lowOrder, C[] highBounds, int[] highOrder) {
            this.ranger = ranger;
            this.comparator = comparator;
            this.rangeClass = rangeClass;
            this.valueClass = valueClass;
            this.values = values;
            this.lowBounds = lowBounds;
            this.lowOrder = lowOrder;
            this.highBounds = highBounds;
            this.highOrder = highOrder;
        }

        /**
         * Вернуть первый попавшийся элемент, содержащий указанное значение.
         *
         * @param value  значение
         * @param filter фильтр
         */
        public R find(C value, Matcher<R> filter) {

            // After this block lowIndex is the last sorted position whose low bound is at most
            // value, so positions 0..lowIndex are exactly the ranges starting at or before value;
            // a result of -1 means insertion point 0, every range starts after value and nothing
            // can match.
            int lowIndex = Arrays.binarySearch(lowBounds, value, comparator);
            if (lowIndex < 0) {
                if (lowIndex == -1) {
                    return null;
                }
                // A result -(p+1) has insertion point p, the first low bound above value, and
                // -lowIndex-2 gives p-1; for example lows 1,5,7 and value 8 give -4, so lowIndex
                // is 2.
                lowIndex = -lowIndex - 2;
            } else {
                // binarySearch may land on any of several equal bounds, so this walks right to the
                // last one; highBounds.length equals lowBounds.length here.
                int z = highBounds.length;
                for (int i = lowIndex + 1; i < z; i++) {
                    if (comparator.compare(value, lowBounds[i]) != 0) {
                        break;
                    }
                    lowIndex = i;
                }
            }

            // Symmetrically, highIndex becomes the first position whose high bound is at least
            // value; if every range ends before value, nothing matches.
            int highIndex = Arrays.binarySearch(highBounds, value, comparator);
            if (highIndex < 0) {
                highIndex = -highIndex - 1;
                if (highIndex == highBounds.length) {
                    return null;
                }
            } else {
                // Walks left to the first of several equal high bounds.
                for (int i = highIndex - 1; i >= 0; i--) {
                    if (comparator.compare(value, highBounds[i]) != 0) {
                        break;
                    }
                    highIndex = i;
                }
            }
            // A match must both start at or before value (positions 0..lowIndex) and end at or
            // after it (positions highIndex..end), so one side is scanned while the other bound is
            // checked, picking the shorter side; for example lows 1,5,7, highs 8,10,10 and value 8
            // give 2 against 3, so the low side is scanned and [7,8] is returned first.
            if (lowIndex < highBounds.length - highIndex) {
                // Descending from the largest qualifying low bound, so the first hit is the
                // passing range with the greatest start.
                for (int i = lowIndex; i >= 0; i--) {
                    R r = values[lowOrder[i]];
                    if (comparator.compare(ranger.getMaxValue(r), value) >= 0) {
                        // A null filter accepts every range.
                        if (filter == null || filter.matched(r)) {
                            assert comparator.compare(ranger.getMinValue(r), value) <= 0;
                            return r;
                        }
                    }
                }
            } else {
                // Ascending from the smallest qualifying high bound, so the first hit is the
                // passing range with the smallest end.
                for (int i = highIndex, z = highBounds.length; i < z; i++) {
                    R r = values[highOrder[i]];
                    if (comparator.compare(ranger.getMinValue(r), value) <= 0) {
                        if (filter == null || filter.matched(r)) {
                            assert comparator.compare(ranger.getMaxValue(r), value) >= 0;
                            return r;
                        }
                    }
                }
            }

            return null;
        }

        public R find(C value) {
            return find(value, null);
        }

        /**
         * Uses the same bound search as find but collects every containing range instead of
         * stopping; nothing matching yields an empty list, not null, and the order follows the
         * scanned side, by descending start or ascending end.
         */
        public List<R> findAll(C value) {
            List<R> result = new ArrayList<R>();

            int lowIndex = Arrays.binarySearch(lowBounds, value, comparator);
            if (lowIndex < 0) {
                if (lowIndex == -1) {
                    return result;
                }
                lowIndex = -lowIndex - 2;
            } else {
                int z = highBounds.length;
                for (int i = lowIndex + 1; i < z; i++) {
                    if (comparator.compare(value, lowBounds[i]) != 0) {
                        break;
                    }
                    lowIndex = i;
                }
            }

            int highIndex = Arrays.binarySearch(highBounds, value, comparator);
            if (highIndex < 0) {
                highIndex = -highIndex - 1;
                if (highIndex == highBounds.length) {
                    return result;
                }
            } else {
                for (int i = highIndex - 1; i >= 0; i--) {
                    if (comparator.compare(value, highBounds[i]) != 0) {
                        break;
                    }
                    highIndex = i;
                }
            }

            if (lowIndex < highBounds.length - highIndex) {
                for (int i = lowIndex; i >= 0; i--) {
                    R r = values[lowOrder[i]];
                    if (comparator.compare(ranger.getMaxValue(r), value) >= 0) {
                        result.add(r);
                    }
                }
            } else {
                for (int i = highIndex, z = highBounds.length; i < z; i++) {
                    R r = values[highOrder[i]];
                    if (comparator.compare(ranger.getMinValue(r), value) <= 0) {
                        result.add(r);
                    }
                }
            }

            return result;
        }
    }

    /**
     * Builds a snapshot from scratch in O(n log n): ranges get slots in map iteration order, both
     * bound lists are sorted, then split into bound arrays and order arrays; an empty map gives
     * zero-length arrays, on which find returns null and findAll an empty list.
     */
    private RangeSnapshot buildSnapshot(Map<R, R> values) {
        int count = values.size();

        List<IndexedBound> lowBounds = new ArrayList<IndexedBound>(count);
        List<IndexedBound> highBounds = new ArrayList<IndexedBound>(count);
        @SuppressWarnings({"unchecked"})
        R[] rows = (R[]) Array.newInstance(rangeClass, count);

        int i = 0;
        // Slot i ties each range to both of its bounds, so both order arrays can point back to it
        // after sorting.
        for (R e : values.keySet()) {
            rows[i] = e;
            lowBounds.add(new IndexedBound(i, ranger.getMinValue(e)));
            highBounds.add(new IndexedBound(i, ranger.getMaxValue(e)));
            i++;
        }
        Collections.sort(lowBounds, boundOrder);
        Collections.sort(highBounds, boundOrder);

        List<C> lows = new ArrayList<C>(count);
        int[] lowOrder = new int[count];

        List<C> highs = new ArrayList<C>(count);
        int[] highOrder = new int[count];

        for (int j = 0; j < count; j++) {
            IndexedBound e = lowBounds.get(j);
            lows.add(e.bound);
            lowOrder[j] = e.position;
        }

        for (int j = 0; j < count; j++) {
            IndexedBound e = highBounds.get(j);
            highs.add(e.bound);
            highOrder[j] = e.position;
        }

        // The typed arrays are pre-sized to count, so toArray fills them in place.
        C[] lowBoundsArray = lows.toArray((C[]) Array.newInstance(valueClass, count));
        C[] highBoundsArray = highs.toArray((C[]) Array.newInstance(valueClass, count));

        return new RangeSnapshot(ranger, comparator, rangeClass, valueClass, rows, lowBoundsArray, lowOrder, highBoundsArray, highOrder);
    }

    /**
     * Returns a new snapshot with one more range by copying each array around a one-slot gap in
     * O(n), leaving oldSnapshot untouched for readers still using it; the range is appended to
     * values, so its slot is the old length and no existing order entry changes.
     */
    private RangeSnapshot addToSnapshot(RangeSnapshot oldSnapshot, R value) {

        int lowInsIndex = Arrays.binarySearch(oldSnapshot.lowBounds, ranger.getMinValue(value), comparator);
        int highInsIndex = Arrays.binarySearch(oldSnapshot.highBounds, ranger.getMaxValue(value), comparator);

        // A hit inserts the new bound before that equal bound and a miss uses the insertion point;
        // either keeps the arrays sorted.
        if (lowInsIndex < 0) {
            lowInsIndex = -lowInsIndex - 1;
        }
        if (highInsIndex < 0) {
            highInsIndex = -highInsIndex - 1;
        }
        // Вставляем границы
        C[] lows = (C[]) Array.newInstance(valueClass, oldSnapshot.lowBounds.length + 1);
        System.arraycopy(oldSnapshot.lowBounds, 0, lows, 0, lowInsIndex);
        lows[lowInsIndex] = ranger.getMinValue(value);
        System.arraycopy(oldSnapshot.lowBounds, lowInsIndex, lows, lowInsIndex + 1, oldSnapshot.lowBounds.length - lowInsIndex);

        int[] lowOrder = new int[oldSnapshot.lowOrder.length + 1];
        System.arraycopy(oldSnapshot.lowOrder, 0, lowOrder, 0, lowInsIndex);
        lowOrder[lowInsIndex] = oldSnapshot.values.length; // индекс новой записи в массиве значений
        System.arraycopy(oldSnapshot.lowOrder, lowInsIndex, lowOrder, lowInsIndex + 1, oldSnapshot.lowOrder.length - lowInsIndex);

        C[] highs = (C[]) Array.newInstance(valueClass, oldSnapshot.highBounds.length + 1);
        System.arraycopy(oldSnapshot.highBounds, 0, highs, 0, highInsIndex);
        highs[highInsIndex] = ranger.getMaxValue(value);
        System.arraycopy(oldSnapshot.highBounds, highInsIndex, highs, highInsIndex + 1, oldSnapshot.highBounds.length - highInsIndex);

        int[] highOrder = new int[oldSnapshot.highOrder.length + 1];
        System.arraycopy(oldSnapshot.highOrder, 0, highOrder, 0, highInsIndex);
        highOrder[highInsIndex] = oldSnapshot.values.length; // индекс новой записи в массиве значений
        System.arraycopy(oldSnapshot.highOrder, highInsIndex, highOrder, highInsIndex + 1, oldSnapshot.highOrder.length - highInsIndex);

        R[] values = Arrays.copyOf(oldSnapshot.values, oldSnapshot.values.length + 1);
        values[oldSnapshot.values.length] = value;

        return new RangeSnapshot(ranger, comparator, rangeClass, valueClass, values, lows, lowOrder, highs, highOrder);
    }

    /**
     * Returns a snapshot without the given instance, or oldSnapshot itself if that instance is not
     * present; matching is by identity, which is why callers pass the instance taken from the
     * elements map.
     */
    private RangeSnapshot removeFromSnapshot(RangeSnapshot oldSnapshot, R value) {

        int lowInsIndex = Arrays.binarySearch(oldSnapshot.lowBounds, ranger.getMinValue(value), comparator);
        int highInsIndex = Arrays.binarySearch(oldSnapshot.highBounds, ranger.getMaxValue(value), comparator);

        if (lowInsIndex < 0) {
            lowInsIndex = -lowInsIndex - 1;
        }
        // Moves lowInsIndex to the last low bound equal to value's min, so the descending scan
        // below covers the whole block of equal starts.
        C lowMatched = oldSnapshot.lowBounds[lowInsIndex];
        for (int i = lowInsIndex, z = oldSnapshot.lowBounds.length - 1; i < z; i++) {
            if (comparator.compare(oldSnapshot.lowBounds[i + 1], lowMatched) != 0) {
                break;
            }
            lowInsIndex = i + 1;
        }

        if (highInsIndex < 0) {
            highInsIndex = -highInsIndex - 1;
        }
        // Moves highInsIndex to the first high bound equal to value's max, where the ascending
        // scan starts.
        C highMatched = oldSnapshot.highBounds[highInsIndex];
        for (int i = highInsIndex; i > 0; i--) {
            if (comparator.compare(oldSnapshot.highBounds[i - 1], highMatched) != 0) {
                break;
            }
            highInsIndex = i - 1;
        }

        boolean found = false;
        // Walks down the block of equal starts until a smaller min appears; a range whose max
        // exceeds value's max is skipped, otherwise the high positions from highInsIndex upward
        // are scanned for the same instance, and i and j become value's positions in the low and
        // high arrays.
        search:
        for (int i = lowInsIndex; i >= 0; i--) {
            R r = oldSnapshot.values[oldSnapshot.lowOrder[i]];
            if (comparator.compare(ranger.getMinValue(r), ranger.getMinValue(value)) < 0) {
                break;
            }
            for (int j = highInsIndex, z = oldSnapshot.highOrder.length; j < z; j++) {
                R s = oldSnapshot.values[oldSnapshot.highOrder[j]];
                if (comparator.compare(ranger.getMaxValue(r), ranger.getMaxValue(value)) > 0) {
                    break;
                }
                if (r == s) {
                    if (r == value) {
                        lowInsIndex = i;
                        highInsIndex = j;
                        found = true;
                        break search;
                    }
                }
            }
        }

        if (!found) {
            return oldSnapshot;
        }

        // Удаляем границы
        C[] lows = (C[]) Array.newInstance(valueClass, oldSnapshot.lowBounds.length - 1);
        System.arraycopy(oldSnapshot.lowBounds, 0, lows, 0, lowInsIndex);
        System.arraycopy(oldSnapshot.lowBounds, lowInsIndex + 1, lows, lowInsIndex, oldSnapshot.lowBounds.length - lowInsIndex - 1);

        int[] lowOrder = new int[oldSnapshot.lowOrder.length - 1];
        System.arraycopy(oldSnapshot.lowOrder, 0, lowOrder, 0, lowInsIndex);
        System.arraycopy(oldSnapshot.lowOrder, lowInsIndex + 1, lowOrder, lowInsIndex, oldSnapshot.lowOrder.length - lowInsIndex - 1);

        // Dropping a slot from values shifts every later range down by one, so each order entry
        // above the removed slot e is decremented; for example values A,B,C with lowOrder 2,1,0,
        // removing B at slot 1 leaves 2,0 and then 1,0 against values A,C.
        for (int i = 0, z = lowOrder.length, e = oldSnapshot.lowOrder[lowInsIndex]; i < z; i++) {
            if (lowOrder[i] > e) {
                lowOrder[i]--;
            }
        }

        C[] highs = (C[]) Array.newInstance(valueClass, oldSnapshot.highBounds.length - 1);
        System.arraycopy(oldSnapshot.highBounds, 0, highs, 0, highInsIndex);
        System.arraycopy(oldSnapshot.highBounds, highInsIndex + 1, highs, highInsIndex, oldSnapshot.highBounds.length - highInsIndex - 1);

        int[] highOrder = new int[oldSnapshot.highOrder.length - 1];
        System.arraycopy(oldSnapshot.highOrder, 0, highOrder, 0, highInsIndex);
        System.arraycopy(oldSnapshot.highOrder, highInsIndex + 1, highOrder, highInsIndex, oldSnapshot.highOrder.length - highInsIndex - 1);

        // This e is the same slot as for the low side, because r and s were the same instance.
        for (int i = 0, z = highOrder.length, e = oldSnapshot.highOrder[highInsIndex]; i < z; i++) {
            if (highOrder[i] > e) {
                highOrder[i]--;
            }
        }

        R[] values = (R[]) Array.newInstance(rangeClass, oldSnapshot.values.length - 1);
        // lowOrder[lowInsIndex] is the removed range's slot; ranges before it are copied as they
        // are.
        System.arraycopy(oldSnapshot.values, 0, values, 0, oldSnapshot.lowOrder[lowInsIndex]);
        // скопировать все кроме того что удаляем
        System.arraycopy(oldSnapshot.values, oldSnapshot.lowOrder[lowInsIndex] + 1, values, oldSnapshot.lowOrder[lowInsIndex], oldSnapshot.values.length - oldSnapshot.lowOrder[lowInsIndex] - 1);


        return new RangeSnapshot(ranger, comparator, rangeClass, valueClass, values, lows, lowOrder, highs, highOrder);

    }

    /**
     * Добавить интервал.
     *
     * @param range интервал
     */
    public void add(R range) {
        // putIfAbsent skips a range already present by equals and leaves the snapshot as it is; a
        // new range is added with the O(n) incremental update.
        lock.lock();
        try {
            if (elements.putIfAbsent(range, range) == null) {
                snapshot = addToSnapshot(snapshot, range);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Добавить интервалы.
     *
     * @param ranges интервалы
     */
    public void addAll(Set<R> ranges) {
        // Inserts every absent range into the map, then rebuilds the snapshot once instead of
        // patching it per element; nothing is rebuilt if every range was already present.
        lock.lock();
        try {
            boolean modified = false;
            for (R range : ranges) {
                if (elements.putIfAbsent(range, range) == null) {
                    modified = true;
                }
            }
            if (modified) {
                snapshot = buildSnapshot(elements);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Изменить набор интервалов на указанный.
     *
     * @param ranges интервалы
     */
    public void set(Set<R> ranges) {
        // Readers keep using the previous snapshot until the rebuilt one is assigned, so they
        // never see the cleared map; an empty set yields an empty snapshot.
        lock.lock();
        try {
            elements.clear();
            for (R range : ranges) {
                elements.put(range, range);
            }
            snapshot = buildSnapshot(elements);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Удалить интервал.
     *
     * @param range интервал
     */
    public void remove(R range) {
        lock.lock();
        try {
            // The map returns its stored instance, which may differ from the argument, and only
            // that instance can be found by removeFromSnapshot.
            R stored = elements.remove(range);
            if (stored != null) {
                snapshot = removeFromSnapshot(snapshot, stored);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Удалить интервалы.
     *
     * @param ranges интервалы
     */
    public void removeAll(Set<R> ranges) {
        lock.lock();
        try {
            Set<R> newRanges2Update = new HashSet<R>();
            // Keeps only the stored instances of ranges actually present, so only those are passed
            // to removeFromSnapshot.
            for (R range : ranges) {
                R stored = elements.get(range);
                if (stored != null) {
                    newRanges2Update.add(stored);
                }
            }
            // Every collected instance is present while the lock is held, so modified is true
            // whenever at least one was collected.
            boolean modified = elements.keySet().removeAll(newRanges2Update);
            if (modified) {
                // At 50 or more removals, one O(n log n) rebuild replaces that many O(n) copy
                // passes; below that, each range is removed from a local snapshot that is
                // published once at the end.
                if (newRanges2Update.size() >= 50) {
                    snapshot = buildSnapshot(elements);
                } else {
                    RangeSnapshot s = snapshot;
                    for (R range : newRanges2Update) {
                        s = removeFromSnapshot(s, range);
                    }
                    snapshot = s;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads the current snapshot without locking; see findAll.
     */
    public List<R> listContains(C value) {
        return snapshot.findAll(value);
    }

    /**
     * Вернуть первый попавший в обработку интервал, содержащий указанное значение.
     *
     * @param matcher обработчик
     * @return интервал
     */
    public R get(C value, Matcher<R> matcher) {
        return snapshot.find(value, matcher);
    }

    public R get(C value) {
        return snapshot.find(value);
    }

    /**
     * Same lookup as get(value), with no filter.
     */
    public R search(C value) {
        return snapshot.find(value);
    }

    /**
     * Iterates one fixed snapshot in lowOrder, that is by ascending low bound; changes made after
     * iterator() was called are not seen.
     */
    class SnapshotIterator implements Iterator<R> {
        final RangeSnapshot snapshot;
        int cursor = 0;

        SnapshotIterator(RangeSnapshot snapshot) {
            this.snapshot = snapshot;
        }

        @Override
        public boolean hasNext() {
            return cursor < snapshot.lowOrder.length;
        }

        @Override
        public R next() {
            return snapshot.values[snapshot.lowOrder[cursor++]];
        }

        @Override
        public void remove() {
            // A snapshot is never modified, so removal through the iterator is rejected.
            throw new UnsupportedOperationException();
        }
    }

    public Iterator<R> iterator() {
        return new SnapshotIterator(snapshot);
    }

    /**
     * Randomized check: 100000 short ranges, each starting in 0..99998 with length 0 to 2, are
     * loaded through the bulk constructor and every covered point is recorded; then 5000000 random
     * lookups must return a range containing the point exactly when the point is covered, and the
     * hit count is printed.
     */
    public static void main2(String[] args) {
        Comparator<Long> comparator = new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                return o1.compareTo(o2);
            }
        };

        Set<LongRange> ranges4search = new HashSet<LongRange>();
        Set<Long> values4check = new HashSet<Long>();
        Random random = new Random();
        for (int i = 0; i < 100000; i++) {
            int start = random.nextInt(99999);
            int len = random.nextInt(3);
            values4check.add((long) start);
            for (int j = 0; j <= len; j++) {
                values4check.add((long) (start + j));
            }
            // LongRange keeps Object's equals and hashCode, so every instance stays distinct in
            // the set and in the map even with equal bounds.
            ranges4search.add(new LongRange(start, start + len));
        }

        RangeSet2<LongRange, Long> t = new RangeSet2<LongRange, Long>(new Ranger<LongRange, Long>() {
            @Override
            public Long getMaxValue(LongRange t) {
                return t.end;
            }

            @Override
            public Long getMinValue(LongRange t) {
                return t.start;
            }
        }, comparator, LongRange.class, Long.class, ranges4search);


        System.out.println(123);
        System.out.println(123);
        int i = 0;
        for (int j = 0; j < 5000000; j++) {

            int x = random.nextInt(99999);

            LongRange r = t.search((long) x);
            if (r != null) {
                if (!(r.start <= x && r.end >= x)) {
                    System.out.println(r);
                    System.out.println(x);
                    throw new IllegalArgumentException();
                }
                i++;
                if (!values4check.contains((long) x)) {
                    System.out.println(r);
                    System.out.println(x);
                    throw new IllegalArgumentException();
                }
            } else if (values4check.contains((long) x)) {
                System.out.println(r);
                System.out.println(x);
                throw new IllegalArgumentException();
            }
        }
        System.out.println(i);
    }

    /**
     * Closed long interval for the demo methods; the bounds are boxed Longs so the Ranger can
     * return them directly.
     */
    static class LongRange {
        final private Long start;
        final private Long end;

        public LongRange(long start, long end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString() {
            return "[" + start + "-" + end + "]";
        }
    }

    /**
     * Adds eight ranges one by one, including a second [1000,1001] instance that stays separate,
     * then lists the ranges containing 8: [7,8], [6,100], [5,10], [1,10] and [1,8], in that order,
     * since the low side is scanned from its highest bound down.
     */
    public static void main3(String[] args) {
        Ranger<LongRange, Long> ranger = new Ranger<LongRange, Long>() {
            @Override
            public Long getMaxValue(LongRange t) {
                return t.end;
            }

            @Override
            public Long getMinValue(LongRange t) {
                return t.start;
            }
        };

        Comparator<Long> comparator = new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                return o1.compareTo(o2);
            }
        };

        RangeSet2<LongRange, Long> t = new RangeSet2<LongRange, Long>(ranger, comparator, LongRange.class, Long.class);
        t.add(new LongRange(1, 10));
        t.add(new LongRange(5, 10));
        t.add(new LongRange(100, 120));
        t.add(new LongRange(1000, 1001));
        t.add(new LongRange(7, 8));
        t.add(new LongRange(1, 8));
        t.add(new LongRange(6, 100));
        t.add(new LongRange(1000, 1001));


        List<LongRange> r = t.listContains(8L);

        System.out.println(r);
    }

    /**
     * Same demo with IPv4 addresses as byte arrays, each stored as a one-address range, and one
     * address added twice before it is looked up.
     */
    public static void main(String[] args) throws UnknownHostException {
        Ranger<IpRange, byte[]> ranger = new Ranger<IpRange, byte[]>() {
            @Override
            public byte[] getMaxValue(IpRange t) {
                return t.getAddressFrom();
            }
            @Override
            public byte[] getMinValue(IpRange t) {
                return t.getAddressTo();
            }
        };

        // Passing byte[].class as the value class makes Array.newInstance build byte[][] bound
        // arrays.
        RangeSet2<IpRange, byte[]> t = new RangeSet2<IpRange, byte[]>(ranger, COMPARATOR, IpRange.class, byte[].class);
        byte[] byName = InetAddress.getByName("192.168.2.138").getAddress();
        t.add(new IpRange(byName, byName));
        byName = InetAddress.getByName("192.168.2.148").getAddress();
        t.add(new IpRange(byName, byName));
        byName = InetAddress.getByName("192.168.2.167").getAddress();
        t.add(new IpRange(byName, byName));
        byName = InetAddress.getByName("192.168.2.169").getAddress();
        t.add(new IpRange(byName, byName));
        byName = InetAddress.getByName("192.168.2.144").getAddress();
        t.add(new IpRange(byName, byName));
        byName = InetAddress.getByName("192.168.2.144").getAddress();
        t.add(new IpRange(byName, byName));
        byName = InetAddress.getByName("192.168.2.111").getAddress();
        t.add(new IpRange(byName, byName));
        byName = InetAddress.getByName("192.168.2.100").getAddress();
        t.add(new IpRange(byName, byName));
        byName = InetAddress.getByName("192.168.2.123").getAddress();
        t.add(new IpRange(byName, byName));

        byName = InetAddress.getByName("192.168.2.144").getAddress();
        List<IpRange> r = t.listContains(byName);


        System.out.println(r);
    }

    /**
     * Orders byte-array bounds through IpAddress.compare; the sorts and binary searches in each
     * snapshot rely on it being a consistent total order.
     */
    protected static final Comparator<byte[]> COMPARATOR = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] o1, byte[] o2) {
            return IpAddress.compare(o1, o2);
        }
    };

}
