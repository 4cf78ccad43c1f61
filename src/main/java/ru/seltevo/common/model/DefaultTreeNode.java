/*
 * Tree node with an id and title whose default child list is null, so an ordinary node is a leaf.
 * The nested Root node has id 0 and holds the list of top-level nodes.
 */
package ru.seltevo.common.model;

import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

public abstract class DefaultTreeNode
    extends IdTitle
    implements TreeNode<DefaultTreeNode>
{
    public DefaultTreeNode()
    {      
    }

    public DefaultTreeNode( final int id, final String title )
    {
        super( id, title );
    }

    /**
     * Корневой узел дерева, предок данных узлов.
     */
    public final static class Root
        extends DefaultTreeNode
    {
        private List<DefaultTreeNode> children;

        /**
         * Создание корневого узла.
         * 
         * @param title
         *            заголовок корневого узла
         * @param children
         *            дочерние узлы
         */
        public Root( final String title, final List<? extends DefaultTreeNode> children )
        {
            super( 0, title );

            // The caller's list is kept as is, not copied, and viewed as a list of
            // DefaultTreeNode.
            this.children = (List<DefaultTreeNode>)children;
        }

        /**
         * Дочерние узлы
         */
        @XmlTransient
        public List<DefaultTreeNode> getChildren()
        {
            return children;
        }
    }

    /**
     * Дочерние узлы
     */
    @XmlTransient
    @Override
    public List<DefaultTreeNode> getChildren()
    {
        // Children are XML-transient here and in Root, so they never appear in the XML form.
        return null;
    }

}
