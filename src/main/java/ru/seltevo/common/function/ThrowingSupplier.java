/*
 * Lets code that throws BGException act as a Supplier: get returns the value of getThrows, passes
 * runtime exceptions through unchanged and wraps a BGException in BGRuntimeException.
 */
package ru.seltevo.common.function;

import java.util.function.Supplier;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;

@FunctionalInterface
public interface ThrowingSupplier<T> extends Supplier<T>
{

	@Override
	default public T get()
	{
		try
		{
			return getThrows();
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (BGException e)
		{
			throw new BGRuntimeException(e);
		}
	}

	T getThrows() throws BGException;
}
