/*
 * Builds the column set of a table model from the property names of row type K and reads and
 * writes cells through those columns. The constructor resolves K's class and then calls
 * initColumns, where subclasses register columns with addColumn. addColumn looks up getter and
 * setter methods by reflection, picks a column class and default widths, and stores a
 * BGTableModelColumnRef. Each column reads a row as String[][] key/value pairs, a Map, a DOM
 * Element or a bean through its getter, keyed by the column identifier. The TableModel column
 * queries read directly from the columns list.
 */
package ru.seltevo.common.client.table;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableCellRenderer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public abstract class BasicBGTableModel<K> extends AbstractBGTableModel {

    /**
     * The order of this list is the model column order; every column query indexes into it.
     */
    List<BGTableModelColumn<K>> columns = new ArrayList<>();

    /**
     * Assigned outside this class; BGTableModel's selection methods read it.
     */
    protected AbstractBGUTable<?> table;

    /**
     * Row class used for reflective getter and setter lookup; when null, no methods are found, so
     * only String[][], Map and Element rows yield cell values.
     */
    protected final Class<K> clazz;

    public BasicBGTableModel(String name) {
        this (name, null);
    }

    /**
     * NOTE: clazz is used when setting column at initColumns()
     * @param name
     * @param clazz
     */
    @SuppressWarnings("unchecked")
    public BasicBGTableModel(String name, Class<K> clazz) {
        super(name);
        // Without an explicit clazz, the class is taken from the first type argument of the direct
        // generic superclass. Example: a class extending BGTableModel<Contract> gets
        // Contract.class. clazz stays null when that superclass is not parameterized, as for a
        // subclass of such a class, or when the argument is a type variable rather than a plain
        // Class.
        if (clazz != null || !(this.getClass().getGenericSuperclass() instanceof ParameterizedType)
                || !(((ParameterizedType)this.getClass().getGenericSuperclass()).getActualTypeArguments()[0] instanceof Class))
            this.clazz = clazz; // с null подставятся мап и элемент
        else
            this.clazz = (Class<K>)((ParameterizedType)this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        // initColumns runs inside this constructor, before any subclass field initializers, so
        // subclass fields such as BGTableModel.rows still hold default values there; columns is
        // already set because this class's initializers run first.
        initColumns();
    }

    public String getIdentifier(int columnIndex) {
    	// The identifier is the propertyName that was passed to addColumn.
    	return columns.get(columnIndex).identifier;
    }

    public TableCellRenderer getTableCellRenderer(int columnIndex){
        return columns.get(columnIndex).getTableCellRenderer();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columns.get(columnIndex).columnClass;
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columns.get(columnIndex).title;
    }

    @Override
    public boolean isColumnSortable(int columnIndex) {
        return columns.get(columnIndex).sortable;
    }

	@Override
	public int getColumnPrefferedWidth(int columnIndex) {
		return columns.get(columnIndex).preferredWidth;
	}

	@Override
	public int getColumnMinWidth(int columnIndex) {
		return columns.get(columnIndex).minWidth;
	}

	@Override
	public int getColumnMaxWidth(int columnIndex) {
		return columns.get(columnIndex).maxWidth;
	}

    @Override
    public boolean isVisible(int columnIndex) {
        return columns.get(columnIndex).visible;
    }

    public Object getValue(K row, int columnIndex) throws BGException {
    	return columns.get(columnIndex).getValue(row);
    }

    public Object getValueAt(K row, int columnIndex) throws BGException {
        // BGTableModel.getValueAt(int, int) goes through this method, so overriding it changes
        // every cell read.
        return getValue(row, columnIndex);
    }

    protected void setValue(K row, int columnIndex, Object aValue) {
        columns.get(columnIndex).setValue(row, aValue);
    }

    /**
     * See {@link #addColumn(String, String, boolean)}
     */
    protected abstract void initColumns();

    /**
     * Clears columns and calls {@link #initColumns()}.
     */
    protected void reinitColumns(){
        // Clearing first keeps initColumns from appending copies of the existing columns.
        columns.clear();
        initColumns();
    }

    /**
     * Обертка над {@link #addColumn(String, Class, int, int, int, String, boolean, boolean)}
     * с параметрами: title, columnClass=null, Integer.MIN_VALUE, Integer.MIN_VALUE,
     * Integer.MIN_VALUE, propertyName, sortable, false. columnClass определяется по типу,
     * возвращаемому методом get[Property], is[Property] либо [property] класса K.
     * Значение ячейки получается этим методом, либо по ключу propertyName из Map,
     * String[][] или атрибута Element.
     */
    protected BGTableModelColumnRef addColumn(String title, String propertyName, boolean sortable) {
        // Integer.MIN_VALUE for all three widths marks them as unset, so addColumn chooses widths
        // from the column class.
        return addColumn(title, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
                propertyName, sortable, false);
    }

    /**
     * @see #addColumn(String, String, boolean)
     */
    protected BGTableModelColumnRef addColumn(String title, Class<?> columnClass, boolean sortable) {
        // With no propertyName no getter or setter is looked up, so the column class comes only
        // from columnClass.
        return addColumn(title, columnClass, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
                null, sortable, false);
    }

    /**
     * Обертка над другим {@link #addColumn(String, Class, int, int, int, String, boolean, boolean)},
     * с параметрами: title, columnClass=null, minWidth, preferredWidth, maxWidth, propertyName, sortable=false, editable=false.
     */
	protected BGTableModelColumnRef addColumn(String title, int minWidth,
	        int preferredWidth, int maxWidth, String propertyName) {
	    return addColumn(title, null, minWidth, preferredWidth, maxWidth, propertyName, false, false);
	}

	protected BGTableModelColumnRef addColumn(String title, int minWidth,
			int preferredWidth, int maxWidth, String propertyName, boolean sortable){
        return addColumn(title, null, minWidth, preferredWidth, maxWidth, propertyName, sortable, false);
    }

	/**
	 * @see #addColumn(String, int, int, int, String)
	 */
	protected BGTableModelColumnRef addColumn(final String title, final Class<?> columnClass, final int minWidth,
	        final int preferredWidth, final int maxWidth, final String propertyName, final boolean sortable) {
	    return addColumn(title, columnClass, minWidth, preferredWidth, maxWidth, propertyName, sortable, false);
	}

	/**
	 * @see #addColumn(String, int, int, int, String)
	 */
	protected BGTableModelColumnRef addColumn(final String title, final int minWidth,
			final int preferredWidth, final int maxWidth, final String propertyName, final boolean sortable, final boolean editable){
        // Every overload without a visible parameter ends here or one step earlier with visible
        // true.
        return addColumn(title, null, minWidth, preferredWidth, maxWidth, propertyName, sortable, editable, true);
    }

	/**
	 * @see #addColumn(String, int, int, int, String)
	 */
	protected BGTableModelColumnRef addColumn(final String title, final Class<?> columnClass, final int minWidth,
			final int preferredWidth, final int maxWidth, final String propertyName, final boolean sortable, final boolean editable){
        return addColumn(title, columnClass, minWidth, preferredWidth, maxWidth, propertyName, sortable, editable, true);
    }

	/**
	 * Добавляет описание колонки в columns
	 * @param title заголовок колонки
	 * @param minWidth
	 * @param preferredWidth
	 * @param maxWidth
	 * @param propertyName имя свойства класса K, оно же идентификатор колонки
	 * @param sortable
	 * @param editable
	 * @param visible
	 */
	protected BGTableModelColumnRef addColumn(final String title, final Class<?> columnClass, final int minWidth,
			final int preferredWidth, final int maxWidth, final String propertyName, final boolean sortable, final boolean editable, final boolean visible){
        Method getter = null;
        Method setter = null;
    	// The getter is looked up as getX, then isX, then a no-argument method named exactly like
    	// the property; for example, "title" tries getTitle, isTitle and title. With clazz null
    	// each getMethod call throws NullPointerException, which these catches absorb, so getter
    	// and setter stay null.
    	if (Utils.notEmptyString(propertyName)) {
        	final String capPropertyName = propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
            try {
                getter = clazz.getMethod("get"+capPropertyName);
            } catch (Exception e) {
                try {
                    getter = clazz.getMethod("is"+capPropertyName);
                } catch (Exception e1) {
                    // метод с именем самого свойства
                    try {
                        getter = clazz.getMethod(propertyName);
                    } catch (Exception e2) {
                    }
                }
            }
            // The setter is looked up with parameter type columnClass if given, otherwise the
            // getter's return type; it tries setX, then a one-argument method named like the
            // property.
            final Class<?> setterType = columnClass != null ? columnClass : getter != null ? getter.getReturnType() : null;
            try {
                // The setter's parameter type must equal columnClass (or, without it, the getter's
                // return type) exactly, because getMethod does not box or widen types.
                setter = clazz.getMethod("set"+capPropertyName, setterType);
            } catch (Exception e) {
                try {
                    // метод с именем самого свойства
                    setter = clazz.getMethod(propertyName, setterType);
                } catch (Exception e2) {
                }
            }
        }

        Class<?> cc = null;
        // int, boolean and long return types are boxed to Integer, Boolean and Long; other
        // primitive types such as double are kept as they are.
        if (columnClass == null){
            if (getter != null) {
                if (getter.getReturnType() == int.class) // FIXME: toClass for primitives
                    cc = Integer.class;
                else if (getter.getReturnType() == boolean.class)
                    cc = Boolean.class;
                else if (getter.getReturnType() == long.class)
                    cc = Long.class;
                else
                    cc = getter.getReturnType();
            }
        } else
            cc = columnClass;

        int mn = minWidth;
        int pw = preferredWidth;
        int mx = maxWidth;
        // ширины не заданы - подбираются по типу колонки
        if (cc != null && minWidth<-1 && preferredWidth<-1 && maxWidth<-1)
        	if (Number.class.isAssignableFrom(cc) || cc.isPrimitive()) {
        		mn=-1;
        		pw=150;
        		mx=180;
        	} else if (Date.class.isAssignableFrom(cc) || Calendar.class.isAssignableFrom(cc) ||
                    Column.DateTime.class.isAssignableFrom(cc) || Column.Date.class.isAssignableFrom(cc) || Column.DateHour.class.isAssignableFrom(cc)) {
        		mn=-1;
        		pw=150;
        		mx=180;
        	} else {
        		mn=-1;
        		pw=-1;
        		mx=-1;
        	}
		if (cc == null){
		    cc=Object.class;
		}
	    // Hidden columns get zero widths whatever was passed or chosen above.
	    if(!visible){
	        mn = 0;
	        pw = 0;
	        mx = 0;
        }
        BGTableModelColumnRef newColumn = new BGTableModelColumnRef(propertyName, title, cc, getter, setter, mn, pw, mx, sortable, editable, visible);
        columns.add(newColumn);

        return newColumn;
    }

    public class BGTableModelColumnRef extends BGTableModelColumn<K> {
        /**
         * Either may be null when the reflective lookup found nothing.
         */
        final Method getter, setter;

        public BGTableModelColumnRef( String identifier, String title,
                Class<?> columnClass, Method getter, Method setter,
                int minWidth, int preferredWidth, int maxWidth, boolean sortable, boolean editable ) {
            super(identifier, title, columnClass, minWidth, preferredWidth, maxWidth, sortable, editable);
            this.getter = getter;
            this.setter = setter;
        }

        public BGTableModelColumnRef( String identifier, String title,
                Class<?> columnClass, Method getter, Method setter,
                int minWidth, int preferredWidth, int maxWidth, boolean sortable, boolean editable, boolean visible ) {
            this(identifier, title, columnClass, getter, setter, minWidth, preferredWidth, maxWidth, sortable, editable);
            this.visible = visible;
        }

        /**
         * Tries to get the value from 'row' for current field:
         * via String[][] pairs OR via map, where current field is key
         * OR via attribute, where current field is key OR via getX method
         */
        @Override
        public Object getValue(K row){
            // The row's shape is checked in this order: String[][] (first two-element pair whose
            // key equals identifier), Map (get by identifier), DOM Element (the attribute, empty
            // when absent), and otherwise the getter. Reflection failures, including a null
            // getter, are printed and give null.
            Object value = null;

            if (row instanceof String[][]) {
                for (final String[] elt : (String[][])row) {
                    if (elt != null && elt.length == 2 && this.identifier.equals(elt[0])) {
                        value = elt[1];
                        break;
                    }
                }
            } else {
                if (row instanceof Map) {
                    value = ((Map<?, ?>)row).get(this.identifier);
                } else if( row instanceof Element ){
                    value = ((Element)row).getAttribute(this.identifier);
                } else {
                    try {
                        value = getter.invoke(row);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }

            return value;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void setValue(K row, Object value){
            // Only HashMap rows take the map branch, and other Map types fall to the setter.
            // String[][] and Element rows store value.toString(), so value must be non-null there.
            // Only the Element branch fires fireTableDataChanged on the enclosing model, and
            // failed reflective calls are printed and ignored.
            if(row instanceof HashMap<?,?>){
                ((HashMap<Object, Object>)row).put(identifier, value);
            } else {
                if (row instanceof String[][]) {
                    for (final String[] elt : (String[][])row) {
                        if (elt[0].equals(identifier)) {
                            elt[1] = value.toString();
                            break;
                        }
                    }
                } else if (row instanceof Element) {
                    ((Element)row).setAttribute(identifier, value.toString());
                    fireTableDataChanged();
                } else {
                    try {
                        setter.invoke(row, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Implemented in BGTableModel against the attached table's view selection.
     */
    public abstract List<K> getSelectedRows();

    public abstract K getSelectedRow();

}
