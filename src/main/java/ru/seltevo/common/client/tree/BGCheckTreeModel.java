package ru.seltevo.common.client.tree;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.TreeNode;

/**
 * Модель дерева.
 *
 */
public class BGCheckTreeModel<N extends Id & TreeNode<N>> extends BGTreeModel<N> {
    private boolean cascadeChecks = false;
    private Set<Integer> checkedIds = new HashSet<Integer>();

    /**
     *
     * @param name
     */
    public BGCheckTreeModel(String name) {
        super(name);
    }

    /**
     *
     * @param name
     * @param classN
     */
    public BGCheckTreeModel(String name, Class<N> classN) {
        super(name, classN);
    }

    /**
     *
     * @param name
     * @param classN
     * @param cascadeChecks каскадное определение состояния при выделении узла дерева.
     */
    public BGCheckTreeModel(String name, Class<N> classN, boolean cascadeChecks) {
        super(name, classN);
        this.cascadeChecks = cascadeChecks;
    }

    /**
     *
     * @param nodeId
     */
    public boolean isChecked(N nodeId) {
        // An explicitly stored id counts as checked whatever the cascade setting.
        if (checkedIds.contains(nodeId.getId())) {
            return true;
        }
        // In cascade mode a node counts as checked when every child does, recursively. A non-null
        // but empty child list also yields true, because no unchecked child is found.
        if (cascadeChecks && getChildren(nodeId) != null) {
            //если дети не включены и есть дети - связанные выбором в узлах ->..
            for (Id child : getChildren(nodeId)) {
                //при невыделенности хоть одного потомка - состояние
                //родителя  считаем - не выделен.
                if (!isChecked((N) child)) {
                    return false;
                }
            }
            //все дети не невыделенны, кажется все они выделенны =>
            //состояние узла можно считать выделенным.
            return true;
        }

        return false;
    }

    /**
     * Returns true only if the set changed; adding an id already present or removing an absent one
     * gives false.
     */
    private boolean setIdChecked(int id, boolean checked) {
        if (checked) {
            return checkedIds.add(new Integer(id));
        } else {
            return checkedIds.remove(new Integer(id));
        }
    }

    /**
     * Walks the whole subtree and reports whether any id changed, so the caller can fire a single
     * event. The ids of the children's parent are not touched here.
     */
    private boolean setNodesChecked(List<N> children, boolean checked) {
        boolean changed = false;
        for (N element : children) {
            int currentId = ((Id) element).getId();
            if (setIdChecked(currentId, checked)) {
                changed = true;
            }
            if (!isLeaf(element)) {
                changed |= setNodesChecked(((TreeNode<N>) element).getChildren(), checked);
            }
        }
        return changed;
    }

    /**
     * Изменить состояние выделения.
     *
     * @param nodeId
     * @param checked
     */
    public void setChecked(N nodeId, boolean checked) {
        boolean changed = false;
        // In cascade mode a branch's own id is not stored; only its descendants' ids are, and
        // isChecked derives the branch state from them.
        if (cascadeChecks && !isLeaf(nodeId)) {
            changed |= setNodesChecked(((TreeNode<N>) nodeId).getChildren(), checked);
            if (!checked) {
                changed |= setIdChecked(((Id) nodeId).getId(), false);
            }
        } else {
            changed = setIdChecked(((Id) nodeId).getId(), checked);
        }

        if (changed) {
            // The event fires only on a real change and covers the path from the root to this
            // node.
            TreeNode<N>[] path = findPath((N) nodeId, (N) this.root);
            if (path.length > 0) {
                fireTreeNodesChanged(this, path, null, null);
            }
        }
    }

    /**
     * Изменить состояние выделения.
     *
     * @param nodeId
     * @param checked
     */
    public void setChecked(int nodeId, boolean checked) {
        // The node is looked up by id from the root; an id not found in the tree changes nothing.
        // Unlike the node overload, this one stores the branch's own id as well as its
        // descendants' ids.
        N[] path = findPath(nodeId, (N) this.root);
        if (path.length > 0) {
            boolean changed = setIdChecked(nodeId, checked);

            if (cascadeChecks && !isLeaf(path[path.length - 1])) {
                changed |= setNodesChecked(((TreeNode<N>) path[path.length - 1]).getChildren(), checked);
            }

            if (changed) {
                fireTreeNodesChanged(this, path, null, null);
            }
        }
    }

    /**
     * Установить список выделенных узлов.
     *
     * @param checked
     */
    public void setChecked(Set<Integer> checked) {
        // The contents are replaced rather than the set itself, so a set already returned by
        // getChecked stays live.
        this.checkedIds.clear();
        this.checkedIds.addAll(checked);

        if (this.root != null) {
            fireTreeStructureChanged(this, new Object[] { root }, null, null);
        }
    }

    /**
     * Установить данные.
     *
     * @param root
     * @param checked
     */
    public void setData(N root, Set<Integer> checked) {
        this.root = root;
        this.checkedIds.clear();
        this.checkedIds.addAll(checked);

        // The tree must already be attached.
        fireTreeStructureChanged(this, root == null ? null : new Object[] { root }, null, null);
        tree.repaint();
        tree.invalidate();
    }

    /**
     * Получить состояние выделения.
     *
     */
    public Set<Integer> getChecked() {
        // Returns the internal set itself; changes made through it alter checked state without
        // firing any event.
        return this.checkedIds;
    }

    @Override
    public Icon getIcon(N node) {
        return super.getIcon(node);
    }
}
