package ru.seltevo.common.model;

import java.sql.Connection;
import java.util.Date;

/**
 * Базовый класс для доступа к данным.
 * 
 * @see ru.seltevo.common.dao.AbstractDao
 */
@Deprecated
public abstract class AbstractDao<B>
	extends ru.seltevo.common.dao.AbstractDao<B>
{
	/**
	 * Forwards both constructors unchanged to ru.seltevo.common.dao.AbstractDao and adds no
	 * behavior.
	 */
	public AbstractDao( Connection con, int id, String descr )
	{
		super( con, id, descr );
	}

	public AbstractDao( Connection con, int userId, String descr, Date date )
	{
		super( con, userId, descr, date );
	}
}
