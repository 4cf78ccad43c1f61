/*
 * Lets code that throws BGException act as a Runnable: run calls runThrows, passes runtime
 * exceptions through unchanged and wraps a BGException in BGRuntimeException.
 */
package ru.seltevo.common.function;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;

@FunctionalInterface
public interface ThrowingRunnable extends Runnable
{

	@Override
	default public void run()
	{
		try
		{
			runThrows();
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

	void runThrows() throws BGException;
}
