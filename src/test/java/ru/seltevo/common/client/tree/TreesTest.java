/*
 * Builds a small Item tree and a 23-node chain, then checks the tree table and the check tree on
 * them. The checks cover row counts as nodes expand and collapse, the selection shared by table
 * and tree, toggling a node with a double click, and how checks spread between parents and
 * children. Item fills the id, title and children fields it gets from AbstractTreeNode, leaving
 * children null for a leaf.
 */
package ru.seltevo.common.client.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import ru.seltevo.common.client.treetable.AbstractBGUTreeTable;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.common.model.AbstractTreeNode;
import ru.seltevo.common.model.TreeNode;

public class TreesTest
{
    static class Item extends AbstractTreeNode<Item>
    {
        Item(int id, String title, Item... children)
        {
            this.id = id;
            this.title = title;
            this.children = children.length > 0 ? Arrays.asList(children) : null;
        }
    }

    static class TreeTableModel extends BGTreeTableModel<Item>
    {
        TreeTableModel()
        {
            super("tree", Item.class);
        }

        @Override
        protected void initColumns()
        {
            addColumn("Title", Item.class, -1, -1, -1, "title", false);
            addColumn("ID", "id", false);
        }
    }

    // root(1) -> a(2) -> a1(4), a2(5); b(3)
    private final Item a1 = new Item(4, "a1"), a2 = new Item(5, "a2"), a = new Item(2, "a", a1, a2), b = new Item(3, "b");
    private final Item root = new Item(1, "root", a, b);

    @Test
    public void treeTable()
    {
        TreeTableModel model = new TreeTableModel();
        AbstractBGUTreeTable<Object> table = new AbstractBGUTreeTable<Object>(model);
        model.setData(root);
        // Three rows: root, a and b, with a still collapsed.
        assertEquals(3, table.getRowCount());

        // rows follow the expanded tree
        table.expandRow(1);
        // Expanding row 1 (a) adds a1 and a2, giving root, a, a1, a2, b, so row 2 is a1 and row 4
        // holds b's id 3.
        assertEquals(5, table.getRowCount());
        assertEquals("a1", table.getValueAt(2, 0));
        assertEquals(3, table.getValueAt(4, 1));
        table.setSize(300, 200);
        // Paints offscreen so that the renderers run at least once.
        table.paint(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB).getGraphics());

        // the table and the tree share one selection
        table.setRowSelectionInterval(3, 3);
        // Row 3 is a2; selecting id 3 then picks b, which sits at row 4.
        assertSame(a2, model.getSelectedRow());
        model.setSelectedRow(Integer.valueOf(3));
        assertEquals(4, table.getSelectedRow());

        // a double click on a node in the tree column toggles it
        java.awt.Rectangle cell = table.getCellRect(1, 0, true);
        // A press with click count 2 on a's row, 30 pixels into the cell, collapses a back to
        // three rows.
        table.editCellAt(1, 0, new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, cell.x + 30, cell.y + 5, 2, false));
        assertEquals(3, table.getRowCount());
        assertEquals("b", table.getValueAt(2, 0));
    }

    @Test
    public void treeColumnEditorLaysOut()
    {
        TreeTableModel model = new TreeTableModel();
        AbstractBGUTreeTable<Object> table = new AbstractBGUTreeTable<Object>(model);
        model.setData(root);
        java.awt.Component editor = table.getDefaultEditor(TreeNode.class).getTableCellEditorComponent(table, root, false, 0, 0);
        editor.setBounds(0, 0, 100, 18);
        // The editor's right edge must end at the bounds given, 100 pixels.
        assertEquals(100, editor.getX() + editor.getWidth());
    }

    @Test
    public void expandDeepTree()
    {
        Item deep = new Item(100, "leaf");
        // 22 wrappers over the leaf give 23 nodes in one chain.
        for (int i = 0; i < 22; i++)
            deep = new Item(101 + i, "n" + i, deep);
        TreeTableModel model = new TreeTableModel();
        AbstractBGUTreeTable<Object> table = new AbstractBGUTreeTable<Object>(model);
        model.setData(deep);
        // Expanding 30 levels reaches past the 22-level depth, so all 23 nodes become rows.
        table.expand(30);
        assertEquals(23, table.getRowCount());
        table.collapse();
        BGUCheckTree<Item> tree = new BGUCheckTree<Item>(Item.class);
        tree.setData(deep);
        tree.expand();
        // expand with no argument also opens every level of the check tree.
        assertEquals(23, tree.getRowCount());
    }

    @Test
    public void uncheckStoredBranch()
    {
        BGUCheckTree<Item> tree = new BGUCheckTree<Item>(Item.class, true);
        tree.setData(root);
        // Checks a by id 2, then unchecks it through the node object itself.
        tree.setChecked(2, true);
        tree.setChecked(a, false);
        assertFalse(tree.isChecked(a));
    }

    @Test
    public void checkTree()
    {
        BGUCheckTree<Item> tree = new BGUCheckTree<Item>(Item.class, true);
        tree.setData(root);
        tree.expand();

        // checking a parent checks its children; the root is checked when all its children are
        tree.setChecked(a, true);
        // Cascading checks a1 and a2; getChecked holds their ids 4 and 5 but not a's 2, and root
        // stays unchecked because b is not checked.
        assertEquals(new HashSet<Integer>(Arrays.asList(4, 5)), tree.getChecked());
        assertTrue(tree.isChecked(a));
        assertFalse(tree.isChecked(root));

        // Row 4 is b once the tree is fully expanded; space is handled on key release.
        tree.setSelectionPath(tree.getPathForRow(4));
        KeyEvent space = new KeyEvent(tree, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SPACE, ' ');
        for (KeyListener l : tree.getKeyListeners())
            l.keyReleased(space);
        assertTrue(tree.isChecked(b));
        assertTrue(tree.isChecked(root));

        tree.setChecked(a, false);
        // Unchecking a clears a1 and a2, leaving only b's id 3.
        assertEquals(Collections.singleton(3), tree.getChecked());

        // without cascading only the node itself is checked
        BGUCheckTree<Item> plain = new BGUCheckTree<Item>(Item.class, false);
        // Starts from an empty checked set; checking id 2 without cascading gives getChecked of 2
        // alone, and a1 stays unchecked.
        plain.setData(root, Collections.<Integer>emptySet());
        plain.setChecked(2, true);
        assertEquals(Collections.singleton(2), plain.getChecked());
        assertFalse(plain.isChecked(a1));
    }
}
