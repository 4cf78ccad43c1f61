/*
 * Changes the click-to-sort cycle so that the primary key on a column goes ascending, then
 * descending, then unsorted, and then back to ascending. Keys on other columns stay behind it as
 * secondary keys. toggleSortOrder rebuilds the key list, and toggle chooses the next order for a
 * column that is already the primary key.
 */
package ru.seltevo.common.client.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * BGUTableRowSorter
 * Сортировка отдельной колонки при клике производится в следующей последовательности:
 * ASC->DESC->UNSORTED.
 */
public class BGUTableRowSorter<M extends TableModel> extends TableRowSorter<M> {

    /**
     * Creates a <code>TableRowSorter</code> for the given model.
     */
    public BGUTableRowSorter(M model) {
        super(model);
    }

    private void checkColumn(int column) {
        if (column < 0 || column >= getModelWrapper().getColumnCount()) {
            throw new IndexOutOfBoundsException("column beyond range of TableModel");
        }
    }

    @Override
    public void toggleSortOrder(int column) {
        checkColumn(column);
        if (isSortable(column)) {
            List<RowSorter.SortKey> keys = new ArrayList<>(getSortKeys());
            int sortIndex;
            // Scans from the end for a key on this column; sortIndex ends at -1 when none exists.
            for (sortIndex = keys.size()-1; sortIndex >= 0; sortIndex--) {
                if (keys.get(sortIndex).getColumn() == column) {
                    break;
                }
            }
            // Example: with keys [(2,ASC),(5,DESC)] a click on column 5 finds sortIndex 1, removes
            // that key and inserts (5,ASC) first, giving [(5,ASC),(2,ASC)]; a second click toggles
            // it to DESC.
            if (sortIndex == -1) {
                // Key doesn't exist
                keys.add(0, new RowSorter.SortKey(column, SortOrder.ASCENDING));
            } else if (sortIndex == 0) {
                // It's the primary sorting key, toggle it
                keys.set(0, toggle(keys.get(0)));
            } else {
                // It's not the first, but was sorted on, remove old
                // entry, insert as first with ascending.
                keys.remove(sortIndex);
                keys.add(0, new RowSorter.SortKey(column, SortOrder.ASCENDING));
            }
            // Inserting at the front can exceed the limit, so the last secondary keys are dropped.
            if (keys.size() > getMaxSortKeys()) {
                keys = keys.subList(0, getMaxSortKeys());
            }
            setSortKeys(keys);
        }
    }

    protected RowSorter.SortKey toggle(RowSorter.SortKey key) {
        if (key.getSortOrder() == SortOrder.ASCENDING) {
            return new RowSorter.SortKey(key.getColumn(), SortOrder.DESCENDING);
        } else if (key.getSortOrder() == SortOrder.DESCENDING) {
            return new RowSorter.SortKey(key.getColumn(), SortOrder.UNSORTED);
        }
        // Any order other than ascending or descending, that is UNSORTED, restarts at ascending;
        // an UNSORTED key stays as the primary entry in the key list.
        return new RowSorter.SortKey(key.getColumn(), SortOrder.ASCENDING);
    }
}
