/*
 * Converts between a bit mask and its text form, where bit i stands for the number offset + i and
 * only the first count bits are used. stringToLong reads comma-separated tokens: star rules,
 * single numbers and "a-b" ranges, and ORs their bits together. longToString walks the bits
 * upward, collects runs of consecutive set bits, and has appendRange write each run as "n" or "a -
 * b". Offset and count are fixed in the constructor and shared by both directions.
 */
package seltevo.billing.common;

import java.util.StringTokenizer;

import ru.seltevo.common.Utils;

public class MaskUtils
{
	private int offset = 0;
	private int count = 1;


	public MaskUtils( int offset, int count )
	{
		this.offset = offset;
		this.count = count;
	}

	public long stringToLong( String maskValue )
	{
		long result = 0;
		StringTokenizer maskValueTokenizer = new StringTokenizer( maskValue, "," );
		while( maskValueTokenizer.hasMoreTokens() )
		{
			String currentToken = maskValueTokenizer.nextToken().trim();
			if( currentToken.startsWith( "*" ) )
			{
				int mode = 1;  //  - кратное
				int div = 1;
				StringTokenizer st = new StringTokenizer( currentToken, "/" );
				if( st.countTokens() == 2 )
				{
					mode = 1; //  кратное
					st.nextToken();
					div = Utils.parseInt( st.nextToken(), 1 );
				}

				st = new StringTokenizer( currentToken, "\\" );

				if( st.countTokens() == 2 )
				{
					mode = 2; //  не кратное
					st.nextToken();
					div = Utils.parseInt( st.nextToken(), 1 );
				}

				// A zero divisor would make the modulo below throw ArithmeticException.
				if( div == 0 )
					div = 1;

				for( int i = 0; i < count; i++ )
				{
					if( ( mode == 1 && ( ( i + offset ) % div == 0 ) ) || ( mode == 2 && ( ( i + offset ) % div != 0 ) ) )
						 result = result | (long)1 << i;
				}
			}
			else if( currentToken.length() > 0 && Character.isDigit( currentToken.charAt( 0 ) ) )
			{
				int from  = 0;
				int to    = 0;

				// A token with no "-" gives from == to. A token that fails to parse is skipped
				// without error.
				StringTokenizer rangeTokenizer = new StringTokenizer( currentToken, "-" );
				try
				{
					from = Integer.parseInt( rangeTokenizer.nextToken().trim() );
					to = from;
					if( rangeTokenizer.hasMoreTokens() )
						to = Integer.parseInt( rangeTokenizer.nextToken().trim() );
				} catch( Exception e ){ continue; }

				// The range is clipped to offset .. offset + count - 1. With offset 1 and "5-7",
				// bits 4, 5 and 6 are set.
				for( int i = Math.max( from, offset ); i <= to && i <= count + offset -1 ; i++ )
				{
					 result = result | (long)1 << i - offset;
				}
			}
		}
		return result;
	}


	public String longToString( long maskValue )
	{
		StringBuffer sb = new StringBuffer();
		// Starting at -2 means the first set bit cannot extend a run for non-negative numbers, and
		// appendRange ignores the empty run it flushes.
		int first = -2;
		int last = -2;
		for( int i = 0; i < count; i++ )
		{
			// With bits for 1, 2, 3 and 5 set and offset 1, the output is "1 - 3, 5".
			if( ( maskValue & ( (long)1 << i ) ) > 0 )
			{
				int num = offset + i;

				if( last == num - 1 )
				{
					last = num;
				}
				else
				{
					appendRange( first, last, sb, false );
					first = num;
					last = num;
				}
			}
		}

		appendRange( first, last, sb, true );

		return sb.toString();
	}

	private void appendRange( int first, int last, StringBuffer sb, boolean fin )
	{
		// A negative first means no run was started, which is how an empty mask yields "".
		if( first < 0 )
			return;

		sb.append( String.valueOf( first ) );
		// A run of one number is written without a dash. The fin flag leaves off the trailing ", "
		// after the last run.
		if( last > 0 && last > first)
		{
			sb.append( " - " );
			sb.append( String.valueOf( last ) );
		}
		if( !fin )
			sb.append( ", " );
	}
}
