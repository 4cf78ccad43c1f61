/*
 * Holds an immutable set of longs as inclusive ranges, each tagged with the int positions its
 * values fill, built the same way as the int variant. Merged ranges keep first-kept order, and
 * positions run on across them. freeList is the core search: collectFree adds free values range by
 * range from a start position, and a second pass wraps over the positions before it. next is
 * freeList with count 1. parseString builds a set from text such as "1-3,7".
 */
package ru.seltevo.common.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.seltevo.common.Utils;

/**
 * <p>Immutable set with long elements.<br/>
 * Elements are grouped into pairs of low and high bounds.<br/>
 * </p>
 *
 */
public class RangedLongSet extends AbstractSet<Long> {

    /** Ranges. */
    protected final LongRange[] ranges;

    /**
     * Count of all values, held as an int, so positions and size are ints even though values are
     * longs.
     */
    protected final int size;

    private static class LongRange {

        final long low;

        final long high;

        /**
         * Position of low in the whole set; the next range's firstIndex is this range's lastIndex
         * plus one.
         */
        final int firstIndex;

        final int lastIndex;

        public LongRange(long low, long high, int firstIndex, int lastIndex) {
            this.low = low;
            this.high = high;
            this.firstIndex = firstIndex;
            this.lastIndex = lastIndex;
        }
    }

    /**
     * Constructor.
     * @param bounds pair of low and high bounds, both inclusive
     */
    public RangedLongSet(long[] bounds) {
        // Reversed bounds give an empty set; {10, 14} gives one range at positions 0..4 and size
        // 5.
        if (bounds[1] < bounds[0]) {
            ranges = new LongRange[0];
            size = 0;
        } else {
            ranges = new LongRange[] {
                    new LongRange(bounds[0], bounds[1], 0, (int) (bounds[1] - bounds[0]))
            };
            size = (int) (bounds[1] - bounds[0] + 1);
        }
    }

    /**
     * Constructor.
     * @param rangeList pairs of low and high bounds, both inclusive
     */
    public RangedLongSet(List<long[]> rangeList) {
        List<long[]> mergeList = new ArrayList<long[]>(rangeList.size());
        // An input overlapping kept ranges widens the first of them in place, which absorbs the
        // others; touching but non-overlapping ranges stay separate.
        next: for (long[] range : rangeList) {
            if (range[1] < range[0]) {
                continue;
            }
            long[] kept = null;
            for (Iterator<long[]> it = mergeList.iterator(); it.hasNext();) {
                long[] elem = it.next();
                // Overlap is tested against each kept range's own bounds. The first overlapping
                // range is widened to cover the input and every later overlapping range, and those
                // later ranges are dropped.
                if (elem[0] <= range[1] && elem[1] >= range[0]) {
                    if (kept == null) {
                        kept = elem;
                    } else {
                        it.remove();
                    }
                    kept[0] = Math.min(kept[0], Math.min(elem[0], range[0]));
                    kept[1] = Math.max(kept[1], Math.max(elem[1], range[1]));
                }
            }
            if (kept != null) {
                continue next;
            }
            mergeList.add(new long[] {
                    range[0], range[1]
            });
        }
        // Positions are numbered in kept order: kept ranges 100-101 and 5-7 get positions 0..1 and
        // 2..4, size 5.
        int acc = 0;
        List<LongRange> elems = new ArrayList<RangedLongSet.LongRange>(mergeList.size());
        for (long[] range : mergeList) {
            int l = (int) (range[1] - range[0]);
            elems.add(new LongRange(range[0], range[1], acc, acc + l));
            acc += l + 1;
        }
        ranges = elems.toArray(new LongRange[elems.size()]);
        size = acc;
    }


