/*
 * Exercises the collection helpers and the weak-value map. Timeout maps drop entries through a
 * shared scheduled executor. The test also covers set and string interning caches, an object pool,
 * a comparator-sorted list, a copy-on-write map of lists, and WeakValueConcurrentHashMap. JUnit
 * builds a new instance per test, so each test gets its own single-thread executor, which stop
 * shuts down afterwards. waitFor polls rather than sleeping a fixed time, and the assertions that
 * follow it decide whether the wait succeeded.
 */
package ru.seltevo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import ru.seltevo.common.ref.WeakValueConcurrentHashMap;

public class CollectionsTest
{
	/**
	 * Runs the expiry work of both timeout maps in timeoutMaps.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	@After
	public void stop()
	{
		executor.shutdownNow();
	}

	/**
	 * Polls up to 100 times at 50 ms intervals, about 5 s in all. It returns quietly either way,
	 * leaving any failure to the next assertions.
	 */
	private static void waitFor( java.util.function.BooleanSupplier condition )
		throws InterruptedException
	{
		for( int i = 0; i < 100 && !condition.getAsBoolean(); i++ )
		{
			Thread.sleep( 50 );
		}
	}

	/** Entries go away at their own expiry time; a value put again under the key survives the old one. */
	@Test
	public void timeoutMaps()
		throws Exception
	{
		List<String> expired = Collections.synchronizedList( new ArrayList<String>() );
		// afterRemoveOnTimeout is overridden to record key=value for every entry that expires.
		TimeoutMap<String, String> map = new TimeoutMap<String, String>( executor, 10, 10, TimeUnit.MILLISECONDS )
		{
			@Override
			protected void afterRemoveOnTimeout( String key, String value )
			{
				expired.add( key + "=" + value );
			}
		};
		// Expiry times are absolute milliseconds: now + 100 passes during the wait, and now +
		// 60000 does not pass within the test.
		long now = System.currentTimeMillis();
		map.put( "short", "1", now + 100 );
		map.put( "long", "2", now + 60000 );
		// Putting the same key again with a later expiry must replace the old deadline, so again
		// keeps new and is never reported as expired.
		map.put( "again", "old", now + 100 );
		map.put( "again", "new", now + 60000 );
		// putIfAbsent on a key that is present returns the existing 1 and leaves it in place.
		assertEquals( "1", map.putIfAbsent( "short", "x", now ) );

		TimeoutListMap<String, String> listMap = new TimeoutListMap<String, String>( executor, 10, 10, TimeUnit.MILLISECONDS );
		// Each value under k keeps its own deadline, so after the wait only b remains.
		listMap.add( "k", "a", now + 100 );
		listMap.add( "k", "b", now + 60000 );

		waitFor( () -> !map.containsKey( "short" ) && listMap.get( "k" ).size() == 1 );
		assertNull( map.get( "short" ) );
		assertEquals( "2", map.get( "long" ) );
		assertEquals( "new", map.get( "again" ) );
		// Only short expired; the overwritten again=old does not show up as an expiry.
		assertEquals( Arrays.asList( "short=1" ), expired );
		assertEquals( Arrays.asList( "b" ), listMap.get( "k" ) );
		map.shutdown();
	}

	/** Interning caches return one shared instance per equal value until the limit is reached. */
	@Test
	public void interningCaches()
	{
		// Traced through the assertions: a set larger than 3 elements, or a new set arriving once
		// 2 are stored, comes back unchanged and is not counted.
		SetCache<Integer> sets = new SetCache<Integer>( 2, 3 );
		Set<Integer> first = sets.intern( new HashSet<Integer>( Arrays.asList( 1, 2 ) ) );
		// Equal content in a different insertion order returns the first stored instance.
		assertSame( first, sets.intern( new HashSet<Integer>( Arrays.asList( 2, 1 ) ) ) );
		// An empty set maps to Collections.emptySet() and is not counted toward the size.
		assertSame( Collections.emptySet(), sets.intern( new HashSet<Integer>() ) );
		Set<Integer> big = new HashSet<Integer>( Arrays.asList( 1, 2, 3, 4 ) );
		assertSame( big, sets.intern( big ) );
		// The second stored set, so the new set 7 below is returned as passed.
		sets.intern( Collections.singleton( 5 ) );
		Set<Integer> overLimit = new HashSet<Integer>( Arrays.asList( 7 ) );
		assertSame( overLimit, sets.intern( overLimit ) );
		assertEquals( 2, sets.size() );

		// Traced: a is interned, then b is handed back as given and not kept, so a second equal b
		// comes back as itself, a different instance; preset is interned from the start.
		StringCache strings = new StringCache( 1, "preset" );
		String a = strings.intern( new String( "a" ) );
		assertSame( a, strings.intern( new String( "a" ) ) );
		String b = new String( "b" );
		assertSame( b, strings.intern( b ) );
		assertNotSame( b, strings.intern( new String( "b" ) ) );
		assertEquals( "preset", strings.intern( new String( "preset" ) ) );
	}

