/*
 * Submits tasks to a pool of threadCount threads whose contexts come from the given factory. The
 * pool has a queue of threadCount slots whose offer blocks, so putNextTask waits rather than fails
 * once every thread is busy and the queue is full. finish lets queued work complete and interrupt
 * cancels it; both then wait up to 40 minutes.
 */
package ru.seltevo.common.worker;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;

public class TaskDistrubuter< T extends Callable<Object>, C extends ServerContext> {

    private final ExecutorService executor;
    Logger log = Logger.getLogger(TaskDistrubuter.class);
    int taskCount = 0;

    public TaskDistrubuter(int threadCount, Setup setup, ThreadContextFactory<C> contextFactory, String poolName) {
        executor = WorkerTask.newBlockingFixedThreadPool(poolName, null, contextFactory, threadCount, threadCount);
    }

    /**
     * Отправляет задачу на исполнение
     * @param task задача
     * @throws InterruptedException
     */
    public Future<Object> putNextTask(T task) throws InterruptedException {
        Future<Object> f = executor.submit(task);
        taskCount++;
        log.trace("new task sumbmited. Task count = " + taskCount);
        return f;
    }

    /**
     * Does not shut the pool down, so it returns only at the 40 minute timeout unless another call
     * has shut the pool down.
     */
    public void awaitTermination()  throws InterruptedException {
        executor.awaitTermination(40, TimeUnit.MINUTES);
    }

    public void finish() throws InterruptedException {
        executor.shutdown();
        executor.awaitTermination(40, TimeUnit.MINUTES);
    }

    public void interrupt() throws InterruptedException {
        executor.shutdownNow();
        executor.awaitTermination(40, TimeUnit.MINUTES);
    }

}
