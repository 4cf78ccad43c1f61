/*
 * Base class for DelayQueue elements that expire at an absolute wall-clock time in milliseconds:
 * the queue releases an entry once getDelay reaches zero or below, and orders entries by that
 * time.
 */
package ru.seltevo.common.util;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

abstract class ExpiringEntry implements Delayed {
	protected final long expireTime;

	public ExpiringEntry(long expireTime) {
		this.expireTime = expireTime;
	}

	public long getDelay(TimeUnit unit) {
		return unit.convert(expireTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	public int compareExpiry(Delayed o) {
		if (o == this) {
			return 0;
		}
		// The other entry must also be an ExpiringEntry, or the cast throws ClassCastException.
		ExpiringEntry other = (ExpiringEntry) o;
		return Long.compare(expireTime, other.expireTime);
	}

	public int compareTo(Delayed o) {
		return compareExpiry((Delayed) o);
	}
}