    @Override
    public Iterator<Long> iterator() {
        return new Iterator<Long>() {
            private int rangeIndex = 0;
            private LongRange currentRange = ranges.length > 0 ? ranges[rangeIndex] : null;
            // Walks values range by range; nextValue turns null after the last range's high, which
            // ends hasNext.
            private Long nextValue = ranges.length > 0 ? Long.valueOf(ranges[0].low) : null;
            @Override
            public boolean hasNext() {
                return nextValue != null;
            }
            public Long advance() {
                Long current = nextValue;
                Long next = current + 1;
                if(next > currentRange.high) {
                    if(++rangeIndex < ranges.length) {
                        currentRange = ranges[rangeIndex];
                        next = currentRange.low;
                    } else {
                        next = null;
                    }
                }
                this.nextValue = next;
                return current;
            }
            @Override
            public Long next() {
                return advance();
            }
            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean contains(Object o) {
        // Both Long and Integer arguments are compared numerically with a linear scan; any other
        // type gives false.
        if(o instanceof Long) {
            Long value = (Long)o;
            for(LongRange range : ranges) {
                if(value >= range.low && value <= range.high) {
                    return true;
                }
            }
        } else if(o instanceof Integer) {
            Integer value = (Integer)o;
            for(LongRange range : ranges) {
                if(value >= range.low && value <= range.high) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return super.containsAll(c);
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Finds the range holding the position and offsets from its low; positions outside 0..size-1
     * give null.
     */
    public Long get(int index) {
        for(LongRange range : ranges) {
            if(index >= range.firstIndex && index <= range.lastIndex) {
                return range.low + (index - range.firstIndex);
            }
        }
        return null;
    }

    /**
     * Returns the first free value at or after position from, wrapping around, or null when none
     * is free; each exclude set is checked.
     */
    public Long next(int from, Set<Long> ...exclude) {
        List<Long> list = freeList(from, 1, exclude);
        return list.size() > 0 ? list.get(0) : null;
    }

    public List<Long> freeList(int from, int count, Set<Long> ...exclude) {
        return freeList(from, count, Long.MIN_VALUE, Long.MAX_VALUE, exclude);
    }

    /**
     * Collects up to count values, in position order starting at from and then wrapping over
     * 0..from-1, that are in no exclude set and lie within min..max. With set 10..14, from 3,
     * count 3 and exclude {13}, it takes 14, then wraps and takes 10 and 11, giving [14, 10, 11].
     */
    public List<Long> freeList(int from, int count, long min, long max, Set<Long> ...exclude) {

        List<Long> result = new ArrayList<Long>();
        int index = from;
        for(LongRange range : ranges) {
            index = collectFree(count, min, max, result, index, range, exclude);
        }
        // Fewer values than count means the first pass ran out of ranges without filling the list.
        if(result.size() == count) {
            return result;
        }
        // wrap around to the ranges before the start index
        index = 0;
        for(LongRange range : ranges) {
            if(range.firstIndex < from) {
                // Each range starting before from is clipped to end at position from - 1, so the
                // wrap pass never revisits positions the first pass covered.
                int last = Math.min(range.lastIndex, from - 1);
                index = collectFree(count, min, max, result, index,
                        new LongRange(range.low, range.low + (last - range.firstIndex), range.firstIndex, last), exclude);
            }
        }
        return result;
    }

    /**
     * Walks this range from position index, returning the position where it stopped. When count is
     * reached it returns at once, so a later call sees that position outside the next range and
     * adds nothing more.
     */
    private int collectFree(int count, long min, long max, List<Long> result, int index, LongRange range, Set<Long> ...exclude) {
        long value = range.low + (index - range.firstIndex);
        for(; index >= range.firstIndex && index <= range.lastIndex; index++, value++) {

            boolean isExclude = false;
            for(Set<Long> exclude1: exclude) {
                if (exclude1.contains(value)) {
                    isExclude = true;
                    break;
                }
            }
            // zero min or max means no bound
            if(!isExclude && (min == 0 || value >= min) && (max == 0 || value <= max)) {
                result.add(value);
            }
            // The count check comes after each position, even a rejected one, so the list never
            // grows past count once it is full.
            if(result.size() == count) {
                return index;
            }
        }
        return index;
    }

    @Override
    public String toString() {
        // Each range prints as low - high, firstIndex, lastIndex.
        StringBuilder sb = new StringBuilder("RangeLongSet [");
        for (LongRange range : ranges) {
            sb.append(range.low).append(" - ").append(range.high).append(", ").append(range.firstIndex).append(", ").append(range.lastIndex).append("; ");
        }
        sb.append("], size: ").append(size);
        return sb.toString();
    }

    /**
     * Splits on commas, and each piece is either one number or low-high, parsed with
     * Utils.parseLong. Pieces with more than one dash are skipped, and the ranges go through the
     * merging constructor, so "1-3,7" gives ranges 1-3 and 7-7.
     */
    public static RangedLongSet parseString(String range) {
        List<long[]> ranges = new ArrayList<long[]>();
        for (String rangeElem : range.split(",")) {
            long from, to;
            String parts[] = rangeElem.split("-");
            switch (parts.length) {
            case 1:
                from = to = Utils.parseLong(parts[0]);
                break;
            case 2:
                from = Utils.parseLong(parts[0]);
                to = Utils.parseLong(parts[1]);
                break;
            default:
                continue;
            }
            ranges.add(new long[] { from, to });
        }
        return new RangedLongSet(ranges);
    }
}
