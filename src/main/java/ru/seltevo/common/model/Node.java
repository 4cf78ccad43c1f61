package ru.seltevo.common.model;

import java.util.List;

/**
 * Узел дерева с изменяемыми дочерними узлами и ссылкой на родителя.
 */
public interface Node<N>
    extends TreeNode<N>
{
	public void setChildren( List<N> children );

	public int getParentId();
}
