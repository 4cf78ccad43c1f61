package ru.seltevo.common.function;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Supplier that caches its returned value until it expires.
 * 
 * @param <T>
 *            object type
 */
public class Expirable<T> implements Serializable, Supplier<T>
{

	final Supplier<T> supplier;
	final long durationNanos;
	/**
	 * Transient, so a deserialized copy starts with expiresAt zero and recomputes on the first
	 * get().
	 */
	transient volatile T value;
	// zero means the value has not been set yet
	transient volatile long expiresAt;

	Expirable(Supplier<T> delegate, long duration, TimeUnit unit)
	{
		if (delegate == null)
			throw new IllegalArgumentException("delegate");
		if (duration <= 0)
			throw new IllegalArgumentException("duration");
		supplier = delegate;
		durationNanos = unit.toNanos(duration);
	}

	public T get()
	{
		long nanos = expiresAt;
		long now = System.nanoTime();
		// The difference is compared, not the raw values, so the test still holds when nanoTime
		// wraps around.
		if (nanos == 0 || now - nanos >= 0)
		{
			synchronized (this)
			{
				// Only a thread that still sees the expiresAt it read refreshes. Threads that
				// waited on the lock find it changed and return the new value.
				if (nanos == expiresAt)
				{
					// If the supplier throws, expiresAt is unchanged and the next call tries
					// again.
					T t = supplier.get();
					value = t;
					// With now = 1000 and a duration of 5 seconds, the value expires at
					// 5000001000.
					nanos = now + durationNanos;
					// nanos == 0 is the "not set" value
					expiresAt = (nanos == 0) ? 1 : nanos;
					return t;
				}
			}
		}
		return value;
	}

	@Override
	public String toString()
	{
		return "Expirable(" + supplier + ", " + durationNanos + ", NANOS)";
	}

	/**
	 * Create an expirable supplier object with specified duration
	 * 
	 * @param <T>
	 *            supplied object type
	 * @param other
	 *            supplier
	 * @param duration
	 *            time
	 * @param unit
	 *            of the time
	 * @return new Expirable instance
	 */
	public static <T> Expirable<T> of(ThrowingSupplier<T> other, long duration, TimeUnit unit)
	{
		return new Expirable<>(other, duration, unit);
	}

	/**
	 * Создание Expirable объекта, у которого первое значение берется из delegate,
	 * а все последующие, после истечения срока, из other.
	 *
	 * @param <T>
	 * @param delegate supplier used only for the first evaluation
	 * @param other supplier used for every later evaluation
	 * @param duration
	 * @param unit
	 * @return new Expirable instance
	 */
	public static <T> Expirable<T> of(Supplier<T> delegate, ThrowingSupplier<T> other, long duration, TimeUnit unit)
	{
		ThrowingSupplier tsupplier = new ThrowingSupplier<T>() {
			private Supplier<T> delegateSupplier = delegate;
			@Override
			public T getThrows() throws BGException
			{
				if (delegateSupplier!=null)
					try
					{
						return delegateSupplier.get();
					}
					finally
					{
						// delegate is used only once
						delegateSupplier = null;
					}
				else
					return other.get();
			}
		};
		return new Expirable<>(tsupplier, duration, unit);
	}

	/**
	 * Создание Expirable используемого Async контейнер для первой стадии получения объекта через Supplier
	 * 
	 * @param supplier
	 * @param duration
	 * @param unit
	 * @return
	 */
	public static <T> Expirable<T> asyncOf(ThrowingSupplier<T> supplier, long duration, TimeUnit unit)
	{
		ThrowingSupplier tsupplier = new ThrowingSupplier<T>() {
			// The supplier starts on the Async pool right away, when the Expirable is created, not
			// on the first get().
			private Async<T> asyncDelegate = Async.of(supplier);
			@Override
			public T getThrows() throws BGException
			{
				if (asyncDelegate!=null)
					try
					{
						return asyncDelegate.get();
					}
					finally
					{
						// async result is used only once
						asyncDelegate = null;
					}
				else
					return supplier.get();
			}
		};
		return new Expirable<>(tsupplier, duration, unit);
	}




}
