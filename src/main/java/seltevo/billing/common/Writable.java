package seltevo.billing.common;

import java.io.IOException;

/**
 * Базовый класс для записи объектов заданного типа
 */
public abstract class Writable
{
	private final Class< ? > type;
	
	public Writable( Class< ? > type )
	{
		this.type = type;
	}

	/**
	 * Проверка типа объекта
	 */
	public void write( Object object ) throws IOException
	{
		// Subclasses check through this call. It also rejects null, since isInstance is false for
		// null.
		if( !type.isInstance( object ) )
			throw new IllegalArgumentException();
	}

	public Class< ? > getWriterClass()
	{
		return type;
	}

}
