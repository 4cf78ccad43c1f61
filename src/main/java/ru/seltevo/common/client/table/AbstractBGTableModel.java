package ru.seltevo.common.client.table;

import javax.swing.table.AbstractTableModel;

/**
 * Table model with a name and column settings read by AbstractBGUTable. A width of -1 means the
 * width is not given.
 */
public abstract class AbstractBGTableModel extends AbstractTableModel {

    private final String name;

    public AbstractBGTableModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isColumnSortable(int columnIndex) {
        return false;
    }

    public int getColumnMinWidth(int columnIndex) {
        return -1;
    }

    public int getColumnPrefferedWidth(int columnIndex) {
        return -1;
    }

    public int getColumnMaxWidth(int columnIndex) {
        return -1;
    }

    public boolean isVisible(int columnIndex) {
        return true;
    }
}
