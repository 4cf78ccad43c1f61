package ru.seltevo.common.client.table;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.stream.events.StartElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.XMLUtils;

/**
 * AbstractBGTableModel implementation with XML data for array of XML rows
 * for internal table data purposes.
 *
 * Under the hood uses internal ArrayList for internal data
 *
 */
public class BGTableModelXML extends AbstractBGTableModelXML {

    /**
     * Each inner list holds one value per column, in column order, as read by that column's
     * getFromElement or readFromStartElement.
     */
    List<List<Object>> dataRows = new ArrayList<>();

    public BGTableModelXML(Node root, ResourceBundle bundle, String table) {
        super(root, bundle, table);
    }

    public BGTableModelXML(Node root, String table, String rootPath) {
        super(root, table, rootPath);
    }

    /**
     * Reads data from XML 'element' at path /data/table
     *
     * @param element - root element for /data/table at which data should be read
     */
    public void setData(Node element) {
        setData(element, "/data/table");
    }

    /**
     * Reads data from XML 'element' at path /data/table
     *
     * @param root - root element at which data should be read
     * @param rootPath - path from root to /data/table element
     */
    public void setData(Node root, String rootPath) {
        // Previous rows are discarded on every call. If no element matches the path, the table
        // ends up empty.
        dataRows.clear();

        int columnsNum = columns.size();

        // For example, setData(element) passes "/data/table", so rows are selected at
        // "/data/table/data/row".
        String rowsXPath = rootPath + "/data/row";

        List<Element> rows = XMLUtils.selectElements(root, rowsXPath);

        for (Element row : rows) {
            List<Object> dataRow = new ArrayList<>(columnsNum);

            for (int i=0; i < columnsNum; i++) {
                dataRow.add(columns.get(i).getFromElement(row));
            }

            dataRows.add(dataRow);
        }

        fireTableDataChanged();
    }

    public void setData(XMLUtils.BGXMLEventReader reader, String root) {

        // Each StartElement that reader.iterable(root) yields becomes one row.
        dataRows.clear();

        int columnsNum = columns.size();

        Iterable<StartElement> i = reader.iterable(root);
        for (StartElement row : i) {

            List<Object> dataRow = new ArrayList<>(columnsNum);

            for (int columnNumber = 0; columnNumber < columnsNum; columnNumber++) {
                dataRow.add(columns.get(columnNumber).readFromStartElement(row));
            }

            dataRows.add(dataRow);
        }

        fireTableDataChanged();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return dataRows.get(rowIndex).get(columnIndex);
    }

    /**
     * The value is stored only in dataRows, and no change event is fired here.
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        List<Object> dataRow = dataRows.get(rowIndex);

        if (dataRow == null) {
            dataRows.set(rowIndex, dataRow = new ArrayList<>());
        }

        dataRow.set(columnIndex, aValue);
    }

    @Override
    public int getRowCount() {
        return dataRows.size();
    }

    @Override
    public boolean isVisible(int columnIndex) {
        return columns.get(columnIndex).visible;
    }
}
