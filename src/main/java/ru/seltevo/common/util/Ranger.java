package ru.seltevo.common.util;

/**
 * Даёт границы диапазона R в значениях C.
 */
public interface Ranger<R, C>
{
	public C getMinValue( R range );

	public C getMaxValue( R range );
}
