package ru.seltevo.common.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Блокировка с контролем монопольности захвата.
 * <p>
 * При многопоточной работе предпочтительно использование этой блокировки, а не
 * {@link java.util.concurrent.locks.ReentrantLock ReentrantLock}, так как в
 * случаи возникновения проблем в работе многопоточной системы информация о
 * возможном вызове {@link java.util.concurrent.locks.ReentrantLock#lock()
 * ReentrantLock.lock()} в двух потоках выдает лучшую диагностику чем может
 * предоставить средства этой библиотеки. Немного нарушая идеологию блокировок доступна возможность
 * блокировки с таймаутом. Отсюда такая конструкция вместе с информацией о предыдущем захвате блокировки.
 * <p>
 * Возможно как применение этой блокировки для диагностики, так и постоянная замена использования
 * блокировки java.util.concurrent.locks.ReentrantLock на
 * ru.seltevo.common.util.CheckReentrantLock.
 * @see java.util.concurrent.locks.ReentrantLock
 */
public class CheckReentrantLock extends ReentrantLock {

	private static final Logger log = Logger.getLogger(CheckReentrantLock.class);

	private StackTraceElement[] creationTrace;
	
	private String name = "";

	protected CheckReentrantLock() {
	}

	public CheckReentrantLock(String name) {
		this.name = name;
	}

	@Override
	public void lock() {
		final boolean acquired;
		try {
			// Does not block forever. It waits 15 s, logs the owner's stack, waits another 45 s,
			// then throws RuntimeException without holding the lock.
			acquired = super.tryLock(15, TimeUnit.SECONDS);
			if (!acquired) {
				// Can be null if the lock was released after the timed wait.
				Thread owner = getOwner();
				RuntimeException stackHead = null;
				if (creationTrace != null) {
					stackHead = new RuntimeException("Trace: " + owner, stackHead);
					stackHead.setStackTrace(creationTrace);
					RuntimeException prevAccessStack = new RuntimeException();
					prevAccessStack.setStackTrace(creationTrace);
					log.warn("Object is locked by", prevAccessStack);
				}
				if (owner != null) {
					// сохраняем очередь исполнения
					stackHead = new RuntimeException("OwnerThread: " + owner, stackHead);
					// The owner's stack at the moment of timeout shows where it is holding the
					// lock.
					stackHead.setStackTrace(owner.getStackTrace());
				}

				log.warn("Lock wait timeout (waiting next 15s)", new RuntimeException("Lock wait timeout for " + this, stackHead));

				final boolean acquired2 = super.tryLock(45, TimeUnit.SECONDS);

				if (!acquired2) {
					throw new RuntimeException("Lock wait timeout for " + this, stackHead);
				}
			}
			creationTrace = Thread.currentThread().getStackTrace();
		} catch (InterruptedException e) {
			// lock() cannot declare InterruptedException, so it is wrapped.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void unlock() {
		try {
			// Logs the caller's stack first. super.unlock then throws IllegalMonitorStateException
			// for a thread that does not hold the lock.
			if (!super.isHeldByCurrentThread()) {
				log.error("Excess unlock", new RuntimeException());
			}
		} finally {
			super.unlock();
		}
	}

	/**
	 * Unlike tryLock, this does not return false on timeout: it throws with the owner's stack. A
	 * normal return means the lock is held.
	 */
	public void tryLockEx(long time, TimeUnit unit) throws InterruptedException {
		if (!super.tryLock(time, unit)) {
			Thread owner = getOwner();
			RuntimeException stackHead = null;
			if (owner != null) {
				stackHead = new RuntimeException("OwnerThread: " + owner, stackHead);
				stackHead.setStackTrace(owner.getStackTrace());
			}
			throw new RuntimeException("Lock wait timeout for " + this, stackHead);
		}
	}

	@Override
	public String toString() {
		// The identity hash tells apart instances with the same name in timeout messages.
		return name + "@" + System.identityHashCode(this);
	}
}
