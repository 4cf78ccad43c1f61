/*
 * Spreads items produced on many threads across count consumer threads. Each producer thread owns
 * a ConveyorContext with one buffer per consumer, and a full buffer goes as a batch into that
 * consumer's bounded queue, blocking while the queue is full. Each consumer thread runs a
 * ConveyorLoop that calls process for every batch under its own context from contextFactory. When
 * a producer context is destroyed, its partial buffers go to unbounded finish queues, which
 * consumers drain after their input queue during shutdown. The permits semaphore counts live
 * producer contexts, so the static process method can wait for every producer to flush before
 * calling shutdown.
 */
package ru.seltevo.common.worker;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.concurrent.ConcurrentUtils;
import ru.seltevo.common.sql.ConnectionSet;

public abstract class Conveyor<T, S extends Conveyor.ConveyorContext<T>, C extends ThreadContext> implements ThreadContextFactory<S> {

    /**
     * Producer-side context holding one buffer per consumer thread, each pre-sized to batchSize.
     */
    public static class ConveyorContext<T> extends DefaultContext {
        private final Conveyor<T, ?, ?> conveyor;
        private final int batchSize;
        private final int count;
        private final List<T>[] buffers;
        @SuppressWarnings("unchecked")
        public ConveyorContext(ConnectionSet conSet, Conveyor<T,?,?> conveyor) {
            super(conSet);
            this.conveyor = conveyor;
            this.count = conveyor.count;
            this.batchSize = conveyor.batchSize;
            buffers = (List<T>[]) new List[count];
            for(int i = 0; i < count; i++) {
                buffers[i] = new ArrayList<T>(batchSize);
            }
        }

        @Override
        public void init() {
            // Takes one permit away, so the semaphore, which starts at 1, sits at 1 - n while n
            // contexts are alive.
            conveyor.permits.reduce();
            super.init();
        }

        @Override
        public void destroy() {
            // Partial buffers must be flushed before shutdown, because addToFinished throws once
            // runState leaves RUN_STATE_WORK.
            for(int i = 0; i < count; i++) {
                List<T> buffer = buffers[i];
                if(buffer.size() > 0) {
                    buffers[i] = null;
                    conveyor.addToFinished(i, buffer);
                }
            }
            super.destroy();
            // Released only after the flush, so a thread waiting on permits finds every buffer of
            // this context already queued.
            conveyor.permits.release();
        }

