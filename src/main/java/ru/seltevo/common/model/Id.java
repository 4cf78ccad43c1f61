/*
 * Base for objects identified by an int id, with id-based equality and static helpers that turn
 * collections of such objects into id maps, sets and lists. The id is written to XML once, as an
 * attribute through getId, since the field itself is transient.
 */
package ru.seltevo.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Базовый класс бизнес-объектов, имеющих первичный ключ типа integer.
 */
@XmlType( name = "id" )
public class Id
    implements Serializable, Idable
{
	@XmlTransient
	protected int id;

	public Id()
	{
	}

	/**
	 * Создание бизнес-объекта на основе идентификационного номера. 
	 */
	protected Id( final int id )
	{
		this.id = id;
	}

	@XmlAttribute
	@Override
	public int getId()
	{
		return id;
	}

	public void setId( final int id )
	{
		this.id = id;
	}

	@Override
	public int hashCode()
	{
		// The hash is the id itself, consistent with equals, which compares only ids.
		return id;
	}

	@Override
	public boolean equals( final Object obj )
	{
		if( this == obj )
		{
			return true;
		}

		if( obj == null )
		{
			return false;
		}

		// Objects must be of exactly the same class, so an Id with id 5 and a LogEntry with id 5
		// are not equal, nor are two different subclasses sharing an id.
		if( getClass() != obj.getClass() )
		{
			return false;
		}

		final Id other = (Id)obj;

		if( id != other.id )
		{
			return false;
		}

		return true;
	}

	public static <K extends Id> Map<Integer, K> newMap( final List<K> list )
	{
        // The map is presized at the list size plus 10. When two items share an id, the later one
        // in the list replaces the earlier. RandomAccess lists are walked by index, others with an
        // iterator.
        final Map<Integer, K> map = new HashMap<Integer, K>( list.size() + 10 );

        if( list instanceof RandomAccess )
        {
            final int size = list.size();

            for( int i = 0; i < size; i++ )
            {
                final K item = list.get( i );
                map.put( item.getId(), item );
            }
        }
        else
        {
            for( final K item : list )
            {
                map.put( item.getId(), item );
            }
        }

        return map;
    }

	/**
	 * Создание множества идентификаторов из массива бизнес-объектов с уникальным идентификатором
	 */
	public static <K extends Id> Set<Integer> newIdSet( K[] array )
	{
		// Duplicate ids collapse into one entry, so an array with ids 3, 3 and 7 gives a set of
		// two; every element must be non-null.
		final Set<Integer> idSet = new HashSet<Integer>( array.length );

		for( final K item : array )
		{
			idSet.add( item.getId() );
		}

		return idSet;
	}

	/**
	 * Создание множества идентификаторов из перечислениия бизнес-объектов с уникальным идентификатором
	 */
	public static Set<Integer> newIdSet( final Collection<? extends Id> idCol )
	{
		final Set<Integer> idSet = new HashSet<Integer>( idCol.size() );

		for( final Id id : idCol )
		{
			idSet.add( id.getId() );
		}

		return idSet;
	}
	
	/**
     * Создание множества идентификаторов из 1 бизнес-объекта с уникальным идентификатором
     */
    public static <K extends Id> Set<Integer> newIdSet( K id )
    {
        final Set<Integer> idSet = new HashSet<Integer>( 1 );
        idSet.add( id.getId() );
        return idSet;
    }

	/**
	 * Создание множества идентификаторов из перечислениия бизнес-объектов с уникальным идентификатором
	 */
	public static Set<Integer> newIdSet( List<? extends Id> idList )
	{
        // A List argument picks this overload over the Collection one, which gives RandomAccess
        // lists the index loop.
        final Set<Integer> idSet = new HashSet<Integer>( idList.size() );

        if( idList instanceof RandomAccess )
        {
            final int size = idList.size();

            for( int i = 0; i < size; i++ )
            {
                final Id item = idList.get( i );
                idSet.add( item.getId() );
            }
        }
        else
        {
            for( final Id item : idList )
            {
                idSet.add( item.getId() );
            }
        }

        return idSet;
    }

	/**
	 * Создание списка идентификаторов из перечислениия бизнес-объектов
	 */
	public static List<Integer> newIdList( final Collection<? extends Id> objects )
	{
		// Unlike the set helpers, the list keeps order and duplicates.
		final List<Integer> idList = new ArrayList<Integer>( objects.size() );

		for( final Id o : objects )
		{
			idList.add( o.getId() );
		}

		return idList;
	}
	
    public String toString()
	{
		StringBuilder sb = new StringBuilder();
        
        // For id 5 this yields { "id" : 5 }.
        sb.append( "{ \"id\" : " );
        sb.append( getId() );
        sb.append( " }" );
        
        return sb.toString();
    }

}
