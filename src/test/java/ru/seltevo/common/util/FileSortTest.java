/*
 * Compares FileSort's output with Collections.sort over the same 25002 values, iterating twice to
 * show the result can be read again. After recycle the sort is empty and can be filled anew.
 */
package ru.seltevo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class FileSortTest
{
	/** More values than one memory chunk spill into sorted run files and come back merged, twice. */
	@Test
	public void sortsBeyondChunk()
		throws Exception
	{
		// A small second argument compared with the 25000 values added below.
		FileSort<Integer> sort = new FileSort<Integer>( Integer::compare, 100 );
		// A fixed seed makes the input, and any failure, repeatable.
		Random random = new Random( 1 );
		List<Integer> expected = new ArrayList<Integer>();
		for( int i = 0; i < 25000; i++ )
		{
			int value = random.nextInt( 1000000 );
			expected.add( value );
			sort.add( value );
		}
		// Values below and above the random range 0..999999 check that the extremes come out first
		// and last.
		List<Integer> more = Arrays.asList( -1, 2000000 );
		sort.addAll( more );
		expected.addAll( more );
		Collections.sort( expected );

		for( int pass = 0; pass < 2; pass++ )
		{
			List<Integer> result = new ArrayList<Integer>();
			for( Integer value : sort )
			{
				result.add( value );
			}
			assertEquals( expected, result );
		}

		sort.recycle();
		assertFalse( sort.iterator().hasNext() );
		sort.add( 3 );
		sort.add( 1 );
		// Comparing the Integer with an int literal unboxes it, so this is a numeric check that
		// the smaller of 3 and 1 comes first.
		assertTrue( sort.iterator().next() == 1 );
	}
}
