/*
 * Serves one set of nodes in two ways: as a TreeModel, built from root and getChildren, for the
 * JTree of the tree column, and as a table model whose row r is the node shown in visible row r of
 * that tree. Table rows therefore follow expanding and collapsing in the tree. Row reads, row
 * writes and selection all go through the attached JTree.
 */
package ru.seltevo.common.client.treetable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.client.table.BasicBGTableModel;
import ru.seltevo.common.model.TreeNode;

/**
 * Model of a tree table: a TreeModel over the nodes for the JTree of the first column, and a
 * TableModel whose rows are the tree's visible rows.
 */
public abstract class DefaultBGTreeTableModel<N> extends BasicBGTableModel<N> implements TreeModel {

    protected Object root;

    public DefaultBGTreeTableModel(String name) {
        super(name);
    }

    public DefaultBGTreeTableModel(String name, Class<N> clazz) {
        super(name, clazz);
    }

    /**
     * Children of the node, null or empty for a leaf.
     */
    protected abstract List<N> getChildren(Object node);

    /**
     * The JTree of the attached tree table; null while none is attached.
     */
    protected JTree getTree() {
        // The tree is reached through the table the model is attached to. Any other table type, or
        // no table, gives null, and then getRowCount reports no rows and getSelectedRows reports
        // no selection.
        return table instanceof AbstractBGUTreeTable ? ((AbstractBGUTreeTable<?>) table).tree : null;
    }

    /**
     * Icon of the node in the tree, null for the default one.
     */
    public Icon getIcon(N node) {
        return null;
    }

    /**
     * @deprecated use setData(N)
     */
    @Deprecated
    public void setRoot(N root) {
        setData(root);
    }

    public void setData(N root) {
        this.root = root;
        // Tree listeners are told first, so the JTree rebuilds its rows from the new root before
        // table listeners call getRowCount, which reads those rows. A null root sends a null path.
        fireTreeStructureChanged(this, root == null ? null : new Object[] { root }, null, null);
        fireTableDataChanged();
    }

    // TreeModel

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        return getChildren(parent).get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        List<N> children = getChildren(parent);
        return children == null ? 0 : children.size();
    }

    @Override
    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // The child is found with indexOf, so it is matched by equals. A null parent, or a parent
        // whose child list is null, gives -1.
        List<N> children = parent == null ? null : getChildren(parent);
        return children == null ? -1 : children.indexOf(child);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        // Tree listeners share the inherited listenerList with table listeners and are kept apart
        // by their class key, so the fire methods below reach only TreeModelListeners.
        listenerList.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }

    protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
        for (TreeModelListener l : listenerList.getListeners(TreeModelListener.class))
            l.treeNodesChanged(e);
    }

    protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
        for (TreeModelListener l : listenerList.getListeners(TreeModelListener.class))
            l.treeStructureChanged(e);
    }

    // TableModel: row r is the node in row r of the tree

    @SuppressWarnings("unchecked")
    protected N getNodeForRow(int rowIndex) {
        // Precondition: a tree is attached and rowIndex is one of its visible rows, since neither
        // getTree nor getPathForRow is checked for null here.
        return (N) getTree().getPathForRow(rowIndex).getLastPathComponent();
    }

    @Override
    public int getRowCount() {
        JTree tree = getTree();
        // The count is the number of visible rows in the tree, so it grows and shrinks as nodes
        // are expanded and collapsed.
        return tree == null ? 0 : tree.getRowCount();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        try {
            return getValue(getNodeForRow(rowIndex), columnIndex);
        } catch (BGException e) {
            // TableModel.getValueAt cannot throw a checked exception, so a BGException from
            // getValue is rethrown unchecked with the BGException as its cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * The tree column takes the clicks, which its editor hands on to the tree.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return TreeNode.class.isAssignableFrom(getColumnClass(columnIndex));
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        setValue(getNodeForRow(rowIndex), columnIndex, aValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<N> getSelectedRows() {
        List<N> result = new ArrayList<N>();
        JTree tree = getTree();
        // The selection is read from the tree's selection paths, not from the table's selection
        // model. No tree, or an empty selection, gives an empty list.
        TreePath[] paths = tree == null ? null : tree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths)
                result.add((N) path.getLastPathComponent());
        }
        return result;
    }

    @Override
    public N getSelectedRow() {
        List<N> selected = getSelectedRows();
        return selected.isEmpty() ? null : selected.get(0);
    }
}
