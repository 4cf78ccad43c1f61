package ru.seltevo.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Функции работы с датами и временем.
 */
public class TimeUtils
{
	/**
	 * Форматирует дату по шаблону SimpleDateFormat; null даёт null.
	 */
	public static String format( Date date, String pattern )
	{
		return date != null ? new SimpleDateFormat( pattern ).format( date ) : null;
	}

	/**
	 * Разбирает дату по шаблону; пустая или неверная строка даёт null.
	 */
	public static Date parseDate( String value, String pattern )
	{
		return parseDate( value, new SimpleDateFormat( pattern ) );
	}

	public static Date parseDate( String value, DateFormat format )
	{
		if( Utils.isBlankString( value ) )
		{
			return null;
		}
		try
		{
			return format.parse( value );
		}
		catch( ParseException e )
		{
			return null;
		}
	}

	public static Calendar parseCalendar( String value, DateFormat format )
	{
		Date date = parseDate( value, format );
		if( date == null )
		{
			return null;
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTime( date );
		return calendar;
	}

	/**
	 * Разбирает дату в формате dd.MM.yyyy.
	 */
	public static Date convertStringToDate( String value )
	{
		return parseDate( value, "dd.MM.yyyy" );
	}

	/**
	 * true, если день date1 раньше дня date2; null - дата не задана, тогда false.
	 */
	public static boolean dateBefore( Date date1, Date date2 )
	{
		if( date1 == null || date2 == null )
		{
			return false;
		}
		return toLocalDate( date1 ).isBefore( toLocalDate( date2 ) );
	}

	private static LocalDate toLocalDate( Date date )
	{
		return convertDateToLocalDateTime( date ).toLocalDate();
	}

	public static Calendar convertLocalDateTimeToCalendar( LocalDateTime value )
	{
		if( value == null )
		{
			return null;
		}
		return GregorianCalendar.from( value.atZone( ZoneId.systemDefault() ) );
	}

	public static LocalDateTime convertDateToLocalDateTime( Date date )
	{
		if( date == null )
		{
			return null;
		}
		return LocalDateTime.ofInstant( Instant.ofEpochMilli( date.getTime() ), ZoneId.systemDefault() );
	}
}
