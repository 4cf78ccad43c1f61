package ru.seltevo.common.util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CountersTest
{
	private static final long T0 = 1700000000000L;

	/** Sliding-window sums leave out the current unit and drop everything after a long gap. */
	@Test
	public void averageCounter()
	{
		AverageCounter counter = new AverageCounter( 10, TimeUnit.SECONDS );
		counter.add( T0, 5 );
		counter.add( T0 + 1000, 3 );
		counter.add( T0 + 2500, 2 );
		assertEquals( 8, counter.getSum( T0 + 2000 ) );
		assertEquals( 3, counter.getSum( T0 + 2000, 1 ) );
		assertEquals( 0.8, counter.getAverage( T0 + 2000 ), 1e-9 );
		assertEquals( 3, counter.getPrevious( T0 + 2000 ) );
		assertEquals( 10, counter.getSum( T0 + 3000, 1, TimeUnit.MINUTES ) );
		assertEquals( 0, counter.get( T0 + 100000 ) );
	}

	/** Units skipped between updates, or a full ring cycle old, count as empty. */
	@Test
	public void averageCounterAfterGaps()
	{
		AverageCounter counter = new AverageCounter( 10, TimeUnit.SECONDS );
		counter.add( T0, 5 );
		counter.add( T0 + 15000, 1 );
		assertEquals( 1, counter.getSum( T0 + 23000 ) );
		AverageCounter idle = new AverageCounter( 10, TimeUnit.SECONDS );
		idle.add( T0, 5 );
		assertEquals( 0, idle.getPrevious( T0 + 23000 ) );
	}

	/** Double sums per unit, and running means kept per unit by addAverage. */
	@Test
	public void averageCounterEx()
	{
		AverageCounterEx counter = new AverageCounterEx( 10, TimeUnit.SECONDS );
		counter.add( T0, 1.5 );
		counter.add( T0, 2.5 );
		counter.addAverage( T0 + 1000, 4 );
		assertEquals( 5.0, counter.addAverage( T0 + 1000, 6 ), 1e-9 );
		assertEquals( 9.0, counter.getSum( T0 + 2000 ), 1e-9 );
		assertEquals( 5.0, counter.getSum( T0 + 2000, 1 ), 1e-9 );
		assertEquals( 4.5, counter.getAverage( T0 + 2000, 2 ), 1e-9 );
		assertEquals( 9, counter.get( T0 + 2000 ) );
		assertEquals( 0, counter.get( T0 + 100000 ) );
	}

	/** Fractions add up across units; gaps and a late older timestamp lose no current value. */
	@Test
	public void averageCounterExAfterGaps()
	{
		AverageCounterEx counter = new AverageCounterEx( 10, TimeUnit.SECONDS );
		counter.add( T0, 0.5 );
		assertEquals( 1, counter.addAndGetSum( T0 + 1000, 0.5 ) );
		counter.add( T0 + 5000, 1 );
		assertEquals( 1.0, counter.getSum( T0 + 13000 ), 1e-9 );
		assertEquals( 0.0, counter.getSum( T0 + 26000 ), 1e-9 );
		counter.add( T0 + 31000, 1 );
		counter.add( T0 + 30000, 2 );
		assertEquals( 3.0, counter.getSum( T0 + 32000, 2 ), 1e-9 );
	}

	/** The frequency window spans its last units; the oldest unit falls out as time moves on. */
	@Test
	public void frequencyCounter()
	{
		FrequencyCounter counter = new FrequencyCounter( 5, TimeUnit.SECONDS );
		counter.add( T0, 2 );
		assertEquals( 5, counter.addAndGet( T0 + 1000, 3 ) );
		assertEquals( 5, counter.get( T0 + 4000 ) );
		assertEquals( 3, counter.get( T0 + 5000 ) );
		assertEquals( 0, counter.get( T0 + 60000 ) );
	}

	/** A pause of one full window empties the sum, on get and on addAndGet. */
	@Test
	public void frequencyCounterAfterOneWindow()
	{
		FrequencyCounter counter = new FrequencyCounter( 5, TimeUnit.SECONDS );
		counter.add( T0, 2 );
		assertEquals( 0, counter.get( T0 + 6000 ) );
		counter.add( T0 + 7000, 3 );
		assertEquals( 1, counter.addAndGet( T0 + 13000, 1 ) );
	}
}
