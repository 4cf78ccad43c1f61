/*
 * Holds an immutable set of ints as a list of inclusive ranges. Each range also carries the block
 * of positions its values fill, so the set can be read by value and by position. The constructors
 * merge overlapping input ranges and number positions in the order the ranges are kept. Iteration,
 * get, next and nextReverse all walk that same order, and the two searches pick the first value at
 * a position that is not in an exclude set, wrapping around the ends.
 */
package ru.seltevo.common.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>Immutable set with integer elements.<br/>
 * Elements are grouped into pairs of low and high bounds.<br/>
 * </p>
 *
 */
public class RangedIntegerSet extends AbstractSet<Integer> {

    /** Ranges. */
    protected final IntRange[] ranges;

    /**
     * Count of all values; it equals the last range's lastIndex plus one, or 0 when there are no
     * ranges.
     */
    protected final int size;

    private static class IntRange {

        final int low;

        final int high;

        /**
         * Position of low within the whole set; positions run on across ranges, so each firstIndex
         * is the previous range's lastIndex plus one.
         */
        final int firstIndex;

        final int lastIndex;

        public IntRange(int low, int high, int firstIndex, int lastIndex) {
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
    public RangedIntegerSet(int[] bounds) {
        // Reversed bounds give an empty set. For {3, 5} the one range covers values 3..5 at
        // positions 0..2, and size is 3.
        if (bounds[1] < bounds[0]) {
            ranges = new IntRange[0];
            size = 0;
        } else {
            ranges = new IntRange[] {
                    new IntRange(bounds[0], bounds[1], 0, bounds[1] - bounds[0])
            };
            size = bounds[1] - bounds[0] + 1;
        }
    }

    /**
     * Constructor.
     * @param rangeList pairs of low and high bounds, both inclusive
     */
    public RangedIntegerSet(List<int[]> rangeList) {
        List<int[]> mergeList = new ArrayList<int[]>(rangeList.size());
        // An input range that overlaps already kept ranges widens the first of them in place, which
        // absorbs the others, instead of being added; ranges that only touch, such as 1-2 and 3-4,
        // stay separate.
        next: for (int[] range : rangeList) {
            if (range[1] < range[0]) {
                continue;
            }
            int[] kept = null;
            for (Iterator<int[]> it = mergeList.iterator(); it.hasNext();) {
                int[] elem = it.next();
                // The overlap test uses each kept range's own bounds against the input, not the
                // widened first match. For inputs 1-5, 10-12, then 4-11, both overlap: 1-5 widens
                // to 1-11, then 10-12 is removed and the first becomes 1-12.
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
            mergeList.add(new int[] {
                    range[0], range[1]
            });
        }
        // Positions follow kept order, not value order: kept ranges 10-12 and 1-2 get positions
        // 0..2 and 3..4, and size 5.
        int acc = 0;
        List<IntRange> elems = new ArrayList<RangedIntegerSet.IntRange>(mergeList.size());
        for (int[] range : mergeList) {
            int l = range[1] - range[0];
            elems.add(new IntRange(range[0], range[1], acc, acc + l));
            acc += l + 1;
        }
        ranges = elems.toArray(new IntRange[elems.size()]);
        size = acc;
    }


    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            private int rangeIndex = 0;
            // nextValue is null once the last range's high has been handed out, which is all
            // hasNext checks.
            private IntRange currentRange = ranges.length > 0 ? ranges[rangeIndex] : null;
            private Integer nextValue = ranges.length > 0 ? Integer.valueOf(ranges[0].low) : null;
            @Override
            public boolean hasNext() {
                return nextValue != null;
            }
            public Integer advance() {
                Integer current = nextValue;
                Integer next = current + 1;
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
            public Integer next() {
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
        // Long and Integer arguments are matched by numeric value with a linear scan; other types
        // and null give false.
        if(o instanceof Long) {
            Long value = (Long)o;
            for(IntRange range : ranges) {
                if(value >= range.low && value <= range.high) {
                    return true;
                }
            }
        } else if(o instanceof Integer) {
            Integer value = (Integer)o;
            for(IntRange range : ranges) {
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
     * Finds the range whose position block holds index; a position outside 0..size-1 gives null.
     * With kept ranges 10-12 and 1-2, get(3) returns 1.
     */
    public Integer get(int index) {
        for(IntRange range : ranges) {
            if(index >= range.firstIndex && index <= range.lastIndex) {
                return range.low + (index - range.firstIndex);
            }
        }
        return null;
    }

    /**
     * Returns the first value at a position from from upward that is not in exclude, then tries
     * positions 0..from-1, and returns null when all are excluded.
     */
    public Integer next(int from, Set<Integer> exclude) {
        int index = from;
        for(IntRange range : ranges) {
            // The inner loop runs only while index lies in this range, and finishing a range
            // leaves index at the next range's firstIndex, so the scan flows on. With set 3..5,
            // from 1 and exclude {4}, position 1 is skipped and 5 is returned.
            int value = (int)(range.low + (index - range.firstIndex));
            for(; index >= range.firstIndex && index <= range.lastIndex; index++, value++) {
                if(!exclude.contains(value)) {
                    return value;
                }
            }
        }
        // Wrap-around pass over positions below from. With set 3..5, from 2 and exclude {5}, the
        // first pass finds nothing and this pass returns 3.
        index = 0;
        for(IntRange range : ranges) {
            if(range.firstIndex < from) {
                int value = (int)(range.low + (index - range.firstIndex));
                for(; index >= range.firstIndex && index <= range.lastIndex; index++, value++) {
                    if(index >= from) {
                        break;
                    }
                    if(!exclude.contains(value)) {
                        return value;
                    }
                }
            }
        }
        return null;
    }

    /**
     * With set 3..5, start 1 and exclude {3, 4}, positions 1 and 0 are both excluded, the restart
     * from position 2 finds 5, and 5 is printed.
     */
    public static void main(String[] args) {
        RangedIntegerSet s = new RangedIntegerSet(new int[] { 3, 5 });
        System.out.println(s.nextReverse(1, new HashSet<Integer>(Arrays.asList(3, 4))));
    }

    /**
     * Mirror of next: walks down from position from through earlier ranges, then restarts at size
     * - 1 and goes down to just above from; null when nothing is free.
     */
    public Integer nextReverse(int from, Set<Integer> exclude) {
        int index = from;
        for(int i = ranges.length - 1; i >= 0; i--) {
            IntRange range = ranges[i];
            int value = (int)(range.low + (index - range.firstIndex));
            for(; index >= range.firstIndex && index <= range.lastIndex; index--, value--) {
                if(!exclude.contains(value)) {
                    return value;
                }
            }
        }
        index = size - 1;
        for(int i = ranges.length - 1; i >= 0; i--) {
            IntRange range = ranges[i];
            if(range.lastIndex > from) {
                int value = (int)(range.low + (index - range.firstIndex));
                for(; index >= range.firstIndex && index <= range.lastIndex; index--, value--) {
                    if(index <= from) {
                        break;
                    }
                    if(!exclude.contains(value)) {
                        return value;
                    }
                }
            }
        }
        return null;
    }
}
