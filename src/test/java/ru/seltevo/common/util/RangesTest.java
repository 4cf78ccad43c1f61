/*
 * Checks the range collections and interval helpers. RangeSet2 and the keyed maps RangeListMap and
 * CopyOnWriteRangeArrayMap find stored ranges by point, through a Ranger that reads each range's
 * lower and upper bound. RangedIntegerSet and RangedLongSet hold whole numbers as merged ranges
 * and search them with exclusions and wrap-around. Span with RANGER and natural Long order is the
 * shared fixture. The lookups at 10, 100 and 120 show that bounds are inclusive at both ends.
 */
package ru.seltevo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import ru.seltevo.common.RangeUtils;

public class RangesTest
{
	/** A closed range of longs. */
	static final class Span
	{
		final long from;
		final long to;

		Span( long from, long to )
		{
			this.from = from;
			this.to = to;
		}
	}

	/**
	 * Gives the range classes Span's lower and upper bound.
	 */
	private static final Ranger<Span, Long> RANGER = new Ranger<Span, Long>()
	{
		@Override
		public Long getMinValue( Span range )
		{
			return range.from;
		}

		@Override
		public Long getMaxValue( Span range )
		{
			return range.to;
		}
	};

	private static final Comparator<Long> COMPARATOR = Comparator.naturalOrder();

	/** RangeSet2 finds ranges containing a point, with a matcher, after adds and removes. */
	@Test
	public void rangeSet2Lookups()
	{
		RangeSet2<Span, Long> set = new RangeSet2<Span, Long>( RANGER, COMPARATOR, Span.class, Long.class );
		Span a = new Span( 1, 10 );
		Span b = new Span( 5, 10 );
		Span c = new Span( 100, 120 );
		set.add( a );
		// Adding a twice still counts once: after b and c the size is 3.
		set.add( a );
		set.addAll( new HashSet<Span>( Arrays.asList( b, c ) ) );
		assertEquals( 3, set.size() );

		// 10 is the upper bound shared by a and b, so both contain it.
		assertEquals( new HashSet<Object>( Arrays.asList( a, b ) ), new HashSet<Object>( set.listContains( 10L ) ) );
		assertSame( c, set.search( 100L ) );
		// 0, 50 and 121 fall below, between and above the stored ranges.
		assertNull( set.get( 0L ) );
		assertNull( set.get( 50L ) );
		assertNull( set.get( 121L ) );
		// The matcher chooses among the ranges containing 7, namely a and b, so r == c finds
		// nothing.
		assertSame( a, set.get( 7L, r -> r == a ) );
		assertNull( set.get( 7L, r -> r == c ) );

		set.remove( a );
		assertNull( set.get( 2L ) );
		assertSame( b, set.get( 5L ) );
		// set replaces the whole content with c alone.
		set.set( Collections.singleton( c ) );
		assertTrue( set.listContains( 5L ).isEmpty() );
		assertSame( c, set.iterator().next() );
	}

	/** A range equal to a stored one, though another object, is removed from lookups too. */
	@Test
	public void rangeSet2RemovesEqualRanges()
	{
		// Ranges as two-element lists, so separate list objects are equal by content.
		Ranger<List<Long>, Long> ranger = new Ranger<List<Long>, Long>()
		{
			@Override
			public Long getMinValue( List<Long> range )
			{
				return range.get( 0 );
			}

			@Override
			public Long getMaxValue( List<Long> range )
			{
				return range.get( 1 );
			}
		};
		@SuppressWarnings( { "unchecked", "rawtypes" } )
		RangeSet2<List<Long>, Long> set = new RangeSet2<List<Long>, Long>( ranger, COMPARATOR, (Class)List.class, Long.class );
		set.add( Arrays.asList( 1L, 10L ) );
		set.addAll( new HashSet<List<Long>>( Arrays.asList( Arrays.asList( 1L, 10L ), Arrays.asList( 20L, 30L ) ) ) );
		// A new list equal to the stored [1, 10] must also disappear from point lookups.
		set.remove( Arrays.asList( 1L, 10L ) );
		assertNull( set.get( 5L ) );
		set.removeAll( Collections.singleton( Arrays.asList( 20L, 30L ) ) );
		assertNull( set.get( 25L ) );
	}

	/** Ranges bridged by a later range merge into one; a wrap-around search stops before its start. */
	@Test
	public void rangedSetsMergeBridgedRanges()
	{
		// Traced: 1..2 and 4..5 stay apart until 2..4 joins them into 1..5, which holds 5 values.
		assertEquals( 5, new RangedIntegerSet( Arrays.asList( new int[] { 1, 2 }, new int[] { 4, 5 }, new int[] { 2, 4 } ) ).size() );
		assertEquals( 5, RangedLongSet.parseString( "1-2,4-5,2-4" ).size() );
		// Traced: after the start value 1 come 2, 3 and 7, then the search wraps round to 1. It
		// stops at 4 values although 5 were asked for, because the set holds only 4.
		assertEquals( Arrays.asList( 2L, 3L, 7L, 1L ), RangedLongSet.parseString( "1-3,7" ).freeList( 1, 5 ) );
	}

