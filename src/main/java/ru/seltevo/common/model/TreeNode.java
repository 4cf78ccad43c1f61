/*
 * Lets tree code ask any node for its child nodes of the same type N.
 */
package ru.seltevo.common.model;

import java.util.List;

/**
 * Узел дерева.
 */
public interface TreeNode<N>
{
	public List<N> getChildren();
}
