package ru.seltevo.common.util;

/**
 * Условие отбора элемента.
 */
public interface Matcher<T>
{
	public boolean matched( T value );
}
