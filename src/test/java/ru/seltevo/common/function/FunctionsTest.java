/*
 * Tests the lazy, asynchronous and expiring value holders. Each test counts supplier calls with an
 * AtomicInteger, so it can prove when a value is cached and when it is recomputed. A checked
 * BGException thrown by a supplier always reaches the caller wrapped in BGRuntimeException, with
 * the original as its cause. Async is also driven by hand through uncompleted() and complete().
 */
package ru.seltevo.common.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;

public class FunctionsTest
{
	/** Lazy supplies once and caches; a checked failure is rethrown wrapped and retried next time. */
	@Test
	public void lazy()
	{
		AtomicInteger calls = new AtomicInteger();
		Lazy<String> lazy = Lazy.of( () -> {
			// The supplier fails only on its first call, so the test can see that a failure is not
			// cached.
			if( calls.incrementAndGet() == 1 )
			{
				throw new BGException( "first" );
			}
			return "value" + calls.get();
		} );
		try
		{
			lazy.get();
			fail();
		}
		catch( BGRuntimeException e )
		{
			assertEquals( "first", e.getCause().getMessage() );
		}
		// The second get runs the supplier again (calls becomes 2) and gets "value2". The third
		// get comes from the cache, which the count of 2 confirms.
		assertEquals( "value2", lazy.get() );
		assertEquals( "value2", lazy.get() );
		assertEquals( 2, calls.get() );
		// The handler gets the supplied value, here turning "value2" into "VALUE2".
		assertEquals( "VALUE2", lazy.handle( ( v, e ) -> v.toUpperCase() ).get() );
	}

	/** A handler that fails on the value is called once, and its failure reaches the caller. */
	@Test
	public void lazyHandlerFailureIsNotHandledAgain()
	{
		AtomicInteger calls = new AtomicInteger();
		Lazy<String> handled = Lazy.of( () -> "value" ).handle( ( v, e ) -> {
			calls.incrementAndGet();
			// "value" has 5 characters, so substring(10) throws StringIndexOutOfBoundsException.
			// It reaches the caller unwrapped, and the count of 1 shows the handler is not called
			// again with its own failure.
			return v.substring( 10 );
		} );
		try
		{
			handled.get();
			fail();
		}
		catch( StringIndexOutOfBoundsException e )
		{
			assertEquals( 1, calls.get() );
		}
	}

	/** Async runs suppliers and runnables on its pool, chains results and passes failures on. */
	@Test
	public void async()
	{
		assertEquals( Integer.valueOf( 42 ), Async.of( () -> 6 * 7 ).get() );

		AtomicReference<String> ran = new AtomicReference<String>();
		// The Runnable form; get waits for the run to finish, so ran is set afterwards.
		Async.of( () -> { ran.set( Thread.currentThread().getName() ); } ).get();
		assertTrue( ran.get() != null );

		Async<String> failing = Async.of( () -> {
			// ran is already set here, so this supplier always throws.
			if( ran.get() != null )
			{
				throw new BGException( "bad" );
			}
			return "never";
		} );
		try
		{
			failing.get();
			fail();
		}
		catch( BGRuntimeException e )
		{
			assertEquals( "bad", e.getCause().getMessage() );
		}
		// exceptionally turns the failure into a value.
		assertEquals( "fallback", failing.exceptionally( e -> "fallback" ).get() );

		Async<String> later = Async.uncompleted();
		AtomicReference<String> both = new AtomicReference<String>();
		// The joined task runs only once both sides are complete. One side is already complete
		// with 1, and the other waits for complete().
		Async<Void> joined = later.thenAcceptBoth( Async.completed( 1 ), ( s, i ) -> both.set( s + i ) );
		assertTrue( later.complete( "x" ) );
		// Only the first complete succeeds, so "y" is dropped and the joined result is "x" + 1 =
		// "x1".
		assertFalse( later.complete( "y" ) );
		joined.get();
		assertEquals( "x1", both.get() );
	}

	/** Expirable keeps a value for its duration and supplies a new one after it. */
	@Test
	public void expirable()
		throws Exception
	{
		AtomicInteger calls = new AtomicInteger();
		// Within 100 ms both gets return the cached 1. After a 150 ms sleep the value has expired,
		// and the supplier runs again, giving 2.
		Expirable<Integer> expirable = Expirable.of( () -> calls.incrementAndGet(), 100, TimeUnit.MILLISECONDS );
		assertEquals( Integer.valueOf( 1 ), expirable.get() );
		assertEquals( Integer.valueOf( 1 ), expirable.get() );
		Thread.sleep( 150 );
		assertEquals( Integer.valueOf( 2 ), expirable.get() );

		// The first supplier gives the initial 100. After 1 ns the value expires, and the refresh
		// supplier shares the counter, so it moves from 2 to 3.
		Expirable<Integer> seeded = Expirable.of( () -> 100, () -> calls.incrementAndGet(), 1, TimeUnit.NANOSECONDS );
		assertEquals( Integer.valueOf( 100 ), seeded.get() );
		Thread.sleep( 1 );
		assertEquals( Integer.valueOf( 3 ), seeded.get() );

		Object first = new Object();
		// Within the one-minute duration both gets return the same instance the supplier produced.
		Expirable<Object> async = Expirable.asyncOf( () -> first, 1, TimeUnit.MINUTES );
		assertSame( first, async.get() );
		assertSame( first, async.get() );
	}
}
