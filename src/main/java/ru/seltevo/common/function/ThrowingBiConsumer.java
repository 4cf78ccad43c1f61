/*
 * Adapts a two-argument action that may throw the checked BGException to BiConsumer, rethrowing it
 * wrapped in BGRuntimeException.
 */
package ru.seltevo.common.function;

import java.util.function.BiConsumer;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;

@FunctionalInterface
public interface ThrowingBiConsumer<T, U> extends BiConsumer<T, U>
{

	@Override
	default public void accept(T t, U u)
	{
		try
		{
			acceptThrows(t, u);
		}
		catch (RuntimeException e)
		{
			// Unchecked exceptions pass through unchanged, not wrapped.
			throw e;
		}
		catch (BGException e)
		{
			throw new BGRuntimeException(e);
		}
	}

	void acceptThrows(T t, U u) throws BGException;
}
