package ru.seltevo.common.model;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Базовый класс менеджера для манипулирования данными 
 *
 * @deprecated вместо этого класса следует использовать {@link ru.seltevo.common.dao.AbstractDao}
 */
@Deprecated
public abstract class AbstractManager<B>
	extends ru.seltevo.common.dao.AbstractDao<B>
{
	public AbstractManager( Connection con, int userId, String descr )
	{
		super( con, userId, descr );
	}

	public AbstractManager( Connection con, int userId, String descr, Date date )
	{
		super( con, userId, descr, date );
	}

	/**
	 * Возвращает экземпляр бизнес-объекта по его идентификатору.
	 */
	@Deprecated
	public B get( final int id )
		throws BGException
	{
		// SQLException goes to processException. If that returns without throwing, the caller gets
		// null, so null is also the result after a handled database error.
		try
		{
			return getImpl( id );
		}
		catch( SQLException e )
		{
			processException( e );
			return null;
		}
	}
}
