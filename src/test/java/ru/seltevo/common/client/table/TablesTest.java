/*
 * Exercises BGTableModel and BGTableModelXML through AbstractBGUTable: column setup, sorting and
 * the mapping between view and model rows, keeping the selection by id across setData, moving,
 * adding and deleting rows, and writing edited cells back. Model has an ID column and a Title
 * column with preferred width 200. items numbers its records from id 1 in argument order.
 */
package ru.seltevo.common.client.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.ListResourceBundle;

import javax.swing.SortOrder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.common.model.IdTitle;

public class TablesTest
{
    static class Model extends BGTableModel<IdTitle>
    {
        Model()
        {
            super("items", IdTitle.class);
        }

        @Override
        protected void initColumns()
        {
            addColumn("ID", "id", true);
            // The 200 is the preferred width that the table is expected to give the column.
            addColumn("Title", -1, 200, -1, "title", true, true);
        }
    }

    private static IdTitle[] items(String... titles)
    {
        IdTitle[] result = new IdTitle[titles.length];
        for (int i = 0; i < titles.length; i++)
            result[i] = new IdTitle(i + 1, titles[i]);
        return result;
    }

    @Test
    public void tableOnModel()
    {
        Model model = new Model();
        AbstractBGUTable<Object> table = new AbstractBGUTable<Object>(model);
        model.setData(Arrays.asList(items("b", "c", "a")));
        assertEquals("items", table.getName());
        assertEquals(3, table.getRowCount());

        // the editable column is shown and editable
        assertTrue(model.isCellEditable(0, 1));
        assertEquals(200, table.getColumnModel().getColumn(1).getPreferredWidth());

        // sorting: ascending, descending, unsorted; the selection maps view rows to model rows
        table.getRowSorter().toggleSortOrder(1);
        // Column 1 is Title: b, c, a sorts ascending to a, b, c, then descending to c, b, a, whose
        // view row 2 is a.
        assertEquals("a", table.getValueAt(0, 1));
        table.getRowSorter().toggleSortOrder(1);
        assertEquals("c", table.getValueAt(0, 1));
        table.setRowSelectionInterval(2, 2);
        assertEquals("a", model.getSelectedRow().getTitle());
        // A third toggle removes the sort, so the model order b, c, a shows again.
        table.getRowSorter().toggleSortOrder(1);
        assertEquals(SortOrder.UNSORTED, table.getRowSorter().getSortKeys().get(0).getSortOrder());
        assertEquals("b", table.getValueAt(0, 1));

        // new instances of the same records stay selected by id
        table.setRowSelectionInterval(1, 1);
        // View row 1 is c with id 2; the new objects reuse ids 1 to 3, so c2 is selected.
        model.setData(Arrays.asList(items("b2", "c2", "a2")));
        assertEquals("c2", model.getSelectedRow().getTitle());

        // An Integer selects by id: id 3 is a2, at row 2.
        model.setSelectedRow(Integer.valueOf(3));
        assertEquals(2, table.getSelectedRow());
        // upSelectedRow moves a2 above c2 in the model, and the selection follows it to row 1.
        model.upSelectedRow();
        assertEquals("a2", model.getRows().get(1).getTitle());
        assertEquals(1, table.getSelectedRow());

        // Rows go from b2, a2, c2 to b2, a2, c2, d, and then to a2, c2, d.
        model.addRow(new IdTitle(4, "d"));
        model.deleteRow(model.getRows().get(0));
        assertEquals(3, table.getRowCount());
        assertEquals("a2", table.getValueAt(0, 1));
        table.clearSelection();
        assertNull(model.getSelectedRow());
    }

    @Test
    public void setDataWithOwnRows()
    {
        Model model = new Model();
        new AbstractBGUTable<Object>(model);
        model.setData(Arrays.asList(items("b", "c", "a")));
        model.getRows().remove(0);
        // setData receives the model's own row list after one removal; the expected 2 rows show
        // that its contents survive the call.
        model.setData(model.getRows());
        assertEquals(2, model.getRowCount());
    }

    @Test
    public void moveUpInSortedTable()
    {
        Model model = new Model();
        AbstractBGUTable<Object> table = new AbstractBGUTable<Object>(model);
        model.setData(Arrays.asList(items("b", "c", "a")));
        table.getRowSorter().toggleSortOrder(1);
        // The ascending view is a, b, c, so row 2 is c; after upSelectedRow the view puts c above
        // b and keeps it selected at row 1.
        table.setRowSelectionInterval(2, 2);
        model.upSelectedRow();
        assertEquals("c", table.getValueAt(1, 1));
        assertEquals("b", table.getValueAt(2, 1));
        assertEquals(1, table.getSelectedRow());
    }

    @Test
    public void editBeanCell()
    {
        Model model = new Model();
        AbstractBGUTable<Object> table = new AbstractBGUTable<Object>(model);
        model.setData(Arrays.asList(items("b")));
        // Writing through the table sets the title of the IdTitle bean itself.
        table.setValueAt("z", 0, 1);
        assertEquals("z", model.getRows().get(0).getTitle());
    }

    @Test
    public void xmlModel() throws Exception
    {
        // Table t has a sortable name column 100 wide and an editable sum column of class Double.
        Document module = parse("<module><tables><table id='t'>"
            + "<column id='name' width='100' sortable='yes'/><column id='sum' class='java.lang.Double' editable='yes'/>"
            + "</table></tables></module>");
        ListResourceBundle bundle = new ListResourceBundle()
        {
            @Override
            protected Object[][] getContents()
            {
                // Only the name column gets a title from the bundle; the sum column has none and
                // shows ?.
                return new Object[][] { { "table.t.column.name.title", "Name" } };
            }
        };
        BGTableModelXML model = new BGTableModelXML(module, bundle, "t");
        AbstractBGUTable<Object> table = new AbstractBGUTable<Object>(model);
        // The sum text 1.5 is expected back as a Double, the class that the column declares.
        model.setData(parse("<data><table><data><row name='x' sum='1.5'/><row name='y' sum='2'/></data></table></data>"));

        assertEquals("Name", table.getColumnName(0));
        assertEquals("?", table.getColumnName(1));
        assertEquals(100, table.getColumnModel().getColumn(0).getPreferredWidth());
        assertEquals(2, table.getRowCount());
        assertEquals(Double.valueOf(1.5), table.getValueAt(0, 1));

        table.setValueAt(Double.valueOf(3), 1, 1);
        assertEquals(Double.valueOf(3), model.getValueAt(1, 1));
    }

    static Document parse(String xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }
}
