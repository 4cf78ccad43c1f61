/*
 * Checks lookups and edits on PeriodItemSet2 through the small subclass Services, using items that
 * have an id and optional start and end dates counted in whole days from the epoch. add, update
 * and remove return arrays, which the test wraps in new Services. The source set keeps its
 * contents, as the second update on set shows by growing from 2 to 3.
 */
package ru.seltevo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class PeriodItemSet2Test
{
	/**
	 * Milliseconds per day; the L suffix on 1000 makes the final multiplication long.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	static final class Services
		extends PeriodItemSet2<PeriodItemSet2.PeriodItem>
	{
		Services( List<PeriodItemSet2.PeriodItem> list )
		{
			super( list );
		}

		Services( PeriodItemSet2.PeriodItem[] items )
		{
			super( items );
		}

		/**
		 * Supplies typed arrays of the requested size, which generic base class code cannot create
		 * itself.
		 */
		@Override
		protected PeriodItemSet2.PeriodItem[] newArray( int size )
		{
			return new PeriodItemSet2.PeriodItem[size];
		}
	}

	/** Overlapping and open periods: which ids hold at a moment and over an interval. */
	@Test
	public void overlappingPeriods()
	{
		// A null start makes the period open at the beginning, and a null end leaves it without an
		// end, as the lookups at days 7 and 100 show.
		PeriodItemSet2.PeriodItem open = new PeriodItemSet2.PeriodItem( 1, null, new Date( 10 * DAY ) );
		PeriodItemSet2.PeriodItem middle = new PeriodItemSet2.PeriodItem( 2, new Date( 5 * DAY ), new Date( 20 * DAY ) );
		PeriodItemSet2.PeriodItem late = new PeriodItemSet2.PeriodItem( 3, new Date( 30 * DAY ), null );
		Services set = new Services( Arrays.asList( open, middle, late ) );

		// At day 7 both open and middle hold, and get returns open, the first of the two.
		assertSame( open, set.get( 7 * DAY ) );
		assertSame( middle, set.get( 10 * DAY ) ); // the end date itself is excluded
		// Day 25 lies after middle ends at 20 and before late starts at 30.
		assertNull( set.get( 25 * DAY ) );
		assertEquals( new HashSet<Integer>( Arrays.asList( 1, 2 ) ), set.ids( 6 * DAY ) );
		// Days 15 to 40 overlap middle, which runs to day 20, and late, which starts at 30, but
		// not open, which ends at day 10.
		assertEquals( new HashSet<Integer>( Arrays.asList( 2, 3 ) ), set.ids( new Date( 15 * DAY ), new Date( 40 * DAY ) ) );
		assertEquals( Collections.emptySet(), set.ids( 25 * DAY ) );
		// At day 100 only late holds, because it has no end and open ended at day 10.
		assertTrue( set.contains( new Date( 100 * DAY ), Collections.singleton( 3 ) ) );
		assertFalse( set.contains( new Date( 100 * DAY ), Collections.singleton( 1 ) ) );
		assertTrue( set.containsAll( 6 * DAY, new HashSet<Integer>( Arrays.asList( 1, 2 ) ) ) );
		assertFalse( set.containsAll( 6 * DAY, new HashSet<Integer>( Arrays.asList( 1, 3 ) ) ) );
		// From day 0 to day 6 both open and middle hold, giving two entries.
		assertEquals( 2, set.map( 0, 6 * DAY ).size() );
	}

	/** add keeps the start order; update replaces a coinciding item; remove takes it out. */
	@Test
	public void addUpdateRemove()
	{
		PeriodItemSet2.PeriodItem a = new PeriodItemSet2.PeriodItem( 1, new Date( 5 * DAY ), new Date( 6 * DAY ) );
		PeriodItemSet2.PeriodItem b = new PeriodItemSet2.PeriodItem( 2, new Date( 1 * DAY ), new Date( 2 * DAY ) );
		// add returns the items with b, which starts on day 1, placed before a, which starts on
		// day 5.
		Services set = new Services( new Services( Collections.singletonList( a ) ).add( b ) );
		assertSame( b, set.item( 0 ) );

		PeriodItemSet2.PeriodItem a2 = new PeriodItemSet2.PeriodItem( 1, new Date( 5 * DAY ), new Date( 6 * DAY ) );
		// a2 has the same id and period as a, so update replaces it and the size stays 2.
		Services updated = new Services( set.update( a2 ) );
		assertEquals( 2, updated.size() );
		assertSame( a2, updated.get( 5 * DAY ) );
		// another id with the same period does not coincide, so it is added
		assertEquals( 3, set.update( new PeriodItemSet2.PeriodItem( 9, new Date( 5 * DAY ), new Date( 6 * DAY ) ) ).length );

		Services removed = new Services( updated.remove( a ) );
		assertEquals( 1, removed.size() );
		assertNull( removed.get( 5 * DAY ) );
		// Removing an item that is no longer present leaves the one remaining item.
		assertEquals( 1, removed.remove( a ).length );
	}
}