        public void add(int bufferIndex, T item) {
            // Folds the index onto a consumer; for example count 4 and index 10 give buffer 2, so
            // equal indexes always reach the same consumer thread. The index must not be negative,
            // because % keeps the sign.
            bufferIndex = bufferIndex % count;
            List<T> buffer = buffers[bufferIndex];
            buffer.add(item);
            if(buffer.size() >= batchSize) {
                try {
                    // A fresh list replaces the full one before the hand-over, so the consumer
                    // owns the full batch and later adds go to the new buffer.
                    buffers[bufferIndex] = new ArrayList<T>(buffer.size());
                    conveyor.enqueue(bufferIndex, buffer);
                } catch (InterruptedException e) {
                    LOG.error(e.getMessage(), e);
                    // If the blocking put is interrupted, the full buffer is put back so no item
                    // is lost and the interrupt flag is restored; the buffer is then at or above
                    // batchSize, so the next add tries the hand-over again.
                    buffers[bufferIndex] = buffer;
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private static final Logger LOG = Logger.getLogger(Conveyor.class);

    /**
     * Adapts a WorkerTask to Callable so it can be passed to an executor's invokeAll.
     */
    public static abstract class ConveyorTask<T, C extends ConveyorContext<T>> extends WorkerTask<C> implements Callable<Void> {
        public Void call() throws Exception {
            run();
            return null;
        }
    }

    /**
     * A one-permit semaphore whose permits can be reduced below zero, used to count live
     * ConveyorContext instances.
     */
    private class PermitSemaphore extends Semaphore {
        public PermitSemaphore() {
            super(1);
        }
        public void reduce() {
            reducePermits(1);
        }
    }
    private final PermitSemaphore permits = new PermitSemaphore();

    /**
     * текущее состояние см. RUN_STATE_*
     */
    protected volatile int runState;

    protected final int count;
    protected final int batchSize;
    /**
     * Bounded input queue per consumer thread; buffer i of every producer always goes to
     * queues[i].
     */
    protected final BlockingQueue<List<T>>[] queues;
    /**
     * Unbounded queue per consumer for the partial batches flushed when a producer context is
     * destroyed.
     */
    protected final Queue<List<T>>[] finishQueues;
    private final FutureTask<Boolean>[] tasks;
    private final Thread[] threads;
    private final ThreadContextFactory<C> contextFactory;
    private class ConveyorLoop implements Runnable {
        private final ThreadContextFactory<C> factory;
        private final BlockingQueue<List<T>> inputQueue;
        private final Queue<List<T>> finishQueue;
        private C context;

        ConveyorLoop(ThreadContextFactory<C> factory, BlockingQueue<List<T>> inputQueue, Queue<List<T>> finishQueue) {
            this.factory = factory;
            this.inputQueue = inputQueue;
            this.finishQueue = finishQueue;
        }

        /**
         * The consumer's context is created and initialised on its own thread. A failing batch is
         * logged and the loop goes on. The first such exception is rethrown only after all batches
         * are handled and the context is destroyed, so the FutureTask holds it for shutdown.
         */
        public void run() {
            context = factory.newThreadContext();
            context.init();
            Exception failure = null;
            try {
                List<T> itemList;
                while ((itemList = takeBatch()) != null) {
                    try {
                        process(itemList, context);
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                        if (failure == null) {
                            failure = e;
                        }
                    }
                }
                // Partial batches are processed only after the input queue is empty, so they
                // follow every full batch of this consumer; an exception here ends the loop at
                // once.
                while((itemList = pollFinished()) != null) {
                    process(itemList, context);
                }
            } catch(Exception e) {
                LOG.error(e.getMessage(), e);
                // The FutureTask keeps this as its outcome; shutdown() reports it.
                throw new RuntimeException(e);
            } finally {
                context.destroy();
            }
            if (failure != null) {
                throw new RuntimeException(failure);
            }
        }

        /**
         * While the state is working, it blocks on take. Shutdown switches runState to
         * RUN_STATE_WAIT and interrupts the thread; the interrupt is swallowed and the next pass
         * polls without blocking, returning null once the queue is empty.
         */
        List<T> takeBatch() {
            while (true) {
                try {
                    int runState = Conveyor.this.runState;
                    if (runState > RUN_STATE_WAIT) {
                        return null;
                    }
                    List<T> list;
                    if (runState == RUN_STATE_WAIT) {
                        list = inputQueue.poll();
                    } else {
                        list = inputQueue.take();
                    }
                    if (list != null) {
                        return list;
                    }
                    // A null poll while the queue is not empty means a batch arrived in between,
                    // so the loop tries again.
                    if(inputQueue.isEmpty()) {
                        return null;
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        List<T> pollFinished() {
            while (true) {
                int runState = Conveyor.this.runState;
                if(runState > RUN_STATE_WAIT) {
                    return null;
                }
                List<T> list = finishQueue.poll();
                if(list != null) {
                    return list;
                }
                if(finishQueue.isEmpty()) {
                    return null;
                }
            }
        }
    }

    public Conveyor(final int count, final int capacity, final int batchSize, final ThreadContextFactory<C> contextFactory) {
        this.count = count;
        this.batchSize = batchSize;
        this.contextFactory = contextFactory;
        // The arrays are created raw because Java cannot create arrays of parameterised types.
        final BlockingQueue<List<T>>[] queues = new BlockingQueue[count];
        final Queue<List<T>>[] finishQueues = new Queue[count];
        final FutureTask<Boolean>[] tasks = new FutureTask[count];
        final Thread[] threads = new Thread[count];
        for (int i = 0; i < count; i++) {
            ArrayBlockingQueue<List<T>> q = new ArrayBlockingQueue<>(capacity);
            ConcurrentLinkedQueue<List<T>> fq = new ConcurrentLinkedQueue<>();
            FutureTask<Boolean> t = new FutureTask<>(new ConveyorLoop(contextFactory, q, fq), Boolean.TRUE);
            queues[i] = q;
            finishQueues[i] = fq;
            tasks[i] = t;
            // Consumer threads start inside the constructor; the default 0 of runState already
            // equals RUN_STATE_WORK, so they block on take right away.
            threads[i] = new Thread(t);
            threads[i].start();
        }
        this.queues = queues;
        this.finishQueues = finishQueues;
        this.tasks = tasks;
        this.threads = threads;
        runState = RUN_STATE_WORK;
    }

    /**
     * put blocks while this consumer's queue is at capacity, which holds producers to the
     * consumer's pace.
     */
    void enqueue(int index, List<T> buffer) throws InterruptedException {
        if (runState != RUN_STATE_WORK) {
            throw new IllegalStateException();
        }
        queues[index].put(buffer);
    }

    void addToFinished(int index, List<T> buffer) {
        if (runState != RUN_STATE_WORK) {
            throw new IllegalStateException();
        }
        finishQueues[index].add(buffer);
    }

    protected abstract void process(List<T> list, C context) throws BGException;

    private static final int RUN_STATE_WAIT = 1;
    private static final int RUN_STATE_WORK = 0;

    /**
     * Waits for every consumer task, then shuts down contextFactory as well when it is another
     * Conveyor. That conveyor received items from this one's consumer contexts, so it stops after
     * them. Only the first failure is rethrown, and only after that chained shutdown.
     */
    public void shutdown() throws InterruptedException {
        runState = RUN_STATE_WAIT;
        for (Thread thread : threads) {
            thread.interrupt();
        }
        RuntimeException failure = null;
        for (FutureTask<Boolean> task : tasks) {
            try {
                task.get();
            } catch (CancellationException ignore) {
            } catch (ExecutionException e) {
                if (failure == null) {
                    failure = new RuntimeException(e.getCause());
                }
            }
        }
        if (contextFactory instanceof Conveyor && contextFactory != this) {
            ((Conveyor) contextFactory).shutdown();
        }
        if (failure != null) {
            throw failure;
        }
    }

    public static <T,C> void process(String prefix, Conveyor<T, ? extends ConveyorContext<T>, ? extends ThreadContext> conveyor, List<? extends Callable<C>> inputTasks) throws InterruptedException {

        // The conveyor is passed as the pool's context factory, so the input threads act as
        // producers.
        final ExecutorService executor = WorkerTask.newFixedThreadPool(prefix, null, conveyor, inputTasks.size());
        ConcurrentUtils.awaitFutures(executor.invokeAll(inputTasks));
        executor.shutdown();
        executor.awaitTermination(1, TimeUnit.DAYS);
        // Blocks until every ConveyorContext has been destroyed and the count is back at 1; for
        // example three live contexts leave -2 permits, and the third destroy makes acquire
        // possible. By then all partial buffers are queued, so shutdown can run.
        conveyor.permits.acquire();
        conveyor.shutdown();
    }

    /**
     * Producers get a ConveyorContext with a new ConnectionSet from setup, while consumer contexts
     * come from the supplied factory.
     */
    public static abstract class AbstractConveyor<T, C extends ThreadContext> extends Conveyor<T, ConveyorContext<T>, C> {
        private final DefaultServerSetup setup;
        public AbstractConveyor(int count, int capacity, int batchSize, final DefaultServerSetup setup, final ThreadContextFactory<C> contextFactory)
        {
            super(count, capacity, batchSize, contextFactory);
            this.setup = setup;
        }

        @Override
        public ConveyorContext<T> newThreadContext() {
            return new ConveyorContext<>(ConnectionSet.newInstance(setup, true), this);
        }
    }

    /**
     * Consumer threads get a plain DefaultContext, each with its own ConnectionSet, while
     * producers get a ConveyorContext from newThreadContext.
     */
    public static abstract class DefaultConveyor<T> extends Conveyor<T, ConveyorContext<T>, DefaultContext> {
        private final DefaultServerSetup setup;
        public DefaultConveyor(int count, int capacity, int batchSize, final DefaultServerSetup setup)
        {
            super(count, capacity, batchSize, new ThreadContextFactory<DefaultContext>() {
                public DefaultContext createContext() {
                    return new DefaultContext(ConnectionSet.newInstance(setup, true));
                }

                public DefaultContext newThreadContext() {
                    return createContext();
                }
            });
            this.setup = setup;
        }

        @Override
        public ConveyorContext<T> newThreadContext() {
            return new ConveyorContext<>(ConnectionSet.newInstance(setup, true), this);
        }
    }
}
