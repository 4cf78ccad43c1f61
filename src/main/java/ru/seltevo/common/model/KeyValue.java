/*
 * A mutable map entry that JAXB maps through its two fields. Equality and hashing follow the
 * Map.Entry contract, so it equals any other entry that has the same key and value.
 */
package ru.seltevo.common.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пара ключ-значение.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class KeyValue<K, V>
    implements Map.Entry<K, V>, Serializable
{
	protected K key;
	protected V value;

	public KeyValue()
	{
	}

	public KeyValue( final K key, final V value )
	{
		this.key = key;
		this.value = value;
	}

	@Override
	public K getKey()
	{
		return key;
	}

	@Override
	public V getValue()
	{
		return value;
	}

	@Override
	public V setValue( final V value )
	{
		final V old = this.value;
		this.value = value;
		return old;
	}

	@Override
	public boolean equals( final Object obj )
	{
		if( !(obj instanceof Map.Entry) )
		{
			return false;
		}
		final Map.Entry<?, ?> e = (Map.Entry<?, ?>)obj;
		return Objects.equals( key, e.getKey() ) && Objects.equals( value, e.getValue() );
	}

	@Override
	public int hashCode()
	{
		// The XOR of the two hashes is the Map.Entry definition, so hashes match other entry
		// types; a null key or value hashes as 0.
		return Objects.hashCode( key ) ^ Objects.hashCode( value );
	}

	@Override
	public String toString()
	{
		return key + "=" + value;
	}
}
