package ru.seltevo.common.client.treetable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.client.table.AbstractBGUTable;
import ru.seltevo.common.model.TreeNode;

/**
 * Table whose <code>TreeNode</code> column is rendered by a JTree
 * that shares the table's row selection.
 */

public class AbstractBGUTreeTable<C> extends AbstractBGUTable<C>
{
    protected final TreeTableCellRenderer<?> tree;

    public <N extends TreeNode<N>> AbstractBGUTreeTable(BGTreeTableModel<N> model)
    {
        super(model);

        tree = new TreeTableCellRenderer<N>(model);

        // Force the JTable and JTree to share their row selection models.
        RowSelectionModel selectionModel = new RowSelectionModel();
        tree.setSelectionModel(selectionModel); // For the tree
        // The table shares the tree's list selection model. Row changes made through the table are
        // turned back into tree paths by RowSelectionModel's listener, so both always show the
        // same selection.
        setSelectionModel(selectionModel.getListSelectionModel()); // For the table

        tree.setRootVisible(true);

        // Install the tree editor renderer and editor.
        setDefaultRenderer(TreeNode.class, tree);
        setDefaultEditor(TreeNode.class, new TreeTableCellEditor());

        setShowGrid(false);

        setIntercellSpacing(new Dimension(0, 0)); // обнуляем пробелы между ячейками

        setRowHeight(18);

        tree.addTreeExpansionListener(new TreeExpansionListener() {

            @Override
            public void treeExpanded(TreeExpansionEvent event)
            {
                ((AbstractTableModel)getModel()).fireTableDataChanged();
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event)
            {
                ((AbstractTableModel)getModel()).fireTableDataChanged();
            }
        });

        // по нажатию Enter раскрывать/закрывать дерево
        addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent event)
            {
                if (event.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    TreePath path = tree.getSelectionPath();
                    // A path count of 1 is the root, which Enter never toggles.
                    if (path != null && path.getPathCount() > 1)
                    {
                        if (tree.isExpanded(path))
                            tree.collapsePath(path);
                        else
                            tree.expandPath(path);
                        // Expanding or collapsing fires fireTableDataChanged, which clears the
                        // table selection, so the path is selected again.
                        tree.setSelectionPath(path);
                    }
                    // Enter is always consumed, so JTable's own Enter binding, moving to the next
                    // row, does not run.
                    event.consume();
                }
            }
        });

        setFillsViewportHeight(true);
    }

    public void clearToggledPaths()
    {
        tree.clearToggledPaths();
    }

    /**
     * Overridden to message super and forward the method to the tree.
     * Since the tree is not actually in the component hieachy it will
     * never receive this unless we forward it in this manner.
     */
    @Override
    public void updateUI()
    {
        super.updateUI();
        // JTable's constructor calls updateUI before this field is assigned, so tree is still null
        // on that first call.
        if(tree != null) {
            tree.updateUI();
            // The editor is rebuilt so its text field is created under the current look and feel.
            setDefaultEditor(TreeNode.class, new TreeTableCellEditor());
        }
        // Use the tree's default foreground and background colors in the
        // table.
        LookAndFeel.installColorsAndFont(this, "Tree.background",
                                         "Tree.foreground", "Tree.font");
    }

    /* Make sure the UI never tries to paint the editor of the tree column.
     * Returning -1 for the editing row in this case ensures the editor
     * is never painted.
     */
    @Override
    public int getEditingRow()
    {
        // For the tree column this returns -1, so the table UI never paints the editor component
        // over the tree. The real editing row stays readable through super.getEditingRow().
        return TreeNode.class.isAssignableFrom(getColumnClass(editingColumn)) ? -1 :
                    editingRow;
    }

    /**
     * @return the <code>TreePath</code> to the currently selected node
     * or <code>null</code> if nothing is selected.
     * If multiple nodes are selected, the lead
     * selection path is returned.
     */
    public TreePath getSelectionPath()
    {
        return tree.getSelectionPath();
    }

    /**
     * @return an array of <code>TreePath</code> objects indicating the
     * selected nodes, or <code>null</code> if nothing is selected
     */
    public TreePath[] getSelectionPaths()
    {
        return tree.getSelectionPaths();
    }

    /**
     * @return an array of index values indicating the selected nodes,
     * or <code>null</code> if nothing is selected.
     */
    public int[] getSelectionRows()
    {
        return tree.getSelectionRows();
    }

    public boolean editCellAt(int row, int column, java.util.EventObject event)
    {
        boolean result = super.editCellAt(row, column, event);
        if (result && TreeNode.class.isAssignableFrom(getColumnClass(column))) {
            // The tree column cell is repainted when editing starts, since its editor is not
            // painted by the table UI.
            repaint(getCellRect(row, column, false));
        }
        return result;
    }

    // *******************************************************
    // The renderer used to display the tree nodes, a JTree.
    // *******************************************************

    public class TreeTableCellRenderer<N extends TreeNode<N>> extends JTree implements TableCellRenderer {

        /** Last table/tree row asked to renderer. */
        protected int visibleRow;
        /** Border to draw around the tree, if this is non-null, it will
         * be painted. */
        protected Border highlightBorder;
        /** Модель, используемая для рендерера */
        protected BGTreeTableModel<N> model;

        @Override
        public void scrollPathToVisible(TreePath path) {
            // The tree sits in no viewport, so its own scroll has no visible effect. The path
            // bounds are therefore passed to the table, whose y coordinates match the tree's.
            super.scrollPathToVisible(path);
            Rectangle r = getPathBounds(path);
            if(r != null) {
                AbstractBGUTreeTable.this.scrollRectToVisible(r);
            }
        }

        public TreeTableCellRenderer(BGTreeTableModel<N> treeTableModel) {
            super(treeTableModel);
            this.model = treeTableModel;
            // The outer table's constructor later makes the root visible again.
            setRootVisible(false);

            DefaultTreeCellRenderer defaultTreeCellRenderer = new DefaultTreeCellRenderer() {
                /**
                 * Return the renderer component for the specified node,
                 * using the model's icon for the node if it has one.
                 * @param tree the <code>JTree</code> being configured.
                 * @param value the node whose value to display.
                 * @param sel whether the node is selected.
                 * @param expanded whether the node is expanded.
                 * @param leaf whether the node is a leaf node.
                 * @param row the row to be rendered.
                 * @param hasFocus whether the node has the focus.
                 * @return the <code>Component</code> used to render the value.
                 * @see javax.swing.tree.DefaultTreeCellRenderer
                 */
                @Override
                public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
                {
                    Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                    if (value instanceof TreeNode)
                    {
                        Icon nodeIcon = treeTableModel.getIcon((N) value);
                        // A non-null icon from the model replaces the default node or leaf icon
                        // for this node only.
                        if (nodeIcon != null)
                        {
                            setIcon(nodeIcon);
                        }
                    }
                    return c;
                }
            };
            defaultTreeCellRenderer.setOpenIcon(ClientUtils.getIcon("node"));
            defaultTreeCellRenderer.setClosedIcon(ClientUtils.getIcon("node"));
            defaultTreeCellRenderer.setLeafIcon(ClientUtils.getIcon("leaf"));
            setCellRenderer(defaultTreeCellRenderer);
        }

        /**
         * Updates the UI and resets the selection colors of the renderer
         * to the table's ones.
         */
        @Override
        public void updateUI()
        {
            super.updateUI();
            TreeCellRenderer tcr = getCellRenderer();

            if (tcr instanceof DefaultTreeCellRenderer)
            {
                DefaultTreeCellRenderer dtcr = ((DefaultTreeCellRenderer) tcr);
                dtcr.setTextSelectionColor(
                    UIManager.getColor("Table.selectionForeground"));
                dtcr.setBackgroundSelectionColor(
                    UIManager.getColor("Table.selectionBackground"));
            }
        }

        /**
         * Sets the row height of the tree, and forwards the row height to
         * the table.
         */
        @Override
        public void setRowHeight(int rowHeight)
        {
            if (rowHeight > 0)
            {
                super.setRowHeight(rowHeight);
                // Each side forwards only when the heights differ, which stops the tree and table
                // from calling each other without end. Values of 0 or below are ignored, so the
                // tree keeps a fixed row height.
                if (AbstractBGUTreeTable.this != null &&
                    AbstractBGUTreeTable.this.getRowHeight()!=rowHeight)
                {
                    AbstractBGUTreeTable.this.setRowHeight(getRowHeight());
                }
            }
        }

        /**
         * This is overridden to set the height to match that of the JTable.
         */
        @Override
        public void setBounds(int x, int y, int w, int h)
        {
            // The tree is always laid out at y 0 with the table's full height, so all of its rows
            // exist and tree row coordinates match table row coordinates.
            super.setBounds(x, 0, w, AbstractBGUTreeTable.this.getHeight());
        }

        /**
         * Sublcassed to translate the graphics such that the last visible
         * row will be drawn at 0,0.
         */
        @Override
        public void paint(Graphics g)
        {
            // The one JTree is stamped into every tree cell. Shifting up by visibleRow rows puts
            // that row at the cell's origin; with row height 18 and visibleRow 3 the shift is -54
            // px.
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
            // Draw the Table border if we have focus.
            if (highlightBorder != null)
            {
                highlightBorder.paintBorder(this, g, 0, visibleRow *
                                            getRowHeight(), getWidth(),
                                            getRowHeight());
            }
        }

        /**
         * TableCellRenderer method. Overridden to update the visible row.
         */
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row, int column)
        {
            Color background;
            Color foreground;
            if (isSelected)
            {
                background = table.getSelectionBackground();
                foreground = table.getSelectionForeground();
            }
            else
            {
                background = table.getBackground();
                foreground = table.getForeground();
            }
            // The border is reset on every call, so it appears only on the cell that has focus
            // now.
            highlightBorder = null;
            // getEditingRow() returns -1 for the tree column, so the real
            // editing row is taken from super.
            if (AbstractBGUTreeTable.super.getEditingRow() == row &&
                AbstractBGUTreeTable.this.getEditingColumn() == column)
            {
                background = UIManager.getColor("Table.focusCellBackground");
                foreground = UIManager.getColor("Table.focusCellForeground");
            }
            // Show the focus border if the cell has focus.
            else if (hasFocus)
            {
                highlightBorder = UIManager.getBorder(
                    "Table.focusCellHighlightBorder");
            }

            // paint() reads visibleRow, so it must be set before the table paints this component.
            this.visibleRow = row;

            setBackground(background);

            TreeCellRenderer tcr = getCellRenderer();

            // The cell renderer is shared by all rows, so its colours are set again on every call
            // to match this row's selection state.
            if (tcr instanceof DefaultTreeCellRenderer)
            {
                DefaultTreeCellRenderer dtcr = ((DefaultTreeCellRenderer)
                                                getCellRenderer());
                if (isSelected)
                {
                    dtcr.setTextSelectionColor(foreground);
                    dtcr.setBackgroundSelectionColor(background);
                }
                else
                {
                    dtcr.setTextNonSelectionColor(foreground);
                    dtcr.setBackgroundNonSelectionColor(background);
                }
            }
            return this;
        }

        /**
         * Returns the text of the node's value in the first column
         * of the model.
         *
         * @param node the tree node
         * @param selected value of the selected attribute of the tree node
         * @param expanded value of the expanded attribute of the tree node
         * @param leaf value of the leaf attribute of the tree node
         * @param row value of the row attribute of the tree node
         * @param hasFocus value of hasFocus attribute of the treecell
         * @return the <code>String</code> representation of the node's value
         */
        public String convertValueToText(Object node, boolean selected,
                                         boolean expanded, boolean leaf, int row,
                                         boolean hasFocus) {
            try {
                if(node == null 
                        || model == null) {
                    return "";
                }
                // The node text is the model's value for column 0; a null node, model or value
                // gives an empty string.
                Object value= model.getValue((N)node, 0);
                if(value == null) {
                    return "";
                }
                return value.toString();
            }
            catch (BGException e)
            {
                // BGException is wrapped because this override cannot declare a checked exception.
                throw new RuntimeException(e);
            }
        }

        /**
         * Made public so that the table can reset the toggled paths.
         */
        @Override
        public void clearToggledPaths()
        {
            super.clearToggledPaths();
        }
    }

    public class TreeTableCellEditor extends DefaultCellEditor
    {
        public TreeTableCellEditor()
        {
            super(new OffsetTextField());
        }

        public Component getTableCellEditorComponent(JTable table, Object value,
                                                     boolean isSelected, int r,
                                                     int c)
        {
            Component component = super.getTableCellEditorComponent(table, value,
                isSelected, r, c);

            JTree t = tree;
            boolean rv = t.isRootVisible();
            int offsetRow = rv ? r : r - 1;
            Rectangle bounds = t.getRowBounds(offsetRow);
            // The editor's left edge starts at the row's indent. It is then moved past the icon
            // and the gap so the text field covers only the node text; for example, indent 20,
            // icon 16 and gap 4 give 40.
            int offset = bounds.x;
            TreeCellRenderer tcr = t.getCellRenderer();

            if(tcr instanceof DefaultTreeCellRenderer) {
                Object node = t.getPathForRow(offsetRow).getLastPathComponent();
                Icon icon;

                if (t.getModel().isLeaf(node)) {
                    icon = ((DefaultTreeCellRenderer)tcr).getLeafIcon();
                } else if (tree.isExpanded(offsetRow)) {
                    icon = ((DefaultTreeCellRenderer)tcr).getOpenIcon();
                } else {
                    icon = ((DefaultTreeCellRenderer)tcr).getClosedIcon();
                }
                if (icon != null) {
                    offset += ((DefaultTreeCellRenderer)tcr).getIconTextGap() +
                              icon.getIconWidth();
                }
            }
            ((OffsetTextField)getComponent()).minX = offset;

            return component;
        }

        /**
         * This is overriden to forward mouse events to the tree. This will
         * return true only if the event is null.
         */
        public boolean isCellEditable(EventObject event)
        {
            if (event instanceof MouseEvent)
            {
                MouseEvent me = (MouseEvent)event;
                int modifiers = me.getModifiers();
                // Only plain clicks or plain left-button events are forwarded; any other modifier
                // combination is ignored.
                if (modifiers != 0 && modifiers != InputEvent.BUTTON1_MASK)
                    return false;
                // The event is dispatched only when the modifiers are 0
                // (or BUTTON1_MASK).
                for (int counter = AbstractBGUTreeTable.this.getColumnCount() - 1; counter >= 0;
                     counter--)
                {
                    if (TreeNode.class.isAssignableFrom(
                          AbstractBGUTreeTable.this.getColumnClass(counter)))
                    {
                        // The x coordinate is made relative to the tree column's left edge; row 0
                        // is used because a column's x is the same in every row. Y is left as is
                        // because the tree spans the whole table from y 0.
                        MouseEvent nme = new MouseEvent(AbstractBGUTreeTable.this.tree,
                                         me.getID(),
                                         me.getWhen(), me.getModifiers(),
                                         me.getX() - AbstractBGUTreeTable.this.getCellRect(0,
                                           counter, true).x,
                                         me.getY(), me.getClickCount(),
                                         me.isPopupTrigger());

                        // Forwarding lets the tree handle expand handles and clicks as if it were
                        // on screen.
                        AbstractBGUTreeTable.this.tree.dispatchEvent(nme);

                        break;
                    }
                }

                // Mouse events never start editing, so a click toggles or selects instead of
                // opening the editor.
                return false;

            }
            if(event == null) {
                // Only a null event, as from a direct editCellAt call with no event, starts
                // editing; key events do not.
                return true;
            }
            return false;
        }
    }

    /**
     * A specialized JTextField, whose location is offset by at least
     * <code>minX</code>. This is used for the table during
     * editing, when the table is sharing part of the cell renderer
     * with the JTree.
     */
    static class OffsetTextField extends JTextField {
        /**
         * This holds the left edge of the node text in editor coordinates, set by
         * TreeTableCellEditor for each edit.
         */
        public int minX;

        public void reshape(int x, int y, int w, int h) {
            int newX = Math.max(x, minX);
            super.reshape(newX, y, w - (newX - x), h);
        }
    }

    /**
     * RowSelectionModel extends DefaultTreeSelectionModel
     * to listen for changes in the ListSelectionModel it maintains. Once
     * a change in the ListSelectionModel happens, the paths are updated
     * in the DefaultTreeSelectionModel.
     */
    class RowSelectionModel extends DefaultTreeSelectionModel
    {
        /** Set to true when we are updating the ListSelectionModel. */
        protected boolean updatingListSelectionModel;

        public RowSelectionModel()
        {
            super();
            getListSelectionModel().addListSelectionListener(
                createListSelectionListener());
        }

        /**
         * Returns the list selection model. RowSelectionModel
         * listens for changes to this model and updates the selected paths
         * accordingly.
         */
        ListSelectionModel getListSelectionModel()
        {
            return listSelectionModel;
        }

        /**
         * This is overridden to set <code>updatingListSelectionModel</code>
         * and message super.
         */
        public void resetRowSelection() {
            // While the list model is being rewritten from paths, or paths from the list model, a
            // nested reset is skipped. Without this the two models would keep updating each other.
            if (!updatingListSelectionModel) {
                updatingListSelectionModel = true;
                try {
                    super.resetRowSelection();
                } finally {
                    updatingListSelectionModel = false;
                }
            }
        }

        /**
         * Creates and returns an instance of SelectionChangeListener.
         */
        protected ListSelectionListener createListSelectionListener()
        {
            return new SelectionChangeListener();
        }

        /**
         * If <code>updatingListSelectionModel</code> is false, this will
         * reset the selected paths from the selected rows in the list
         * selection model.
         */
        protected void updateSelectedPathsFromSelectedRows()
        {
            // setSelectionPaths below calls back into the list selection model, which fires
            // valueChanged again. This flag stops that loop.
            if (!updatingListSelectionModel) {
                updatingListSelectionModel = true;
                try {
                    int min = listSelectionModel.getMinSelectionIndex();
                    int max = listSelectionModel.getMaxSelectionIndex();

                    List<TreePath> list = new ArrayList<TreePath>();
                    // Only indices between min and max that are actually selected are used; rows
                    // with no tree path are dropped.
                    if (min != -1 && max != -1) {
                        for (int counter = min; counter <= max; counter++) {
                            if (listSelectionModel.isSelectedIndex(counter))
                            {
                                TreePath selPath = tree.getPathForRow(counter);
                                if (selPath != null) {
                                    list.add(selPath);
                                }
                            }
                        }
                    }
                    // An empty list clears the tree selection, which matches an empty table
                    // selection.
                    setSelectionPaths((TreePath[]) list.toArray(new TreePath[list.size()]));
                } finally {
                    updatingListSelectionModel = false;
                }
            }
        }

        /**
         * Class responsible for calling updateSelectedPathsFromSelectedRows
         * when the selection of the list changes.
         */
        class SelectionChangeListener implements ListSelectionListener {
            public void valueChanged(ListSelectionEvent e) {
                updateSelectedPathsFromSelectedRows();
            }
        }

    } // End of RowSelectionModel

    /**
     * Раскрывает все узлы дерева (до глубины 20).
     */
    public void expand()
    {
        // The root is at depth 0.
        expandNodes(((TreeModel) getModel()).getRoot(), new Object[20], 0, 20);
    }

    /**
     * Раскрывает все узлы дерева до указанной глубины.
     *
     * @param maxDepth максимальная глубина
     */
    public void expand(int maxDepth)
    {
        expandNodes(((TreeModel) getModel()).getRoot(), new Object[20], 0, maxDepth);
    }

    /**
     * Раскрытие узла.
     *
     * @param node TreeNode
     * @param path путь
     * @param depth глубина
     * @param maxDepth максимальная глубина
     */
    private void expandNodes(Object node, Object[] path, int depth, int maxDepth)
    {
        if (depth > maxDepth)
            return;

        TreeModel treeModel = (TreeModel) getModel();

        if (depth >= path.length)
            path = Arrays.copyOf(path, depth + 1);
        // Slot depth holds the current node, and slots below it hold its ancestors from the root.
        path[depth] = node;

        boolean leaf = false;

        int count = treeModel.getChildCount(node);
        for (int i = 0; i < count; i++)
        {
            Object subNode = treeModel.getChild(node, i);
            if (treeModel.isLeaf(subNode))
            {
                // A node is expanded once, on its first leaf child. Nodes whose children are all
                // non-leaf are opened only because expanding a descendant makes its ancestors
                // expanded.
                if (!leaf)
                {
                    leaf = true;
                    // The anonymous subclass is needed because TreePath's (Object[], int)
                    // constructor is protected. The path is the first depth + 1 entries, from the
                    // root down to this node.
                    TreePath treePath = new TreePath(path, depth + 1) {};
                    tree.expandPath(treePath);
                }
            }
            else
            {
                // At maxDepth the walk stops and the node is expanded once instead of descending.
                // A node with no children is never expanded.
                if (depth < maxDepth)
                    expandNodes(subNode, path, depth + 1, maxDepth);
                else if (!leaf)
                {
                    leaf = true;
                    TreePath treePath = new TreePath(path, depth + 1) {};
                    tree.expandPath(treePath);
                }
            }
        }
    }

    /**
     * Сворачивает все узлы дерева.
     */
    public void collapse()
    {
        collapseNodes(((TreeModel) getModel()).getRoot(), new Object[20], 0);
    }

    /**
     * Сворачивание узла.
     *
     * @param node Объект узла
     * @param path путь
     * @param depth глубина
     */
    private void collapseNodes(Object node, Object[] path, int depth)
    {
        TreeModel treeModel = (TreeModel) getModel();

        if (depth >= path.length)
            path = Arrays.copyOf(path, depth + 1);
        path[depth] = node;

        boolean leaf = false;

        int count = treeModel.getChildCount(node);
        for (int i = 0; i < count; i++)
        {
            Object subNode = treeModel.getChild(node, i);
            if (treeModel.isLeaf(subNode))
            {
                if (!leaf)
                {

                    leaf = true;
                    TreePath treePath = new TreePath(path, depth + 1) {};
                    tree.collapsePath(treePath);
                }
            }
            else
            {
                // Every node with at least one leaf child is collapsed; a node whose children are
                // all non-leaf is not collapsed itself.
                collapseNodes(subNode, path, depth + 1);
            }
        }
    }

    /**
     * Раскрывает узел.
     *
     * @param treePath объект узла
     */
    public void expandPath(TreePath treePath)
    {
        tree.expandPath(treePath);
    }

    /**
     * @see JTree#collapsePath
     */
    public void collapsePath(TreePath treePath)
    {
        tree.collapsePath(treePath);
    }

    /**
     * @see JTree#expandRow
     */
    public void expandRow(int index)
    {
        tree.expandRow(index);
    }

    /**
     * @see JTree#collapseRow
     */
    public void collapseRow(int index)
    {
        tree.collapseRow(index);
    }

    /**
     * Sets the selection path of the tree, making it visible first
     * if the tree expands selected paths.
     */
    public void setSelectionPath (TreePath newPath)
    {
        if(tree.getExpandsSelectedPaths()) {
            // makeVisible expands every ancestor of the path so the selected row exists.
            tree.makeVisible(newPath);
        }
        tree.setSelectionPath(newPath);
    }

    /**
     * Sets the selection paths of the tree, making them visible first
     * if the tree expands selected paths.
     */
    public void setSelectionPaths (TreePath paths[])
    {
        if(tree.getExpandsSelectedPaths()) {
            for(TreePath path : paths) {
                tree.makeVisible(path);
            }
        }
        tree.setSelectionPaths(paths);
    }

    /**
     * Adds the paths to the tree selection, making them visible first
     * if the tree expands selected paths.
     */
    public void addSelectionPaths (TreePath paths[])
    {
        if(tree.getExpandsSelectedPaths()) {
            for(TreePath path : paths) {
                tree.makeVisible(path);
            }
        }
        tree.addSelectionPaths(paths);
    }

    /**
     * @see JTree#getExpandedDescendants
     */
    public Enumeration<TreePath> getExpandedDescendants (TreePath treePath)
    {
        return tree.getExpandedDescendants(treePath);
    }

    /**
     * @see JTree#addTreeSelectionListener
     */
    public void addTreeSelectionListener(TreeSelectionListener tsl)
    {
        tree.addTreeSelectionListener(tsl);
    }

    /**
     * @see JTree#addTreeExpansionListener
     */
    public void addTreeExpansionListener(TreeExpansionListener tel)
    {
        tree.addTreeExpansionListener(tel);
    }

    /**
     * @see JTree#addTreeWillExpandListener
     */
    public void addTreeWillExpandListener(TreeWillExpandListener tel)
    {
        tree.addTreeWillExpandListener(tel);
    }

    /**
     * @see JTree#addSelectionPath
     */
    public void addSelectionPath(TreePath path)
    {
        tree.addSelectionPath(path);
    }

    /**
     * Scrolls the item identified by the path so that it becomes visible.
     */
    public void scrollPathToVisible(TreePath treePath)
    {
        tree.scrollPathToVisible(treePath);
    }

    @Override
    public TableCellRenderer getDefaultRenderer(Class<?> columnClass)
    {
        // Any column class assignable to TreeNode gets the tree renderer registered under
        // TreeNode.class, not only TreeNode.class itself.
        if(TreeNode.class.isAssignableFrom(columnClass)) {
            return super.getDefaultRenderer(TreeNode.class);
        }
        return super.getDefaultRenderer(columnClass);
    }

    @Override
    public TableCellEditor getDefaultEditor(Class<?> columnClass)
    {
        // Any column class assignable to TreeNode gets the tree editor registered under
        // TreeNode.class.
        if(TreeNode.class.isAssignableFrom(columnClass)) {
            return super.getDefaultEditor(TreeNode.class);
        }
        return super.getDefaultEditor(columnClass);
    }

    /**
     * Sets the row height of the table and forwards it to the tree.
     */
    @Override
    public void setRowHeight(int imRowHeight)
    {
        super.setRowHeight(imRowHeight);
        // The tree is null while JTable's constructor sets the initial row height.
        if (tree != null && tree.getRowHeight() != imRowHeight)
            tree.setRowHeight(getRowHeight());
    }

    /**
     * Also moves the editor of the tree column to the new cell bounds.
     */
    @Override
    public void sizeColumnsToFit(int resizingColumn)
    {
        super.sizeColumnsToFit(resizingColumn);
        // The editor of the tree column is moved to the cell's new bounds, so it follows the
        // column when columns are resized.
        if (getEditingColumn() != -1 &&
            TreeNode.class.isAssignableFrom(getColumnClass(editingColumn)))
        {
            Rectangle cellRect = getCellRect(editingRow,
                                             getEditingColumn(), false);
            Component component = getEditorComponent();
            component.setBounds(cellRect);
            component.validate();
        }
    }
}
