package ru.seltevo.common.client.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;

/** в базовой версии отсутствует фильтрация и сортировка, работа только на уровне модели.
 */
public abstract class EmptyRowSorter<M extends TableModel> extends RowSorter<M> {

    /**
     * Model change events are ignored: nothing is filtered, so the row mapping stays identity, and
     * sort() runs only from setSortKeys.
     */
    @Override
    public void allRowsChanged() {}

    @Override
    public void modelStructureChanged() {}

    @Override
    public void rowsDeleted(int firstRow, int endRow) {}

    @Override
    public void rowsInserted(int firstRow, int endRow) {}

    @Override
    public void rowsUpdated(int firstRow, int endRow) {}

    @Override
    public void rowsUpdated(int firstRow, int endRow, int column) {}

    /** Нет фильтрации - нет трансформации индексов между модель->вью.
     *
     * @param viewRowIndex the index of the row in terms of the
     *        view; must be greater than or equal to 0 and less than the
     *        number of rows
     * @return модельный индекс
     */
    @Override
    public int convertRowIndexToModel(int viewRowIndex) {
        // Identity mapping, because nothing is filtered; view row N is model row N.
        return viewRowIndex;
    }

    @Override
    public int convertRowIndexToView(int modelRowIndex) {
        return modelRowIndex;
    }

    /** текущие ключи сортировки, пустой список если они не заданы
     *
     */
    @Override
    public List<? extends SortKey> getSortKeys() {
        return sortKeys == null ? Collections.<SortKey>emptyList() : sortKeys;
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public int getModelRowCount() {
        return model.getRowCount();
    }

    @Override
    public int getViewRowCount() {
        // View and model row counts are always equal, since no row is ever hidden.
        return model.getRowCount();
    }

    /**
     * Set the SortKeys. If sortKeys null (or empty), you are effectively
     * unsorting the model. Any previous SortKeys are replaced by the
     * SortKeys.
     */
    @Override
    public void setSortKeys(List<? extends SortKey> keys) {
        List<SortKey> newKeys;

        List<? extends SortKey> oldKeys = sortKeys;
        // Null and empty input both become an immutable empty list.
        if (keys != null && keys.size() > 0) {
            int maxCols = model.getColumnCount();
            for (SortKey key : keys) {
                // All keys are checked before any state changes, so an invalid list throws and
                // leaves the previous keys in place.
                if (key == null || key.getColumn() < 0 ||
                        key.getColumn() >= maxCols) {
                    throw new IllegalArgumentException("Invalid SortKey");
                }
            }
            // Copied, then wrapped as unmodifiable, so later changes to the caller's list (or a
            // subList view) cannot alter the sorter's keys.
            newKeys = Collections.unmodifiableList(
                    new ArrayList<>(keys));
        } else {
            newKeys = Collections.emptyList();
        }
        sortKeys = newKeys;
        // Listeners and sort() run only when the keys differ element by element; setting the same
        // keys again does nothing. Listeners are notified before sort() runs.
        if (!newKeys.equals(oldKeys)) {
            fireSortOrderChanged();
            sort();
        }
    }

    /**
     * Throws an IndexOutOfBoundsException if {@code column} < 0 or
     * {@code column} >= model.getColumnCount(). The assumption is that the
     * {@code model} was fetched from this class.
     */
    private void checkColumnIndex(int column) {
        if (column < 0 || column >= model.getColumnCount()) {
            throw new IndexOutOfBoundsException("column beyond range of TableModel");
        }
    }

    /** Поддерживает ли колонка сортировку.
     *
     * @param column необходимый столбец
     * @return true если данный колонка поддерживает сортировка
     */
    protected abstract boolean isSortable(int column);

    @Override
    public void toggleSortOrder(int column) {
        // The column range is checked even for columns that are not sortable.
        checkColumnIndex(column);
        if (isSortable(column)) {
            List<SortKey> keys = new ArrayList<>(getSortKeys());
            SortKey sortKey;
            int sortIndex;
            // Searches from the end; sortIndex ends at -1 when the column has no key.
            for (sortIndex = keys.size() - 1; sortIndex >= 0; sortIndex--) {
                if (keys.get(sortIndex).getColumn() == column) {
                    break;
                }
            }
            if (sortIndex == -1) {
                // Key doesn't exist
                sortKey = new SortKey(column, SortOrder.ASCENDING);
                keys.add(0, sortKey);
            } else if (sortIndex == 0) {
                // It's the primary sorting key, toggle it
                keys.set(0, cycleSortKey(keys.get(0)));
            } else {
                // It's not the first, but was sorted on, remove old
                // entry, insert as first with ascending.
                keys.remove(sortIndex);
                keys.add(0, new SortKey(column, SortOrder.ASCENDING));
            }
            // Trimming keeps the front of the list, where the newest key sits. With maxSortKeys 1
            // and keys [col 0 ASC], clicking column 2 leaves only [col 2 ASC].
            if (keys.size() > getMaxSortKeys()) {
                keys = keys.subList(0, getMaxSortKeys());
            }
            setSortKeys(keys);
        }
    }

    /**
     * Cycles ASCENDING -> DESCENDING -> UNSORTED -> ASCENDING.
     * throws NPE if key is null.
     */
    private SortKey cycleSortKey(SortKey key) {

        // The UNSORTED state is kept as a key rather than removed, so the column stays primary and
        // the next toggle makes it ASCENDING.
        if (key.getSortOrder() == SortOrder.ASCENDING) {
            key = new SortKey(key.getColumn(), SortOrder.DESCENDING);
        } else if (key.getSortOrder() == SortOrder.DESCENDING) {
            key = new SortKey(key.getColumn(), SortOrder.UNSORTED);
        } else { // key.getSortOrder() == SortOrder.UNSORTED
            key = new SortKey(key.getColumn(), SortOrder.ASCENDING);
        }
        return key;
    }

    /** Максимальное число ключей сортировки.
     *
     */
    public int getMaxSortKeys() {
        return maxSortKeys;
    }

    // initialization

    protected List<SortKey> sortKeys;
    private M model;
    private int maxSortKeys;

    public EmptyRowSorter(M model) {
        this.model = model;
        // The default allows one sort key, so each toggle on another column replaces the previous
        // key.
        maxSortKeys = 1;
    }

    /** В переопределенном виде можно задать максимум ключей сортировки.
     *
     * @param model
     * @param maxSortKeys максимум ключей
     */
    public EmptyRowSorter(M model, int maxSortKeys) {
        this.model = model;
        this.maxSortKeys = maxSortKeys;
    }

    // process

    /** Выполняет сортировку.
     *
     */
    protected abstract void sort();

}
