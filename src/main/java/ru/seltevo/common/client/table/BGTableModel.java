/*
 * Keeps a list of row objects of type K behind a Swing table and turns each cell read or write
 * into a call on the column descriptors inherited from BasicBGTableModel. setData replaces all
 * rows at once. It can first capture the current selection and restore it afterwards, either by id
 * set or by equals. The selection helpers map between view indices of the attached table and model
 * indices in rows through the table's row sorter. The move, delete and add operations change rows
 * in place and then fire table events.
 */
package ru.seltevo.common.client.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Idable;

public abstract class BGTableModel<K> extends BasicBGTableModel<K> {

    /**
     * Rows in model order; setData swaps in a fresh copy, so a list obtained earlier from getRows
     * no longer reflects the model after a reload.
     */
    List<K> rows = new ArrayList<>();

    private boolean keepSelection;

    public BGTableModel(String name) {
        this(name, null, true);
    }

    public BGTableModel(String name, Class<K> clazz) {
        this(name, clazz, true);
    }

    /**
     * @param name
     * @param keepSelection при замене данных, если keepSelection==true, пытается сохранить старое выделение
     * (по идентификаторам записей, если K реализует {@link ru.seltevo.common.model.Id}, иначе по equals).
     */
    public BGTableModel(String name, Class<K> clazz, boolean keepSelection) {
        super(name, clazz);
        this.keepSelection = keepSelection;
    }

