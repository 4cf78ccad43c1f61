/*
 * Parses a list of numeric prefix ranges, optionally preceded by a common prefix and "|", and
 * checks whether a string starts with one of them. The constructor splits the entries on ";" or
 * ",", strips whitespace, and accepts a number or "from-to" whose two ends have the same digit
 * count. That digit count becomes the range's prefixLength, and malformed input throws
 * BGException. checkPrefixWithResult first compares the common prefix, then tests the ranges in
 * source order against the leading digits of the rest. It reports whether one matched and how many
 * characters matched.
 */
package seltevo.billing.common;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class RangeParser
{
	private long prefix;
	/**
	 * Index of "|" in the source, which is also the number of characters the common prefix
	 * occupies in a checked value. A value of 0 or less means there is no common prefix.
	 */
	private int prefixSeparatorIndex;

	private static class Range
	{
		public long from;
		public long to;
		public int prefixLength;
	}
	
	private List<Range> ranges = new ArrayList<>();
	
	public RangeParser( String source ) throws BGException
	{
		ranges.clear();
		
		prefixSeparatorIndex = source.indexOf( "|" );
		if( prefixSeparatorIndex > 0 )
		{
			try
			{
				prefix = Long.parseLong( source.substring( 0, prefixSeparatorIndex ) );
			}
			catch( Exception e )
			{
				throw new BGException( "Неверный единый префикс: " + source.substring( 0, prefixSeparatorIndex ) );
			}
			
			// For "7|900-999" the prefix is 7, the index is 1, and parsing continues on "900-999".
			source = source.substring( prefixSeparatorIndex + 1 );
		}
		
		StringTokenizer st = new StringTokenizer( source, ";,"  );
		
		while( st.hasMoreTokens() )
		{
			String e = st.nextToken().trim().replaceAll( "\\s", "" );
			Range range = new Range();
			int s = 0;
			int i = e.indexOf( "-" );
			
			if( i > 0 )
			{
				// range
				try
				{
					String fromString = e.substring( 0, i ).trim();
					String toString = e.substring( i + 1 ).trim();
					// s and i are reused to hold the digit counts of both ends. "900-1000" is
					// rejected because 3 differs from 4.
					s = fromString.length();
					i = toString.length();
					
					range.from = Long.parseLong( fromString );
					range.to = Long.parseLong( toString );
				}
				catch( Exception e2 )
				{
					throw new BGException( "Ошибка разбора диапазона: " + e );
				}
			}
			else
			{
				try
				{
					range.from = range.to = Long.parseLong( e );
					i = s = e.length();
				}
				catch( Exception e2 )
				{
					throw new BGException( "Ошибка парсинга префикса: " + e );
				}
			}
			
			if( s != i )
				throw new BGException( "Не совпадают длины префкисов: " + e );

			// The length counts text digits, so "0900-0999" has length 4 but holds the values 900
			// to 999.
			range.prefixLength = s;
			
			if( range.from > range.to )
				throw new BGException( "Конец диапазона меньше начала: " + e );
			
			ranges.add( range );
		}
	}
	
	public static class CheckResult
	{
		public boolean result;
		public int length;
	}
	
	public boolean checkPrefix( String phone )
	{
		return checkPrefixWithResult( phone ).result;
	}

	public CheckResult checkPrefixWithResult( String value )
	{
		// true if all premises confirmed
		
		CheckResult result = new CheckResult();
		result.result = false;
		
		if( prefixSeparatorIndex > 0 )
		{
			// The value must be longer than the common prefix. With "79001234567", "7" equals 7,
			// the rest is "9001234567" and length becomes 1.
			if( prefixSeparatorIndex < value.length() )
			{
				String prefix = value.substring( 0, prefixSeparatorIndex );
				value = value.substring( prefixSeparatorIndex );
				result.result = ( Utils.parseLong( prefix ) == this.prefix );
				result.length += prefixSeparatorIndex;
			}
			else
			{
				// result = false
			}
		}
		else
		{
			// result = true
			result.result = true;
		}
		
		if( result.result )
		{
			// Reset so that the method returns false when no range matches.
			result.result = false;

			// single prefix if result->length > 0

			long v = 0;
			// cv and l cache the last parsed leading number and its length, so consecutive ranges
			// of equal prefixLength reuse it. l starts at 0, and that matches no range because
			// each prefixLength is at least 1.
			long cv = 0;
			int l = 0;
			for( Range range : ranges )
			{
				// Ranges longer than the remaining value are skipped, not failed.
				if( range.prefixLength > value.length() )
					continue;
				
				if( range.prefixLength == l )
				{
					v = cv;
				}
				else
				{
					v = Utils.parseLong( value.substring( 0, range.prefixLength ) );
					cv = v;
					l = range.prefixLength;
				}
				
				result.result = ( v >= range.from && v <= range.to );
				if( result.result )
				{
					// The length combines the common prefix and the range. "9001234567" matches
					// 900-999 for a total of 1 + 3 = 4.
					result.length += range.prefixLength;
					// The first match in source order wins, so entry order matters when ranges of
					// different lengths overlap.
					break;
				}
			}
		}
		
		return result;
	}

}
