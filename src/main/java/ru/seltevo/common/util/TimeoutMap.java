package ru.seltevo.common.util;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Map whose entries expire at their own absolute times. Subclasses can react to timed removals
 * through afterRemoveOnTimeout.
 */
public class TimeoutMap<K, V> {
	private static final Logger logger = Logger.getLogger(TimeoutMap.class);
	private final ConcurrentMap<K, V> map = new ConcurrentHashMap<>();
	private final DelayQueue<TimedEntry> expiryQueue = new DelayQueue<>();
	private final Runnable task;
	/**
	 * Volatile, so the removal thread sees a shutdown() made from another thread.
	 */
	private volatile boolean running = true;
	private final ScheduledFuture<?> future;

	private class TimedEntry extends ExpiringEntry {
		final K key;
		final V value;

		public TimedEntry(K key, V value, long expireTime) {
			super(expireTime);
			this.key = key;
			this.value = value;
		}
	}

	private class BlockingExpiryRemover implements Runnable {
		public void run() {
			BlockingQueue<TimedEntry> expQueue = expiryQueue;
			while (running) {
				try {
					// A timed poll is used instead of take, so the loop rechecks running at least
					// every 3 seconds after shutdown.
					TimedEntry entry = expQueue.poll(3, TimeUnit.SECONDS);
					// Conditional remove: if the key was put again with a different value, the
					// stale queue entry leaves the new value in place and no callback fires.
					if (entry != null && map.remove(entry.key, entry.value)) {
						afterRemoveOnTimeout(entry.key, entry.value);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					logger.error(e.getMessage(), e);
					return;
				} catch (Throwable e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	private class PollingExpiryRemover implements Runnable {
		public void run() {
			try {
				Queue<TimedEntry> expQueue = expiryQueue;
				TimedEntry entry;
				while ((entry = expQueue.poll()) != null) {
					if (map.remove(entry.key, entry.value)) {
						afterRemoveOnTimeout(entry.key, entry.value);
					}
				}
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Вызывается после того, как из мапы успешно удалился элемент (если данной элемент не удалился в следующей
	 * update или ранее удалился в другом потоке, метод не вызывается)
	 *
	 * @param key   ключ
	 * @param value значение
	 */
	protected void afterRemoveOnTimeout(K key, V value) {

	}

	public TimeoutMap(ScheduledExecutorService executor, long initialDelay, long delay, TimeUnit unit) {
		task = new PollingExpiryRemover();
		future = executor.scheduleWithFixedDelay(task, initialDelay, delay, unit);
	}


	public TimeoutMap(String threadName) {
		task = new BlockingExpiryRemover();
		// There is no scheduled future in thread mode, so shutdown() only clears running.
		future = null;
		new Thread(task, threadName).start();
	}

	/**
	 * Кладет значение в мап. Если ключ уже есть, заменяет значение.
	 *
	 * @param key     ключ
	 * @param value   значение
	 * @param timeout момент истечения в миллисекундах (как System.currentTimeMillis())
	 */
	public void put(K key, V value, long timeout) {
		map.put(key, value);
		// Every put queues a new entry. If the same value is put again, the earlier entry still
		// removes it at the earlier time.
		expiryQueue.add(new TimedEntry(key, value, timeout));
	}

	/**
	 * Кладет значение в мап. Если ключ уже есть, ничего не делает
	 *
	 * @param key     ключ
	 * @param value   значение
	 * @param timeout момент истечения в миллисекундах (как System.currentTimeMillis())
	 */
	public V putIfAbsent(K key, V value, long timeout) {
		V prev = map.putIfAbsent(key, value);
		if (prev == null) {
			// Queued only when inserted, so an existing key keeps its original expiry.
			expiryQueue.add(new TimedEntry(key, value, timeout));
		}
		return prev;
	}

	public V remove(K key) {
		return map.remove(key);
	}

	public boolean remove(K key, V value) {
		return map.remove(key, value);
	}

	public V get(K key) {
		return map.get(key);
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public void clear() {
		map.clear();
	}

	public void shutdown() {
		running = false;
		if (future != null) {
			// false lets a sweep that is already running finish.
			future.cancel(false);
		}
	}

	public Set<Map.Entry<K, V>> entrySet() {
		return map.entrySet();
	}
}
