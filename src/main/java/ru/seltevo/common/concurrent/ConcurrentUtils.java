/*
 * Runs Runnables on a temporary fixed thread pool and blocks until all of them finish, logging
 * task failures instead of throwing them.
 */
package ru.seltevo.common.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class ConcurrentUtils {

    private static final Logger log = Logger.getLogger(ConcurrentUtils.class);

    /**
     * Ждёт завершения всех задач; ошибки задач записываются в лог.
     */
    public static <T> void awaitFutures(List<Future<T>> futures) throws InterruptedException {
        // get blocks until each task ends. An ExecutionException is logged with the task's own
        // exception and the loop moves on, while an interrupt ends the wait and propagates.
        for (Future<T> future : futures) {
            try {
                future.get();
            } catch (ExecutionException e) {
                log.error(e.getMessage(), e.getCause());
            }
        }
    }

    /**
     * Выполняет задачи в threads потоках и ждёт завершения всех.
     */
    public static <T extends Runnable> void invokeAll(List<T> tasks, int threads) throws InterruptedException {
        if (tasks.isEmpty()) {
            return;
        }
        // The pool size is threads capped by the task count and raised to at least one: threads 8
        // with 3 tasks gives 3, and threads 0 gives 1.
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Math.min(threads, tasks.size())));
        try {
            List<Callable<Object>> callables = new ArrayList<>(tasks.size());
            for (T task : tasks) {
                callables.add(Executors.callable(task));
            }
            awaitFutures(executor.invokeAll(callables));
        } finally {
            // Calling shutdown in finally releases the pool even when the wait is interrupted.
            executor.shutdown();
        }
    }
}
