/*
 * A Map that forwards every call to a replaceable backing map and exposes that map through getData
 * with an XML adapter. The default constructor backs it with a new HashMap. The other constructor
 * and setData use the given map itself, so changes through either reference show in both.
 */
package ru.seltevo.common.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.common.xml.MapAdapters;

public class DataMap<K, V> implements Map<K, V>
{
    /**
     * Must be non-null before any Map method is called, because each one dereferences it.
     */
    private Map<K, V> data;

    public DataMap()
    {
        data = new HashMap<K, V>();
    }

    public DataMap( final Map<K, V> data )
    {
        this.data = data;
    }

    @XmlJavaTypeAdapter( MapAdapters.MapAdapter.class )
    public Map<K, V> getData()
    {
        return data;
    }

    public void setData( final Map<K, V> data )
    {
        this.data = data;
    }

    @Override
    public void clear()
    {
        data.clear();
    }

    @Override
    public boolean containsKey( final Object key )
    {
        return data.containsKey( key );
    }

    @Override
    public boolean containsValue( final Object value )
    {
        return data.containsValue( value );
    }

    @Override
    public Set<java.util.Map.Entry<K, V>> entrySet()
    {
        return data.entrySet();
    }

    @Override
    public boolean equals( final Object o )
    {
        // equals, hashCode and toString are the backing map's, so a DataMap equals any Map with
        // the same entries, and a HashMap with those entries equals it too.
        return data.equals( o );
    }

    @Override
    public String toString()
    {
        return data.toString();
    }

    @Override
    public V get( final Object key )
    {
        return data.get( key );
    }

    @Override
    public int hashCode()
    {
        return data.hashCode();
    }

    @Override
    public boolean isEmpty()
    {
        return data.isEmpty();
    }

    @Override
    public Set<K> keySet()
    {
        return data.keySet();
    }

    @Override
    public V put( final K key, final V value )
    {
        return data.put( key, value );
    }

    @Override
    public void putAll( final Map<? extends K, ? extends V> m )
    {
        data.putAll( m );
    }

    @Override
    public V remove( final Object key )
    {
        return data.remove( key );
    }

    @Override
    public int size()
    {
        return data.size();
    }

    @Override
    public Collection<V> values()
    {
        return data.values();
    }

}
