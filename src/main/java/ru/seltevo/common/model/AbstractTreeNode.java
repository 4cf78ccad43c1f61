/*
 * Base for tree nodes that carry an id and title from IdTitle, a parent id and a child list. The
 * list is written to XML through the getter as a children element holding child elements, while
 * the fields themselves are excluded. toList flattens the tree depth-first, each node before its
 * children in list order.
 */
package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;

public abstract class AbstractTreeNode<N extends AbstractTreeNode<N>>
    extends IdTitle
    implements Node<N>
{
    /**
     * Дочерние узлы
     */
    @XmlTransient
    protected List<N> children;

    @XmlTransient
    protected int parentId;

    /**
     * Дочерние узлы
     */
    @XmlElementWrapper(name = "children")
    @XmlElements({
      @XmlElement(name = "child")
    })
    @Override
    public List<N> getChildren()
    {
        return children;
    }

    @Override
    public void setChildren( final List<N> children )
    {
        this.children = children;
    }

    /**
     * Идентификатор родительского узла.
     */
    @XmlAttribute
    @Override
    public int getParentId()
    {
        return parentId;
    }

    public void setParentId( final int parentId )
    {
        this.parentId = parentId;
    }

    /**
     * Создаёт линейное представление данного дерева.
     */
    @SuppressWarnings("unchecked")
    public List<N> toList()
    {
        final List<N> list = new ArrayList<N>();

        collectNodes( this, list );

        return list;
    }

    @SuppressWarnings("unchecked")
    private void collectNodes( final AbstractTreeNode<N> n, final List<N> list )
    {
        // Each node is cast to N, so toList requires every node in the tree to really be an N. For
        // A with children B (holding D) and C, the result is [A, B, D, C]; a null or empty child
        // list marks a leaf.
        list.add( (N)n );

        final List<N> children = n.getChildren();

        if( children != null && !children.isEmpty() )
        {
            for( final AbstractTreeNode<N> child : children )
            {
                collectNodes( child, list );
            }
        }
    }
}