	/** Overlapping ranges merge; index lookups and wrap-around searches skip excluded values. */
	@Test
	public void rangedIntegerAndLongSets()
	{
		// 1..2 and 10..14 already give 7 values, and the size is 7, so the reversed pair [5, 4]
		// adds nothing.
		RangedIntegerSet ints = new RangedIntegerSet( Arrays.asList( new int[] { 10, 12 }, new int[] { 11, 14 }, new int[] { 1, 2 }, new int[] { 5, 4 } ) );
		assertEquals( 7, ints.size() );
		assertTrue( ints.contains( 14 ) );
		assertTrue( ints.contains( 2L ) );
		assertFalse( ints.contains( 3 ) );
		assertEquals( Integer.valueOf( 1 ), ints.get( 5 ) );
		assertNull( ints.get( 7 ) );
		assertEquals( Integer.valueOf( 2 ), ints.next( 4, new HashSet<Integer>( Arrays.asList( 14, 1 ) ) ) );
		assertEquals( Integer.valueOf( 13 ), ints.nextReverse( 5, new HashSet<Integer>( Arrays.asList( 1, 2, 14 ) ) ) );
		// With every value excluded, next returns null instead of looping.
		assertNull( ints.next( 0, new HashSet<Integer>( ints ) ) );

		RangedLongSet longs = RangedLongSet.parseString( "1-3,7" );
		assertEquals( 4, longs.size() );
		// Traced: after 2 comes 3, which is excluded, then 7, then the search wraps round to 1.
		assertEquals( Arrays.asList( 7L, 1L ), longs.freeList( 2, 2, new HashSet<Long>( Arrays.asList( 3L ) ) ) );
		// The excluded 1 is skipped, so 2 is returned.
		assertEquals( Long.valueOf( 2L ), longs.next( 0, Collections.singleton( 1L ) ) );
		assertEquals( Arrays.asList( 2L, 3L ), longs.freeList( 0, 5, 2, 3 ) );
	}

	/** Interval helpers: null bounds are open sides. */
	@Test
	public void rangeUtils()
	{
		List<Span> list = Arrays.asList( new Span( 1, 10 ), new Span( 3, 5 ) );
		// Only one of the two spans is expected, consistent with 1..10 reaching beyond 2..8 while
		// 3..5 lies inside it.
		assertEquals( 1, RangeUtils.subListIn( list, RANGER, 2L, 8L ).size() );
		// Both spans contain 4..5, but with an open upper end neither does.
		assertEquals( 2, RangeUtils.subListContains( list, RANGER, 4L, 5L ).size() );
		assertEquals( 0, RangeUtils.subListContains( list, RANGER, 4L, null ).size() );
		assertTrue( RangeUtils.inRange( 2L, 3L, null, 3L ) );
		assertFalse( RangeUtils.inRange( null, 3L, 1L, 3L ) );
		// Ranges touching at 5 intersect, so ends are inclusive, while 1..4 and a range from 5
		// with an open end do not.
		assertTrue( RangeUtils.intersects( 1L, 5L, 5L, 9L ) );
		assertFalse( RangeUtils.intersects( 1L, 4L, 5L, null ) );
		// min ignores the null, while minNull returns null whenever one argument is null.
		assertEquals( Long.valueOf( 1 ), RangeUtils.min( null, 1L ) );
		assertNull( RangeUtils.minNull( null, 1L ) );
	}

	/** Keyed range lookups: first and last match by point, per key. */
	@Test
	public void rangeMaps()
	{
		RangeListMap<String, Span, Long> listMap = new RangeListMap<String, Span, Long>( RANGER );
		Span a = new Span( 1, 10 );
		Span b = new Span( 5, 20 );
		listMap.add( "k", a );
		listMap.add( "k", b );
		// At 6 both spans match: get returns the one added first, and getLast the one added last.
		assertSame( a, listMap.get( "k", 6L ) );
		assertSame( b, listMap.getLast( "k", 6L ) );
		assertSame( b, listMap.get( "k", 15L ) );
		assertNull( listMap.get( "other", 6L ) );
		assertTrue( listMap.remove( "k", a ) );
		assertTrue( listMap.remove( "k", b ) );
		// Once its last span is removed, the key itself is gone.
		assertNull( listMap.get( "k" ) );

		// An anonymous subclass supplies typed Span arrays, which the generic class cannot create.
		CopyOnWriteRangeArrayMap<String, Span, Long> arrayMap = new CopyOnWriteRangeArrayMap<String, Span, Long>( RANGER )
		{
			@Override
			protected Span[] newArray( int length )
			{
				return new Span[length];
			}

			@Override
			protected Span[] newArray( Span elem )
			{
				return new Span[] { elem };
			}
		};
		arrayMap.add( "k", a );
		arrayMap.add( "k", b );
		assertSame( a, arrayMap.get( "k", 6L ) );
		// The filter picks b among the spans that contain 6.
		assertSame( b, arrayMap.get( "k", 6L, r -> r == b ) );
		assertEquals( 2, arrayMap.list( "k", 7L ).size() );
		assertTrue( arrayMap.remove( "k", a ) );
		assertSame( b, arrayMap.get( "k", 6L ) );
		// After a is removed, 2 is outside every remaining span.
		assertNull( arrayMap.get( "k", 2L ) );
	}
}
