/*
 * Immutable pair of two references; equals is not overridden, so pairs compare by identity.
 */
package ru.seltevo.common.model;

/**
 * Пара значений.
 */
public class Pair<F, S>
{
	private final F first;
	private final S second;

	public Pair( final F first, final S second )
	{
		this.first = first;
		this.second = second;
	}

	public F getFirst()
	{
		return first;
	}

	public S getSecond()
	{
		return second;
	}
}
