package ru.seltevo.common.client;

/**
 * Marker of a container whose actions build the popup menu of the tables inside it. Panels do not
 * search inside a GroupParent for their actions.
 */
public interface GroupParent
{
}
