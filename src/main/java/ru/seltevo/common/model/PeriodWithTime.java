/*
 * Holds two optional date-times as plain properties, with no conversions.
 */
package ru.seltevo.common.model;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Период с точностью до времени; null - период открыт с этой стороны.
 */
public class PeriodWithTime
    implements Serializable
{
	/**
	 * LocalDateTime carries no time zone, so callers decide which zone the bounds refer to.
	 */
	private LocalDateTime localDateTimeFrom;
	private LocalDateTime localDateTimeTo;

	public LocalDateTime getLocalDateTimeFrom()
	{
		return localDateTimeFrom;
	}

	public void setLocalDateTimeFrom( final LocalDateTime localDateTimeFrom )
	{
		this.localDateTimeFrom = localDateTimeFrom;
	}

	public LocalDateTime getLocalDateTimeTo()
	{
		return localDateTimeTo;
	}

	public void setLocalDateTimeTo( final LocalDateTime localDateTimeTo )
	{
		this.localDateTimeTo = localDateTimeTo;
	}
}
