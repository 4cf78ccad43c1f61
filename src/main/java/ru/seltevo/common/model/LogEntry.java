/*
 * Plain data holder extending Id with a user id and name, contract id, object id, description,
 * date and an int action code. The constants 0, 1 and 2 are the values named CREATE, UPDATE and
 * DELETE. Being an Id, two entries are equal when their ids and classes match, whatever their
 * other fields.
 */
package ru.seltevo.common.model;

import java.util.Date;

public class LogEntry
	extends Id
{
	public static final int CREATE = 0;
	public static final int UPDATE = 1;
	public static final int DELETE = 2;

	private int userId;
	private String userName;
	private int contractId;
	private String description;
	/**
	 * Nothing here limits action to the three constants; any int is stored.
	 */
	private int action;
	private int objectId;
	private Date date;

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( final int userId )
	{
		this.userId = userId;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( final int contractId )
	{
		this.contractId = contractId;
	}

	public int getAction()
	{
		return action;
	}

	public void setAction( final int action )
	{
		this.action = action;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( final String description )
	{
		this.description = description;
	}

	public void setObjectId( final int object )
	{
		this.objectId = object;
	}

	public int getObjectId()
	{
		return objectId;
	}

	public void setDate( final Date date )
	{
		this.date = date;
	}

	public Date getDate()
	{
		return date;
	}

	public void setUserName( final String userName )
	{
		this.userName = userName;
	}

	public String getUserName()
	{
		return userName;
	}
}
