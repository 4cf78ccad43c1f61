/*
 * Thread factory for an executor: each new thread is a WorkerThread named from the base name and a
 * running counter, with its own context taken from the context factory.
 */
package ru.seltevo.common.worker;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Создаёт потоки {@link WorkerThread} с именами name-1, name-2... и новым контекстом от фабрики.
 */
public class WorkerThreadFactory<C extends ThreadContext> implements ThreadFactory {

    private final String name;
    private final String logPrefix;
    private final ThreadContextFactory<C> contextFactory;
    /**
     * Incremented before use, so the first thread is name-1; being atomic, concurrent newThread
     * calls get distinct numbers.
     */
    private final AtomicInteger count = new AtomicInteger();

    public WorkerThreadFactory(String name, String logPrefix, ThreadContextFactory<C> contextFactory) {
        this.name = name;
        this.logPrefix = logPrefix;
        this.contextFactory = contextFactory;
    }

    @Override
    public Thread newThread(Runnable r) {
        // Asks the factory for a fresh context on every call, so no two threads from here share
        // one.
        return new WorkerThread<>(null, r, name + "-" + count.incrementAndGet(), 0, logPrefix, contextFactory.newThreadContext());
    }
}