	@Override
	public int getRowCount() {
	    return rows.size();
	}

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
    	// getValueAt cannot declare BGException, so a column getter's exception is rethrown
    	// unchecked; the method is final, so subclasses customise cell reads through getValueAt(K,
    	// int).
    	try {
    		return getValueAt(rows.get(rowIndex), columnIndex);
    	} catch (BGException e) {
    		throw new RuntimeException(e);
    	}
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Writes through the column descriptor without firing an event here; among the column's
        // branches only Element rows fire one.
        columns.get(columnIndex).setValue(rows.get(rowIndex), aValue);
    }

    public void setData(final List<K> list) {
    	setData(list, keepSelection);
    }

    /**
     * @param rows
     * @param keepSelection сохранить выделение; оно восстанавливается после fireTableDataChanged
     */
    public void setData(final List<K> rows, boolean keepSelection) {
        if (keepSelection) {
            // The selection is captured before replaceRows because the full data-change event
            // makes JTable reset its selection; it is reapplied afterwards from the saved ids or
            // objects.
            List<K> selectedRows = getSelectedRows();
            if (clazz!=null && Id.class.isAssignableFrom(clazz)) {
                // выделение восстанавливается по идентификаторам
                Set<Integer> set = Id.newIdSet((List<? extends Id>)(List<?>)selectedRows);
                selectedRows.clear();
                replaceRows(rows);
                setSelectedRows(set);
            } else {
                replaceRows(rows);
                setSelectedRows(selectedRows);
            }
        } else {
            replaceRows(rows);
        }
    }

    private void replaceRows(List<K> rows) {
        // The incoming list is copied, so later edits to the caller's list do not reach the model;
        // null leaves the model empty.
        if (rows!=null)
            this.rows = new ArrayList<K>(rows);
        else
            this.rows.clear();
        fireTableDataChanged();
    }

    /**
     * Получить список выделенных строк
     */
    @Override
    public List<K> getSelectedRows() {
        // JTable reports view indices; each one is mapped through the row sorter to a model index.
        // For example, if sorting puts model row 4 at view row 0, rows.get(4) is returned. With no
        // table attached the result is empty.
        List<K> ret = new ArrayList<K>();
        if (table != null) {
            final int[] selectedRows = table.getSelectedRows();
            if (table.getRowSorter() != null) {
                for (int i = 0, len = selectedRows.length; i < len; i++) {
                    ret.add(rows.get(table.getRowSorter().convertRowIndexToModel(selectedRows[i])));
                }
            } else {
                for (int i = 0, len = selectedRows.length; i < len; i++) {
                    ret.add(rows.get(selectedRows[i]));
                }
            }
        }
        return ret;
    }

    @Override
    public K getSelectedRow() {
        int selectedRow = table.getSelectedRow();
        // The -1 that JTable reports for no selection fails the range check and gives null.
        if (selectedRow >= 0 && selectedRow < rows.size()) {
            if (table.getRowSorter() != null) {
                return rows.get(table.getRowSorter().convertRowIndexToModel(selectedRow));
            } else {
                return rows.get(selectedRow);
            }
        } else {
            return null;
        }
    }

    /**
     * Возвращает значение атрибута aName выбранной строки
     * (для строк типа String[][] или {@link Element}).
     * @param aName имя атрибута (ключ)
     * @return значение параметра или null
     */
    public String getValueFromSelectedRow(final String aName) {
    	String ret = null;
    	final int selectedRow = table.getSelectedRow();
    	// For String[][] rows the value comes from the first two-element pair whose key equals
    	// aName. For DOM Element rows it is the attribute, which DOM returns as an empty string
    	// when absent. Any other row type, or no selection, gives null.
    	if (selectedRow >= 0 && aName != null) {
    		Object row = null;
    		if(table.getRowSorter() != null) {
                row = rows.get(table.getRowSorter().convertRowIndexToModel(selectedRow));
            } else {
                row = rows.get(selectedRow);
            }
    		if (row instanceof String[][]) {
    			for (final String[] elt : (String[][])row)
    				if (elt != null && elt.length == 2 && aName.equals(elt[0])) {
    					ret = elt[1];
    					break;
    				}
    		} else
    			if (row instanceof Element) {
        			ret = ((Element)row).getAttribute(aName);
        		}
    	}
    	return ret;
    }

    /**
     * Выделяет строки, идентификаторы которых содержатся в idSet
     * @param idSet
     * @throws IllegalStateException
     *             если K не реализует Idable
     */
    public void setSelectedRows(Set<Integer> idSet) {
        // Clears the selection, then adds each model row whose id is in idSet at its view
        // position; the adjusting flag lets listeners treat the additions as one change. clazz
        // must be non-null and Idable, otherwise isAssignableFrom throws or IllegalStateException
        // is raised.
        if (Idable.class.isAssignableFrom(clazz)) {
            ListSelectionModel m = table.getSelectionModel();
            m.clearSelection();
            m.setValueIsAdjusting(true);
            int size = rows.size();
            int viewRowNum;
            for (int i = 0; i < size; i++) {
                if (idSet.contains(((Idable) rows.get(i)).getId())) {
                    if (table.getRowSorter() != null) {
                        viewRowNum = table.getRowSorter().convertRowIndexToView(i);
                        m.addSelectionInterval(viewRowNum, viewRowNum);
                    } else {
                        m.addSelectionInterval(i, i);
                    }
                }
            }
            m.setValueIsAdjusting(false);
        } else {
            throw new IllegalStateException();
        }
    }

    public void setSelectedRows(List<K> selected) {
        ListSelectionModel m = table.getSelectionModel();
        m.clearSelection();
        m.setValueIsAdjusting(true);
        // Matching uses equals and hashCode of K; duplicates in selected count once, and all rows
        // equal to a selected object are selected.
        Set<K> set = new HashSet<>(selected);
        int size = rows.size();
        int viewRowNum;
        for (int i = 0; i < size; i++) {
            if (set.contains(rows.get(i))) {
                if (table.getRowSorter() != null) {
                    viewRowNum = table.getRowSorter().convertRowIndexToView(i);
                    m.addSelectionInterval(viewRowNum, viewRowNum);
                } else {
                    m.addSelectionInterval(i, i);
                }
            }
        }
        m.setValueIsAdjusting(false);
    }

    public void setSelectedRow(Integer id) {
        if (Idable.class.isAssignableFrom(clazz))
            setSelectedRows(Collections.singleton(id));
        else
            throw new IllegalStateException();
	}

    public void setSelectedRow(K selected) {
        setSelectedRows(Collections.singletonList(selected));
	}

    /**
     * Returns the live list, not a copy; edits made through it fire no table events.
     */
    public List<K> getRows() {
        return rows;
    }

    public void upSelectedRow() {
        int row = table.getSelectedRow();
        // Если строка не выделена или единственная уже в первой строке,
        // то делать ничего не нужно
        if (row < 1) {
            return;
        }
        int rowUp = row - 1;
        int modelRow = table.convertRowIndexToModel(row);
        int modelRowUp = table.convertRowIndexToModel(rowUp);
        // Сохранить данные в переменные
        K rowData1 = rows.get(modelRowUp);
        K rowData2 = rows.get(modelRow);
        // Переместить строки местами
        rows.set(modelRowUp, rowData2);
        rows.set(modelRow, rowData1);
        // Обновить модель таблицы
        fireTableRowsUpdated(Math.min(modelRowUp, modelRow), Math.max(modelRowUp, modelRow));
        // Установить выделение на перемещенной строке
        setSelectedRow(rowData2);
    }

    public void downSelectedRow() {
        // Определить выбранную строку
        int row = table.getSelectedRow();
        // Если строка не выделена или единственная уже в последней строке,
        // то делать ничего не нужно
        if (row < 0 || row > table.getRowCount() - 2) {
            return;
        }
        int rowDown = row + 1;
        int modelRow = table.convertRowIndexToModel(row);
        int modelRowDown = table.convertRowIndexToModel(rowDown);
        // Сохранить данные в переменные
        K rowData1 = rows.get(modelRowDown);
        K rowData2 = rows.get(modelRow);
        // Переместить строки местами
        rows.set(modelRow, rowData1);
        rows.set(modelRowDown, rowData2);
        // Обновить модель таблицы
        fireTableRowsUpdated(Math.min(modelRow, modelRowDown), Math.max(modelRow, modelRowDown));
        // Установить выделение на перемещенной строке
        setSelectedRow(rowData2);
    }

    public void deleteSelectedRow() {
        int row = table.getSelectedRow();
        if (row<0)
            return;
        // JTable.getSelectedRow gives the lowest selected view index, so only that one row is
        // removed, and only after Yes in the confirmation dialog.
        if (JOptionPane.showConfirmDialog(table.getParent(), "Удалить выбранную строку?", "Удаление строки",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // convertRowIndexToModel returns int, so List.remove removes by position, not by
            // value.
            rows.remove(table.convertRowIndexToModel(row));
            fireTableDataChanged();
        }
    }

    public void addRow(K row) {
        rows.add(row);
        fireTableDataChanged();
    }

    public void deleteRow(K row) {
        // Removes the first element equal to row; the event fires even if nothing was removed.
        rows.remove(row);
        fireTableDataChanged();
    }

    public void setRow(int index, K row) {
        rows.set(index, row);
        // Fires a full data-change event rather than a single-row update.
        fireTableDataChanged();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        boolean editable = false;
        // Column indices past the end of the columns list report false instead of throwing.
        if (columnIndex < columns.size())
            editable = columns.get(columnIndex).editable;
        return editable;
    }

}
