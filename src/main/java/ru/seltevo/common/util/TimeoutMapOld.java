/*
 * Concurrent key–value map whose mappings are dropped by key when the key leaves a shared queue,
 * using one of three cleanup strategies chosen by the constructor. put stores the pair and appends
 * the key. Then a matcher-driven periodic task removes keys from the head of a FIFO queue while
 * the matcher accepts them, or a periodic task drains a caller's DelayQueue of due keys, or a new
 * thread takes keys from a caller's blocking queue. Removal is by key alone, so an earlier queued
 * copy of a key can drop a later put under the same key.
 */
package ru.seltevo.common.util;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TimeoutMapOld<K, V> {
	private static final Logger logger = Logger.getLogger(TimeoutMapOld.class);

	private final ConcurrentMap<K, V> map;
	private final Queue<K> queue;
	private final Matcher<K> matcher;
	private final Runnable task;

	private class MatchingExpiryRemover implements Runnable {
		@Override
		public void run() {
			try {
				Queue<K> queue = TimeoutMapOld.this.queue;
				K key;
				while ((key = queue.peek()) != null) {
					// Only the head is checked; the first rejected key ends the run and leaves the
					// rest for the next scheduled run.
					if (matcher.matched(key)) {
						key = queue.poll();
						map.remove(key);
					} else {
						break;
					}
				}
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	private class PollingExpiryRemover implements Runnable {
		@Override
		public void run() {
			try {
				final Queue<K> queue = TimeoutMapOld.this.queue;
				K key;
				while ((key = queue.poll()) != null) {
					map.remove(key);
				}
			} catch (final Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	private class BlockingExpiryRemover implements Runnable {
		@Override
		public void run() {
			final BlockingQueue<K> queue = (BlockingQueue<K>) TimeoutMapOld.this.queue;
			while (true) {
				try {
					final K key = queue.take();
					map.remove(key);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
					// The interrupt flag is restored and the thread ends without logging.
					return;
				} catch (final Throwable e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	public TimeoutMapOld(Matcher<K> matcher, ScheduledExecutorService executor, long initialDelay, long delay,	TimeUnit unit) {
		if (matcher == null) {
			throw new IllegalArgumentException();
		}

		this.map = new ConcurrentHashMap<>();
		this.queue = new LinkedBlockingQueue<K>();
		this.matcher = matcher;
		this.task = new MatchingExpiryRemover();

		executor.scheduleWithFixedDelay(task, initialDelay, delay, unit);
	}

	public TimeoutMapOld(DelayQueue<?> queue,
					  ScheduledExecutorService executor, long initialDelay, long delay, TimeUnit unit) {
		this.map = new ConcurrentHashMap<>();
		// The queue receives the same keys that put adds, so keys are expected to be Delayed for
		// the DelayQueue to order and release them.
		this.queue = (Queue) queue;
		this.matcher = null;
		this.task = new PollingExpiryRemover();

		executor.scheduleWithFixedDelay(task, initialDelay, delay, unit);
	}

	public TimeoutMapOld(BlockingQueue<K> queue, String threadName) {
		this.map = new ConcurrentHashMap<>();
		this.queue = queue;
		this.matcher = null;
		this.task = new BlockingExpiryRemover();

		new Thread(task, threadName).start();
	}

	public void put(K key, V value) {
		map.put(key, value);
		queue.add(key);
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
}
