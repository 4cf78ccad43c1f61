package ru.seltevo.common.function;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import ru.seltevo.bgbilling.common.BGRuntimeException;

/**
 * Supplier that caches its returned value, with exception throw support.
 * 
 * @param <T>
 *            object type
 */
public class Lazy<T> implements Serializable, Supplier<T>
{

	final ThrowingSupplier<T> supplier;
	/**
	 * Both fields are transient, so a deserialized Lazy supplies its value again.
	 */
	transient volatile boolean initialized;
	// "value" does not need to be volatile; visibility piggy-backs on volatile
	// read of "initialized".
	transient T value;

	Lazy(ThrowingSupplier<T> delegate)
	{
		supplier = delegate;
	}

	/**
	 * Return the cached value, supplying it on the first invocation of the
	 * method.
	 * 
	 * @throws BGRuntimeException
	 */
	@Override
	public T get()
	{
		// A 2-field variant of Double Checked Locking.
		if (!initialized)
		{
			synchronized (this)
			{
				if (!initialized)
				{
					try
					{
						// If the supplier throws, initialized stays false and the next get() calls
						// it again.
						T t = supplier.get();
						value = t;
						initialized = true;
						return t;
					}
					catch (Exception e)
					{
						if (e instanceof RuntimeException)
							throw (RuntimeException) e;
						throw new BGRuntimeException(e);
					}
				}
			}
		}
		return value;
	}

	@Override
	public String toString()
	{
		return "Lazy(" + supplier + ")";
	}

	/**
	 * Crete lazy which will be returned same object on every get() call
	 * 
	 * @param <T>
	 *            object type
	 * @param delegate
	 *            base supplier will be used on first get()
	 * @return lazy wrapper
	 */
	public static <T> Lazy<T> of(ThrowingSupplier<T> delegate)
	{
		// An argument that is already a Lazy is returned as it is, not wrapped again.
		return (delegate instanceof Lazy) ? (Lazy<T>) delegate
				: new Lazy<>(Objects.requireNonNull(delegate));
	}
	
	public <U> Lazy<U> handle(BiFunction<? super T, Throwable, ? extends U> consumer)
	{
		Objects.requireNonNull(consumer);
		return new Lazy<>(
				() -> {
					T t;
					try
					{
						// Only an exception from get() goes to the consumer, with a null value.
						t = get();
					}
					catch (Throwable e)
					{
						return consumer.apply(null, e);
					}
					return consumer.apply(t, null);
				}
		);
	}

}
