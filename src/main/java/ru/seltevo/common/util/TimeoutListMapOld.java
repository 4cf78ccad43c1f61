/*
 * Keeps a list-per-key map whose values are dropped by one of three cleanup strategies chosen by
 * the constructor, all reading the one queue of key–value entries that add fills. With a matcher,
 * a fixed-rate task removes entries from the head of a FIFO queue while the matcher accepts them.
 * With a caller's DelayQueue, a fixed-delay task drains every entry that is due. With a caller's
 * blocking queue, a new thread takes entries as they arrive. Every removal targets the exact key
 * and value pair.
 */
package ru.seltevo.common.util;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.common.model.KeyValue;

public class TimeoutListMapOld<K extends Comparable<K>, V> {
	private static final Logger logger = Logger.getLogger(TimeoutListMapOld.class);

	private final CopyOnWriteListMap<K, V> map;
	private final Queue<Map.Entry<K, V>> queue;
	private final Matcher<Map.Entry<K, V>> matcher;
	private final Runnable task;

	private class MatchingExpiryRemover implements Runnable {
		@Override
		public void run() {
			try {
				Queue<Map.Entry<K, V>> queue = TimeoutListMapOld.this.queue;
				Map.Entry<K, V> entry;
				// Stops at the first entry the matcher rejects, so entries queued behind it wait
				// for a later run even if they would match; the order of add calls decides the
				// order of checks.
				while ((entry = queue.peek()) != null) {
					if (matcher.matched(entry)) {
						entry = queue.poll();
						map.remove(entry.getKey(), entry.getValue());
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
				Queue<Map.Entry<K, V>> queue = TimeoutListMapOld.this.queue;
				Map.Entry<K, V> entry;
				while ((entry = queue.poll()) != null) {
					map.remove(entry.getKey(), entry.getValue());
				}
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	private class BlockingExpiryRemover implements Runnable {
		@Override
		public void run() {
			// The cast needs the stored queue to be a BlockingQueue; the only constructor that
			// creates this task takes one.
			final BlockingQueue<Map.Entry<K, V>> queue = (BlockingQueue<Map.Entry<K, V>>) TimeoutListMapOld.this.queue;
			while (true) {
				try {
					final Map.Entry<K, V> entry = queue.take();
					map.remove(entry.getKey(), entry.getValue());
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
					logger.error(e.getMessage(), e);
					return;
				} catch (final Throwable e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	public TimeoutListMapOld(Matcher<Map.Entry<K, V>> matcher, ScheduledExecutorService executor, long initialDelay, long delay, TimeUnit unit) {
		if (matcher == null) {
			throw new IllegalArgumentException();
		}

		this.map = new CopyOnWriteListMap<>(64, 2);
		this.queue = new LinkedBlockingQueue<Map.Entry<K, V>>();
		this.matcher = matcher;
		this.task = new MatchingExpiryRemover();

		executor.scheduleAtFixedRate(task, initialDelay, delay, unit);
	}

	public TimeoutListMapOld(DelayQueue<? extends Map.Entry<K, V>> queue,
							 ScheduledExecutorService executor, long initialDelay, long delay, TimeUnit unit) {
		this.map = new CopyOnWriteListMap<>(64, 2);
		this.queue = (Queue) queue;
		this.matcher = null;
		this.task = new PollingExpiryRemover();

		executor.scheduleWithFixedDelay(task, initialDelay, delay, unit);
	}

	public TimeoutListMapOld(BlockingQueue<? extends Map.Entry<K, V>> queue, String threadName) {
		this.map = new CopyOnWriteListMap<K, V>(64, 2);
		this.queue = (Queue) queue;
		this.matcher = null;
		this.task = new BlockingExpiryRemover();

		new Thread(task, threadName).start();
	}

	public void add(K key, V value) {
		map.add(key, value);
		queue.add(new KeyValue<K, V>(key, value));
	}

	public void add(Map.Entry<K, V> entry) {
		map.add(entry.getKey(), entry.getValue());
		// Queues the caller's own entry object, so with a DelayQueue that entry's own delay
		// decides when the pair is removed.
		queue.add(entry);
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
