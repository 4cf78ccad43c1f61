/*
 * Keeps a concurrent key–value map in which each key is itself a Delayed, and removes a key's
 * mapping once that key's delay has elapsed. put stores the pair and queues the key in a
 * DelayQueue. A cleanup task then removes each expired key from the map; it runs either as a
 * dedicated thread blocking on the queue or as a periodic task on a supplied executor. Explicit
 * removal touches only the map, so the key stays queued until it expires.
 */
package ru.seltevo.common.util;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TimeoutKeyMap<K extends Delayed, V> {
	private static final Logger logger = Logger.getLogger(TimeoutKeyMap.class);
	private final ConcurrentMap<K, V> map = new ConcurrentHashMap<>();
	private final DelayQueue<K> expiryQueue = new DelayQueue<>();
	private final Runnable cleanupTask;

	private class BlockingExpiryRemover implements Runnable {
		public void run() {
			BlockingQueue<K> expQueue = expiryQueue;
			while (true) {
				try {
					K key = expQueue.take();
					// Removal is by key alone. If the same key is put twice, both copies are
					// queued, and the first one to expire drops whatever value is mapped at that
					// moment.
					map.remove(key);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					logger.error(e.getMessage(), e);
					break;
				} catch (Throwable e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	private class PollingExpiryRemover implements Runnable {
		public void run() {
			try {
				Queue<K> expQueue = expiryQueue;
				K key;
				while ((key = expQueue.poll()) != null) {
					map.remove(key);
				}
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	public TimeoutKeyMap(ScheduledExecutorService executor, long initialDelay, long delay, TimeUnit unit) {
		cleanupTask = new PollingExpiryRemover();
		executor.scheduleWithFixedDelay(cleanupTask, initialDelay, delay, unit);
	}

	public TimeoutKeyMap(String threadName) {
		cleanupTask = new BlockingExpiryRemover();
		new Thread(cleanupTask, threadName).start();
	}

	public void put(K key, V value) {
		map.put(key, value);
		expiryQueue.add(key);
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
