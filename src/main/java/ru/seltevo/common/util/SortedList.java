package ru.seltevo.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * An ArrayList that re-sorts itself by the given comparator after each addAll that changes it,
 * including the one the second constructor makes. add(E) appends at the end without sorting, and
 * positional inserts throw UnsupportedOperationException.
 */
public class SortedList<E> extends ArrayList<E> {

    private final Comparator<E> comparator;

    public SortedList(Comparator<E> comparator) {
        this.comparator = comparator;
    }

    public SortedList(Comparator<E> comparator, Collection<? extends E> c) {
        this.comparator = comparator;
        addAll(c);
    }

    @Override
    public boolean add(E e) {
        // Appends without sorting; order is restored only by a later addAll.
        return super.add(e);
    }

    @Override
    public void add(int index, E element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean modified = super.addAll(c);
        if (modified) {
            Collections.sort(this, comparator);
        }
        return modified;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }
}
