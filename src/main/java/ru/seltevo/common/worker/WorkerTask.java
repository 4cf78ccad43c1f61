/*
 * Base for tasks that run with a ThreadContext installed as the thread's current context. run uses
 * a context set explicitly, else the context of the WorkerThread it runs on, else none; then it
 * calls runImpl, commits a Commitable context and recycles a Recyclable one. The static factories
 * build pools whose threads come from WorkerThreadFactory with a given context factory, and
 * newBlockingFixedThreadPool makes submission wait for room instead of rejecting. runSync runs
 * tasks on fresh threads, each with a new context, and returns when all are done.
 */
package ru.seltevo.common.worker;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class WorkerTask<C extends ThreadContext> implements Runnable {

    private final static Logger log = Logger.getLogger(WorkerTask.class);

    protected C context;

    public void setContext(C context) {
        this.context = context;
    }

    /**
     * вызов задачи настраивает контекст потока исполнения и вызывает реализацию runImpl().
     */
    public void run() {
        // A context set explicitly stays in the field after the run, so a reused task runs with it
        // again.
        if(context != null) {
            ThreadContext savedContext = ThreadContext.get();
            ThreadContext.set(context);
            try {
                runImpl();
                // Commit runs only when runImpl returned normally; a throwable skips it and is
                // logged, not rethrown.
                if(context instanceof Commitable) {
                    ((Commitable)context).commit();
                }
            } catch(Throwable e) {
                log.error(e.getMessage(), e);
            } finally {
                // The previous thread context is restored even on failure, so a nested task never
                // leaves its own context installed.
                ThreadContext.set(savedContext);
                if(context instanceof Recyclable) {
                    ((Recyclable)context).recycle();
                }
            }
        } else {
            Thread currentThread = Thread.currentThread();
            if(currentThread instanceof WorkerThread) {
                // The worker thread's long-lived context is borrowed for this run only and cleared
                // afterwards, so the next run picks up the context of whatever thread it runs on.
                context = (C) ((WorkerThread)currentThread).context;
                ThreadContext savedContext = ThreadContext.get();
                ThreadContext.set(context);
                try {
                    runImpl();
                    if (context instanceof Commitable) {
                        ((Commitable) context).commit();
                    }
                } catch (Throwable e) {
                    log.error(e.getMessage(), e);
                } finally {
                    ThreadContext.set(savedContext);
                    if(context instanceof Recyclable) {
                        ((Recyclable)context).recycle();
                    }
                }
                context = null;
            } else {
                // With no context and no worker thread, runImpl sees the thread's current context
                // unchanged.
                try {
                    runImpl();
                } catch (Throwable e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    protected abstract void runImpl() throws Exception;

    public static <C extends ThreadContext> ExecutorService newFixedThreadPool(String name, String logPrefix, ThreadContextFactory<C> contextFactory, int threadCount) {
        WorkerThreadFactory<C> threadFactory = new WorkerThreadFactory<>(name, logPrefix, contextFactory);
        // Unbounded queue, so submissions neither block nor get rejected while the pool is
        // running.
        return new ThreadPoolExecutor(threadCount, threadCount, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
    }

    /**
     * Bounded queue with a policy chosen by the caller, for example BlockingExecutionHandler to
     * wait for room.
     */
    public static <C extends ThreadContext> ExecutorService newFixedThreadPool(String name, String logPrefix, ThreadContextFactory<C> contextFactory, int poolSize, int queueSize, RejectedExecutionHandler policy) {
        WorkerThreadFactory<C> threadFactory = new WorkerThreadFactory<>(name, logPrefix, contextFactory);
        return new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(queueSize), threadFactory, policy);
    }

    public static <C extends ThreadContext> ExecutorService newBlockingFixedThreadPool(String name, String logPrefix, ThreadContextFactory<C> contextFactory, int poolSize, int queueSize) {
        return newPool(name, logPrefix, contextFactory, poolSize, poolSize, 0, TimeUnit.MILLISECONDS, queueSize);
    }

    private static <C extends ThreadContext> ExecutorService newPool(String name, String logPrefix, ThreadContextFactory<C> contextFactory, int maximumPoolSize, int corePoolSize, long keepAliveTime, TimeUnit unit, int queueSize) {
        WorkerThreadFactory<C> threadFactory = new WorkerThreadFactory<>(name, logPrefix, contextFactory);
        BlockingQueue<Runnable> queue;
        if(queueSize>0) {
            // ThreadPoolExecutor hands work to offer once all core threads exist; because offer
            // blocks on put here, execute waits for a free slot instead of rejecting.
            queue = new ArrayBlockingQueue<Runnable>(queueSize) {
                public boolean offerRunnable(Runnable e) {
                    try {
                        super.put(e);
                    } catch (InterruptedException e1) {
                        // On interrupt the flag is restored and false is returned, which lets the
                        // executor fall back to its rejection policy.
                        Thread.currentThread().interrupt();
                        log.error(e1.getMessage(), e1);
                        return false;
                    }
                    return true;
                }

                @Override
                public boolean offer(Runnable e) {
                    return offerRunnable(e);
                }
            };
        } else {
            // With queueSize 0 there is no buffer, so put waits until an idle worker takes the
            // task.
            queue = new SynchronousQueue<Runnable>(){
                public boolean offerRunnable(Runnable e) {
                    try {
                        super.put(e);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        log.error(e1.getMessage(), e1);
                        return false;
                    }
                    return true;
                }

                @Override
                public boolean offer(Runnable e) {
                    return offerRunnable(e);
                }
            };
        }
        return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, queue, threadFactory);
    }

    public static <C extends ThreadContext> ScheduledExecutorService newScheduledThreadPool(String name, String logPrefix, ThreadContextFactory<C> contextFactory, int threadCount) {
        WorkerThreadFactory<C> threadFactory = new WorkerThreadFactory<>(name, logPrefix, contextFactory);
        return Executors.newScheduledThreadPool(threadCount, threadFactory);
    }

    public static class BlockingExecutionHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            try {
                if (!executor.isShutdown()) {
                    executor.getQueue().put(r);
                }
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RejectedExecutionException("Executor was interrupted while the task was waiting to put on work queue", e);
            }
        }
    }

    public static <C extends ThreadContext> void runSync(ThreadContextFactory<C> threadContextFactory, List<WorkerTask<C>> tasks) {
        runSync(threadContextFactory, tasks.toArray(new WorkerTask[tasks.size()]));
    }

	public static <C extends ThreadContext> void runSync(final ThreadContextFactory<C> threadContextFactory, final WorkerTask<C>... tasks) {
        // Starts at 1 - n so the final acquire succeeds only after all n releases; for example 3
        // tasks start at -2, and the third release brings it to 1. With no tasks it returns at
        // once.
        final Semaphore done = new Semaphore(1 - tasks.length);
        for (final WorkerTask task : tasks) {
            Runnable r = new Runnable() {
                public void run() {
                    // Each task gets a new context from the factory, created on its own thread;
                    // task.run installs it, then commits or recycles it.
                    task.setContext(threadContextFactory.newThreadContext());
                    task.run();
                    // Reached even when runImpl fails, since run logs that failure instead of
                    // throwing.
                    done.release();
                };
            };
            Thread thread = new Thread(r);
            thread.start();
        }
        done.acquireUninterruptibly();
    }
}
