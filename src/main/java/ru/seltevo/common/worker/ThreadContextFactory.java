package ru.seltevo.common.worker;

/**
 * Создаёт контекст для каждого нового потока исполнения.
 */
public interface ThreadContextFactory<C extends ThreadContext> {
    C newThreadContext();
}
