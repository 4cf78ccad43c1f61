/*
 * Stores two optional dates and returns them as Calendars on request.
 */
package ru.seltevo.common.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Период из двух дат; null - период открыт с этой стороны.
 */
public class Period
    implements Serializable
{
	private Date dateFrom;
	private Date dateTo;

	public Period()
	{
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( final Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( final Date dateTo )
	{
		this.dateTo = dateTo;
	}

	public Calendar getDateFromCalendar()
	{
		return toCalendar( dateFrom );
	}

	public Calendar getDateToCalendar()
	{
		return toCalendar( dateTo );
	}

	private static Calendar toCalendar( final Date date )
	{
		if( date == null )
		{
			return null;
		}
		// A new Calendar in the default time zone and locale is built on each call, so changing it
		// leaves the Period unchanged; a null date gives null.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime( date );
		return calendar;
	}
}
