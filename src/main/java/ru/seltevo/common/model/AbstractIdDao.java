package ru.seltevo.common.model;

import java.sql.Connection;
import java.util.Date;

/**
 * Базовый класс для доступа к данным на основе Id.
 */
public abstract class AbstractIdDao<B extends Id>
	extends ru.seltevo.common.dao.AbstractIdDao<B>
{
	/**
	 * Forwards both constructors unchanged to ru.seltevo.common.dao.AbstractIdDao and adds no
	 * behavior.
	 */
	public AbstractIdDao( Connection con, int userId, String descr, Date date )
	{
		super( con, userId, descr, date );
	}

	public AbstractIdDao( Connection con, int userId, String descr )
	{
		super( con, userId, descr );
	}
}