	/** The pool hands back recycled objects before creating new ones. */
	@Test
	public void pool()
	{
		Pool<StringBuilder> pool = new Pool<StringBuilder>()
		{
			@Override
			protected StringBuilder create()
			{
				return new StringBuilder();
			}
		};
		// take on an empty pool calls create. recycle puts sb back, the next take returns it, and
		// a further take creates a new builder.
		StringBuilder sb = pool.take();
		pool.recycle( sb );
		assertSame( sb, pool.take() );
		assertNotSame( sb, pool.take() );
	}

	/** Sorted and copy-on-write lists: order by comparator, per-key lists that are views. */
	@Test
	public void lists()
	{
		// With a reverse comparator, both the initial elements and the later addAll end up in
		// descending order.
		SortedList<Integer> sorted = new SortedList<Integer>( Comparator.reverseOrder(), Arrays.asList( 1, 3 ) );
		sorted.addAll( Arrays.asList( 2, 4 ) );
		assertEquals( Arrays.asList( 4, 3, 2, 1 ), sorted );

		CopyOnWriteListMap<String, String> map = new CopyOnWriteListMap<String, String>( 4, 2 );
		map.add( "k", "a" );
		// get returns a snapshot: later adds build a new list, so before still holds only a.
		List<String> before = map.get( "k" );
		map.add( "k", "b" );
		// addIfAbsent compares by equals: a is present and is refused, while c is appended.
		assertFalse( map.addIfAbsent( "k", "a" ) );
		assertTrue( map.addIfAbsent( "k", "c" ) );
		assertEquals( Arrays.asList( "a" ), before );
		assertEquals( Arrays.asList( "a", "b", "c" ), map.get( "k" ) );
		// One key gives one entry, however many values it holds.
		assertEquals( 1, map.entrySet().size() );
		assertTrue( map.remove( "k", "b" ) );
		assertFalse( map.remove( "k", "x" ) );
		// remove(key) returns the remaining values and drops the key.
		assertEquals( Arrays.asList( "a", "c" ), map.remove( "k" ) );
		assertFalse( map.containsKey( "k" ) );
	}

	/** Values are held weakly: a collected value leaves the map, live values stay visible. */
	@Test
	public void weakValueMap()
		throws Exception
	{
		WeakValueConcurrentHashMap<String, Object> map = new WeakValueConcurrentHashMap<String, Object>();
		Object kept = new Object();
		map.put( "kept", kept );
		map.put( "lost", new Object() );
		assertSame( kept, map.get( "kept" ) );
		// System.gc only requests a collection, so the loop retries up to 50 times with 20 ms
		// pauses. kept stays strongly reachable through the local variable, so only the lost value
		// can go.
		for( int i = 0; i < 50 && map.size() > 1; i++ )
		{
			System.gc();
			Thread.sleep( 20 );
		}
		assertEquals( 1, map.size() );
		// values() yields only the referents that are still alive.
		assertEquals( Arrays.asList( kept ), new ArrayList<Object>( map.values() ) );
		assertNull( map.get( "lost" ) );
	}

	/** The entry iterator removes the entry it returned; live values are found and compared. */
	@Test
	public void weakValueMapRemovesAndComparesValues()
	{
		WeakValueConcurrentHashMap<String, String> map = new WeakValueConcurrentHashMap<String, String>();
		Map<String, String> plain = new HashMap<String, String>();
		for( String key : Arrays.asList( "a", "b", "c" ) )
		{
			map.put( key, key + "1" );
			plain.put( key, key + "1" );
		}
		assertTrue( map.containsValue( "b1" ) );
		// Compared with a plain HashMap holding the same pairs, through map equality.
		assertEquals( map, plain );
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		// The map's iteration order is not fixed, so the removed key is read from the returned
		// entry instead of assumed.
		String removed = it.next().getKey();
		it.remove();
		assertFalse( map.containsKey( removed ) );
		assertEquals( 2, map.size() );
	}
}
