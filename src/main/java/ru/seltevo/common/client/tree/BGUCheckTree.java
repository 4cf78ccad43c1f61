/*
 * A JTree whose nodes can be checked and unchecked by a left mouse click or by Space or Enter. The
 * constructor links a BGCheckTreeModel back to this tree and installs a renderer that reads the
 * same model. It also registers one listener for both key and mouse input. Every accessor casts
 * getModel() to BGCheckTreeModel and delegates to it, so the model must not be replaced by another
 * type. Toggling goes through the model's setChecked, which fires a node-changed event so the row
 * is repainted.
 */
package ru.seltevo.common.client.tree;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.TreeNode;

/**
 * Дерево с возможностью отмечать узлы.
 *
 */
public class BGUCheckTree<N extends Id & TreeNode<N>> extends JTree {

    public BGUCheckTree(BGCheckTreeModel<N> model) {
        // This is assigned before setModel because the model's setData and setRoot call repaint
        // and invalidate on this field.
        model.tree = this;

        // The renderer gets the same model instance, so the check state it draws is the state that
        // setChecked changes.
        setCellRenderer(new CheckTreeCellRenderer<N>(model));

        setModel(model);

        CheckTreeInputListener checkTreeInputListener = new CheckTreeInputListener();
        addKeyListener(checkTreeInputListener);
        addMouseListener(checkTreeInputListener);
    }

    /**
     *
     * @param classN
     */
    public BGUCheckTree(Class<N> classN) {
        // The node class name becomes the model's name.
        this(new BGCheckTreeModel<N>(classN.getName(), classN));
    }

    /**
     *
     * @param classN
     * @param cascadeChecks каскадное определение состояния при выделении узла дерева.
     */
    public BGUCheckTree(Class<N> classN, boolean cascadeChecks) {
        this(new BGCheckTreeModel<N>(classN.getName(), classN, cascadeChecks));
    }

    /**
     * Получить список выделенных узлов.
     */
    public Set<Integer> getChecked() {
        return ((BGCheckTreeModel<N>) getModel()).getChecked();
    }

    /**
     * Выделить узел.
     *
     * @param nodeId
     * @param checked
     */
    public void setChecked(int nodeId, boolean checked) {
        ((BGCheckTreeModel<N>) getModel()).setChecked(nodeId, checked);
    }
    /**
     * Выделить узел.
     *
     * @param nodeId
     * @param checked
     */
    public void setChecked(N nodeId, boolean checked) {
        ((BGCheckTreeModel<N>) getModel()).setChecked(nodeId, checked);
    }

    /**
     * Установить список выделенных узлов.
     *
     * @param checked
     */
    public void setChecked(Set<Integer> checked) {
        ((BGCheckTreeModel<N>) getModel()).setChecked(checked);
    }

    /**
     * Проверить узел.
     *
     * @param node
     *
     */
    public boolean isChecked(N node) {
        return ((BGCheckTreeModel<N>) getModel()).isChecked(node);
    }

    /**
     * Установить данные.
     *
     * @param root
     */
    public void setData(N root) {
        ((BGTreeModel<N>) getModel()).setData(root);
    }

    /**
     * Установить данные.
     *
     * @param root
     * @param checked
     */
    public void setData(N root, Set<Integer> checked) {
        ((BGCheckTreeModel<N>) getModel()).setData(root, checked);
    }

    /**
     * Раскрывает ветки дерева до уровня не содержащего только узлы типа leaf
     */
    public void expand() {

        // The path buffer starts with 20 slots at depth 0. expandRecursive grows it when the tree
        // is deeper.
        expandRecursive(getModel().getRoot(), new Object[20], 0);

    }

    private void expandRecursive(Object root, Object[] path, int i) {

        TreeModel model = getModel();

        // When depth i reaches the buffer length, the buffer grows by exactly one slot. For
        // example, at i = 20 with length 20 it is copied to length 21. The grown copy is passed
        // only to deeper calls.
        if (i >= path.length)
            path = Arrays.copyOf(path, i + 1);
        path[i] = root;

        // A node is expanded at most once, and only when at least one child is a leaf. Branch
        // children are recursed into instead. For root → A → {leaf x, branch B → leaf y}, the
        // calls expand [root, A] and then [root, A, B]. expandPath also makes the ancestors
        // visible.
        int childCount = model.getChildCount(root);
        boolean listExpanded = false;

        for (int chk = 0; chk < childCount; chk++) {
            Object object = model.getChild(root, chk);

            if (model.isLeaf(object) ) {
                if (!listExpanded) {
                    listExpanded = true;
                    // An anonymous subclass is needed because the TreePath constructor that takes
                    // a length is protected. It reads only the first i + 1 entries, so entries
                    // left by deeper calls beyond index i are ignored.
                    TreePath tpath = new TreePath(path, i + 1) {};

                    expandPath(tpath);
                }
            } else {
                expandRecursive(object, path, i + 1);
            }
        }
    }

    /**
     * Обработка действия пользователя над узлами дерева.
     *
     */
    private final class CheckTreeInputListener extends MouseAdapter implements KeyListener {

        /**
         * Выполняет выбор узла, если нажат либо пробел, либо Enter
         */
        @Override
        public final void keyReleased(KeyEvent e) {
            // The node is toggled on key release, not on key press or typing, both of which are
            // empty.
            int key = e.getKeyCode();
            if (key == KeyEvent.VK_SPACE || key == KeyEvent.VK_ENTER) {
                // This is null when no row is selected, and then nothing changes.
                N node = (N) getLastSelectedPathComponent();
                if (node != null) {
                    setChecked(node, !isChecked(node));
                }
            }
        }

        @Override
        public void keyPressed(KeyEvent e) {
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }

        /**
         * Ставит либо убирает выбор узла, если по нему щелкнуть кнопкой мыши
         */
        @Override
        public void mouseReleased(final MouseEvent event) {
            int x = event.getX();
            int y = event.getY();
            // Outside any row this gives -1, and getPathForRow then yields null, so clicks on
            // empty space are ignored.
            int row = getRowForLocation(x, y);
            TreePath path = getPathForRow(row);
            if (path != null) {
                // Only the left button toggles. A click anywhere on the row counts, not just on
                // the check box.
                if (SwingUtilities.isLeftMouseButton(event)) {
                    N node = (N) path.getLastPathComponent();
                    setChecked(node, !isChecked(node));
                }
            }
        }
    }
}
