package ru.seltevo.common.model;

/**
 * Элемент списка (например, перечисления) с идентификатором.
 */
public interface ListItem
    extends Idable
{
}
