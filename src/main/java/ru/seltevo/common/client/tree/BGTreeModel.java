/*
 * Fits the tree-table model base to the Swing TreeModel interface with no table columns. It keeps
 * a reference to the JTree that shows it, so that replacing the root fires a whole-tree structure
 * change and then repaints and invalidates that view.
 */
package ru.seltevo.common.client.tree;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.common.model.TreeNode;

/**
 * Модель дерева.
 *
 */
public class BGTreeModel<N extends TreeNode<N>> extends BGTreeTableModel<N> implements TreeModel {
    /**
     * The view that shows this model assigns this field (BGUCheckTree sets it in its constructor).
     * setRoot and setData dereference it, so it must be set before either is called.
     */
    protected JTree tree;

    /**
     *
     * @param name
     */
    public BGTreeModel(String name) {
        super(name);
    }

    /**
     *
     * @param name
     * @param classN
     */
    public BGTreeModel(String name, Class<N> classN) {
        super(name, classN);
    }

    /**
     * @deprecated используйте setData(N)
     */
    @Override
    @Deprecated
    public void setRoot(N root) {
        this.root = root;
        fireTreeStructureChanged(this, root == null ? null : new Object[] { root }, null, null);
        tree.repaint();
        tree.invalidate();
    }

    /**
     * Установить данные.
     *
     * @param root
     */
    @Override
    public void setData(N root) {
        this.root = root;
        // A null root fires the event with a null path. Otherwise the path is a one-element array
        // holding the new root, which tells listeners the whole tree was replaced.
        fireTreeStructureChanged(this, root == null ? null : new Object[] { root }, null, null);
        tree.repaint();
        tree.invalidate();
    }

    /**
     * Left empty because a plain tree defines no table columns.
     */
    @Override
    protected void initColumns() {
        //nothing
    }

    @Override
    protected JTree getTree() {
        return tree;
    }
}
