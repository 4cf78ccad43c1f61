/*
 * Describes one table column: its identifier, title, value class, width limits, its sortable,
 * editable and visible flags, and an optional cell renderer. Subclasses implement getValue and
 * setValue to read and write that column's value in a row object of type K. The fields are
 * package-private, and all of them are final except visible, which the eight-argument constructor
 * leaves false.
 */
package ru.seltevo.common.client.table;

import java.util.function.Supplier;

import javax.swing.table.TableCellRenderer;

/**
 * Класс описания колонки таблицы
 *
 */
public abstract class BGTableModelColumn<K> {
    final String identifier;
    final String title;
    final Class<?> columnClass;
    final int minWidth;
    final int preferredWidth;
    final int maxWidth;
    final boolean sortable;
    final boolean editable;
    boolean visible;

    /**
     * Позволяет задавать особый рендер для ячеек колонки
     */
    private TableCellRenderer cellRenderer = null;

    public BGTableModelColumn(final String identifier, final String title, final Class<?> columnClass,
            final int minWidth, final int preferredWidth, final int maxWidth, final boolean sortable,
            final boolean editable) {
        this.identifier = identifier;
        this.title = title;
        this.columnClass = columnClass;
        this.minWidth = minWidth;
        this.preferredWidth = preferredWidth;
        this.maxWidth = maxWidth;
        this.editable = editable;
        this.sortable = sortable;
    }

    public BGTableModelColumn(final String identifier, final String title, final Class<?> columnClass, final int minWidth,
            final int preferredWidth, final int maxWidth, final boolean sortable, final boolean editable, final boolean visible) {
        this(identifier, title, columnClass, minWidth, preferredWidth, maxWidth, sortable, editable);
        this.visible = visible;
    }

    public TableCellRenderer getTableCellRenderer() {
        return cellRenderer;
    }

    public void setTableCellRenderer(final TableCellRenderer cellRenderer) {
        this.cellRenderer = cellRenderer;
    }

    public void setTableCellRenderer(final Supplier<TableCellRenderer> supplier) {
        // The supplier is called once, at this point; getTableCellRenderer then returns that same
        // instance every time.
        this.cellRenderer = supplier.get();
    }

    /**
     * Обязательно переопределить
     *
     * @param row
     * @return
     */
    public abstract Object getValue(K row);

    /**
     * @param row
     * @param value
     */
    public abstract void setValue(K row, Object value);

}
