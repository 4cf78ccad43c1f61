/*
 * Maps each key to a list of values and drops each value when its own deadline passes. add stores
 * the pair in the list map and queues a TimedEntry that carries the key, the value and an absolute
 * expiry time. An expired entry is removed by key and value together, so other values under the
 * same key stay. Cleanup runs either on a supplied scheduled executor, draining every due entry on
 * each run, or on a new thread that blocks on the queue until interrupted.
 */
package ru.seltevo.common.util;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TimeoutListMap<K extends Comparable<K>, V> {
	private static final Logger logger = Logger.getLogger(TimeoutListMap.class);
	private final CopyOnWriteListMap<K, V> map = new CopyOnWriteListMap<>(64, 2);
	private final DelayQueue<TimedEntry> expiryQueue = new DelayQueue<>();
	private final Runnable cleanupTask;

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
			while (true) {
				try {
					TimedEntry entry = expQueue.take();
					map.remove(entry.key, entry.value);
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
					map.remove(entry.key, entry.value);
				}
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}


	public TimeoutListMap(ScheduledExecutorService executor, long initialDelay, long delay, TimeUnit unit) {
		cleanupTask = new PollingExpiryRemover();
		executor.scheduleWithFixedDelay(cleanupTask, initialDelay, delay, unit);
	}

	public TimeoutListMap(BlockingQueue<? extends Map.Entry<K, V>> queue, String threadName) {
		cleanupTask = new BlockingExpiryRemover();
		new Thread(cleanupTask, threadName).start();
	}

	/**
	 * timeout is an absolute time in milliseconds, compared with System.currentTimeMillis, not a
	 * duration; for example, passing now plus 5000 expires the value about five seconds later.
	 */
	public void add(K key, V value, long timeout) {
		map.add(key, value);
		expiryQueue.add(new TimedEntry(key, value, timeout));
	}

	public boolean remove(K key, V value) {
		return map.remove(key, value);
	}

	public List<V> get(K key) {
		return map.get(key);
	}

	public List<V> remove(K key) {
		return map.remove(key);
	}
}
