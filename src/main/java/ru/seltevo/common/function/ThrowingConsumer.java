/*
 * Adapts a one-argument action that may throw the checked BGException to Consumer, rethrowing it
 * wrapped in BGRuntimeException.
 */
package ru.seltevo.common.function;

import java.util.function.Consumer;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;

@FunctionalInterface
public interface ThrowingConsumer<T> extends Consumer<T>
{

	@Override
	default public void accept(T t)
	{
		try
		{
			acceptThrows(t);
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (BGException e)
		{
			// Wrapping lets the checked exception leave accept, whose signature declares none.
			throw new BGRuntimeException(e);
		}
	}

	void acceptThrows(T t) throws BGException;
}
