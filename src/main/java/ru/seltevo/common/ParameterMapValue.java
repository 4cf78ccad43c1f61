/*
 * Reads one key once at construction; value(default) substitutes the default when that read gave
 * null.
 */
package ru.seltevo.common;

public class ParameterMapValue   {	
	private String storedValue;

	public ParameterMapValue(ParameterMap parameterMap, String value) {
		this.storedValue = parameterMap.get(value,null);
	}
	
	public String value( String defaultValue )	{
		return storedValue != null ? storedValue : defaultValue;
	}	
	public String value()	{
		return value( null );
	}
}
