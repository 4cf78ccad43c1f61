package ru.seltevo.common.function;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.common.BGRuntimeException;

/**
 * Контейнер выполнения асинхронной операции на результат которой есть возможность ожидания и получения
 * 
 * @param <T>
 */
public class Async<T> implements Supplier<T>
{
	/**
	 * Wraps a future started on the shared pool, or completed later through complete and
	 * completeExceptionally.
	 */
	private final CompletableFuture<T> future;

	private Async(final CompletableFuture<T> future)
	{
		this.future = future;
	}

	/**
	 * Возвращает результат операции
	 */
	@Override
	public T get()
	{
		try
		{
			// join wraps a failure in CompletionException; the cause is unwrapped so callers see
			// the original RuntimeException, and any other cause is wrapped in BGRuntimeException.
			return future.join();
		}
		catch (CompletionException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			else
				throw new BGRuntimeException(e);
		}
		catch (Exception e)
		{
			// Cancellation and any other exception from join are also wrapped in
			// BGRuntimeException.
			throw new BGRuntimeException(e);
		}
	}

	/**
	 * Возвращает исходный Future
	 * 
	 * @return
	 */
	public CompletableFuture<T> getFuture()
	{
		return future;
	}

	/**
	 * Sixteen threads per processor, never more than 80: 4 processors give 64, 8 give 80 rather
	 * than 128.
	 */
	private static final int maxThreads = Math.min(Runtime.getRuntime().availableProcessors() * 16, 80);

	/**
	 * The queue holds only two tasks, so further tasks start new threads up to maxThreads. Past
	 * that, CallerRunsPolicy runs the task in the submitting thread, so of() can block its caller.
	 * Idle threads beyond the 4 core ones end after 60 seconds.
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, maxThreads, 60, TimeUnit.SECONDS,
			new ArrayBlockingQueue<>(2), new ThreadPoolExecutor.CallerRunsPolicy());

	static
	{
		// One core thread is started when the class loads, before the first submitted task.
		executor.prestartCoreThread();
	}

	/**
	 * Создает контейнер выполнения по заданной функции
	 * 
	 * @param <T>
	 * @param supplier
	 * @return
	 */
	public static <T> Async<T> of(final ThrowingSupplier<T> supplier)
	{
		if (supplier == null)
			throw new NullPointerException();
		return new Async<>(CompletableFuture.supplyAsync(supplier, executor));
	}

	/**
	 * Создает контейнер выполнения по заданной функции
	 * 
	 * @param runnable
	 * @return
	 */
	public static Async<Void> of(final ThrowingRunnable runnable)
	{
		if (runnable == null)
			throw new NullPointerException();
		return new Async<>(CompletableFuture.runAsync(runnable, executor));
	}

	/**
	 * Создает контейнер выполнения без указания функции выполнения. Результат должен быть предоставлен в последующем.
	 * 
	 * @param <T>
	 * @return
	 */
	public static <T> Async<T> uncompleted()
	{
		// Until complete or completeExceptionally is called, get() blocks.
		return new Async<>(new CompletableFuture<T>());
	}

	/**
	 * Создает контейнер выполнения с уже предоставленным результатом
	 * 
	 * @param <T>
	 * @param result
	 * @return
	 */
	public static <T> Async<T> completed(final T result)
	{
		return new Async<>(CompletableFuture.completedFuture(result));
	}

	/**
	 * Выполонение одной функции после результата данной операции
	 * 
	 * @param consumer
	 * @return
	 */
	public Async<Void> thenAccept(ThrowingConsumer<? super T> consumer)
	{
		// A null consumer fails here, when it is registered, not when the result arrives.
		return new Async<>(future.thenAccept(Objects.requireNonNull(consumer)));
	}

	/**
	 * Выполонение одной функции после результата данной операции в потоке Swing
	 * 
	 * @param consumer
	 * @return
	 */
	public Async<Void> thenSwing(ThrowingConsumer<? super T> consumer)
	{
		// The returned Async completes once the task is queued on the Swing thread, not when the
		// consumer has run. A null result throws there, not in the returned future.
		return new Async<>(future
				.thenAccept(t -> SwingUtilities.invokeLater(() -> consumer.accept(Objects.requireNonNull(t)))));
	}

	/**
	 * Обработка исключения в функции
	 * 
	 * @param eh
	 * @return
	 */
	public Async<T> exceptionally(Function<Throwable, ? extends T> eh)
	{
		return new Async<>(future.exceptionally(eh));
	}

	/**
	 * Выполонение обработки результата данной операции и альтернативной в случае исключения
	 * 
	 * @param consumer
	 * @return
	 */
	public <U> Async<U> handle(BiFunction<? super T, Throwable, ? extends U> consumer)
	{
		return new Async<>(future.handle(consumer));
	}

	/**
	 * Предоставляет результат выполнения
	 * 
	 * @param result
	 */
	public boolean complete(T result)
	{
		// Only the first completion counts; later calls return false.
		return future.complete(result);
	}

	public boolean completeExceptionally(Throwable ex)
	{
		return future.completeExceptionally(ex);
	}

	/**
	 * Выполонение функции после двух операций
	 * 
	 * @param consumer
	 * @return
	 */
	public <U> Async<Void> thenAcceptBoth(final Async<U> async, ThrowingBiConsumer<T, U> consumer)
	{
		return new Async<>(future.thenAcceptBoth(async.future, consumer));
	}

	/**
	 * Выполонение функции после двух операций в потоке Swing
	 * 
	 * @param consumer
	 * @return
	 */
	public <U> Async<Void> thenSwingBoth(final Async<U> other, ThrowingBiConsumer<T, U> consumer)
	{
		return new Async<>(future.thenAcceptBoth(other.future, (t, u) -> SwingUtilities
				.invokeLater(() -> consumer.accept(Objects.requireNonNull(t), Objects.requireNonNull(u)))));
	}
}
