/*
 * Wraps a string so toString returns it as given, null included.
 */
package ru.seltevo.bgbilling.common.bean;

public class CDATA
{
	private String value = null;

	public CDATA( String aValue )
	{
		value = aValue;
	}

	@Override
	public String toString()
	{
		return value;
	}
}
