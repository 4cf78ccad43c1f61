/*
 * Tree-table model that finds nodes under the root, by id or by equality, and selects them in the
 * tree. Each findPath does a depth-first search from a parent node and keeps the match and its
 * ancestors. The setSelectedRows variants turn every path found into a TreePath and replace the
 * selection held by getTree()'s selection model with those paths.
 */
package ru.seltevo.common.client.treetable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.TreeNode;

/**
 * Модель данных для дерева.
 */

public abstract class BGTreeTableModel<N extends TreeNode<N>> extends DefaultBGTreeTableModel<N> implements TreeModel
{
    public BGTreeTableModel(String rootName)
    {
        super(rootName);
    }

    /**
     * Конструктор класса BGTreeTableModel
     *
     * @param name название модели
     * @param clazz класс TreeNode для которого используется дерево
     */
    public BGTreeTableModel(String name, Class<N> clazz)
    {
        super(name, clazz);
    }

    /**
     * Children are read from the node itself, so any object passed here must be a TreeNode.
     */
    @Override
    protected final List<N> getChildren(Object data)
    {
        return ((TreeNode<N>)data).getChildren();
    }

    /**
     * Returns the nodes from parent down to the first node whose id equals searchId, or an empty
     * array when none matches; for root R with child A whose child B has id 7, the result is [R,
     * A, B].
     */
    protected <I extends TreeNode<I>> I[] findPath(int searchId, I parent)
    {
        List<I> list = new ArrayList<>();

        collectPathById(searchId, list, parent);
        // collectPathById appends the match first and then each ancestor as the recursion unwinds,
        // giving [B, A, R], so the list is reversed into root-first order.
        Collections.reverse(list);

        // The array's component type is the runtime class of parent, so every node on the path
        // must be an instance of that class.
        @SuppressWarnings("unchecked")
        I[] array = list.toArray((I[]) Array.newInstance(parent.getClass(), list.size()));
        return array;
    }

    private <I extends TreeNode<I>> boolean collectPathById(int searchId, List<I> list, I data)
    {
        // Every visited node is cast to Id; setSelectedRows(Set) checks clazz against Id before
        // any search reaches this cast.
        if (((Id) data).getId() == searchId)
        {
            list.add(data);
            return true;
        }

        List<I> childrens = data.getChildren();
        if (childrens != null)
        {
            int size = childrens.size();
            // The search stops at the first child subtree that contains a match, so later nodes
            // with the same id are never found.
            for (int i = 0; i < size; i++)
                if (collectPathById(searchId, list, childrens.get(i)))
                {
                    list.add(data);
                    return true;
                }
        }
        return false;
    }

    protected <I extends TreeNode<I>> I[] findPath(I searchData, I parent)
    {
        List<I> list = new ArrayList<I>();

        collectPath(searchData, list, parent);
        Collections.reverse(list);
        // Matching uses equals, and the array type comes from clazz rather than from parent's
        // class.
        return list.toArray((I[]) Array.newInstance(clazz, list.size()));
    }

    private <I extends TreeNode<I>> boolean collectPath(I searchData, List<I> list, I data)
    {
        if (data.equals(searchData))
        {
            list.add(data);
            return true;
        }

        List<I> childrens = data.getChildren();
        if (childrens != null)
        {
            int size = childrens.size();
            for (int i = 0; i < size; i++)
                if (collectPath(searchData, list, childrens.get(i)))
                {
                    list.add(data);
                    return true;
                }
        }
        return false;
    }

    /**
     * Выбор активного узла в дереве.
     *
     * @param data       данные
     */
    public void setSelectedRow(N data)
    {
        setSelectedRows(Collections.singletonList(data));
    }

    /**
     * Выбор активного узла в дереве.
     *
     * @param id ИД узла
     */
    public void setSelectedRow(Integer id)
    {
        setSelectedRows(Collections.singleton(id));
    }

    /**
     * Выбор активных узлов в дереве.
     *
     * @param dataList       данные
     */
    @SuppressWarnings("unchecked")
    public void setSelectedRows(List<N> dataList)
    {
        TreeSelectionModel selectionModel = getTree().getSelectionModel();

        // The selection is cleared before searching, so a list in which no node is found leaves
        // nothing selected.
        selectionModel.clearSelection();

        List<TreePath> list = new ArrayList<TreePath>();
        for(N node : dataList) {
            Object[] path = findPath(node, (N) root);
    
            // A node that is not found under root gives an empty path and is skipped, while the
            // other nodes are still selected.
            if (path.length > 0)
            {
                list.add(new TreePath(path));
            }
        }
        if(list.size() > 0) {
            selectionModel.setSelectionPaths((TreePath[])list.toArray(new TreePath[list.size()]));
        }
    }
    
    /**
     * Выбор активных узлов в дереве.
     *
     * @param idList       Set идентификаторов данных
     */
    @SuppressWarnings("unchecked")
    public void setSelectedRows(Set<Integer> idList)
    {
        // Node classes that do not implement Id cannot be selected by id.
        if(!Id.class.isAssignableFrom(clazz)) {
            throw new IllegalStateException();
        }
        TreeSelectionModel selectionModel = getTree().getSelectionModel();
        selectionModel.clearSelection();
        List<TreePath> list = new ArrayList<TreePath>();
        for(Integer id : idList) {
            Object[] path = findPath(id.intValue(), (N) root);
    
            if (path.length > 0)
            {
                list.add(new TreePath(path));
            }
        }
        if(list.size() > 0) {
            selectionModel.setSelectionPaths((TreePath[])list.toArray(new TreePath[list.size()]));
        }
    }
}
