/*
 * Runs a batch of tasks on a fixed delay. start creates a single-thread scheduler whose thread
 * carries a server context and schedules this object. Each run reads the current task list through
 * readTasks and passes it with threadCount to ConcurrentUtils.invokeAll. shutdown stops the
 * scheduling and waits for the running batch; start must come first, since the executor is created
 * there.
 */
package ru.seltevo.common.worker;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContextThreadFactory;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.concurrent.ConcurrentUtils;

    public abstract class PeriodicalTaskRunner<T extends Runnable> implements Runnable {

        private final static Logger LOG = Logger.getLogger(PeriodicalTaskRunner.class);

        protected final Setup setup;
        /**
         * Package-visible and set only by start, so it is null until then.
         */
        ScheduledExecutorService executor;
        private final int threadCount;
        private final long initialDelay;
        private final long period;
        private final String threadName;
        private final int threadContextId;

        /**
         *
         * @param setup
         * @param threadCount    количество потоков исполнения
         * @param initialDelay   начальная пауза перед стартом, сек
         * @param period         период, сек
         */
        public PeriodicalTaskRunner(final Setup setup, final int threadCount, final long initialDelay, final long period, int threadContextId, String threadName) {
            this.setup = setup;
            this.threadCount = threadCount;
            this.initialDelay = initialDelay;
            this.period = period;
            this.threadContextId = threadContextId;
            this.threadName = threadName;
        }

        public void start() {
            ServerContextThreadFactory contextFactory = new ServerContextThreadFactory(setup, threadContextId, threadName, null);
            executor = Executors.newScheduledThreadPool(1, new WorkerThreadFactory(threadName, null, contextFactory));
            // The fixed delay is counted from the end of one run to the start of the next, in
            // seconds, so runs never overlap.
            executor.scheduleWithFixedDelay(this, initialDelay, period, TimeUnit.SECONDS);
        }

        /**
         * возвращает список задач для исполнения
         * @throws BGException
         */
        protected abstract List<T> readTasks() throws BGException;

        public void run() {
            try {
                List<T> tasks = readTasks();
                ConcurrentUtils.invokeAll(tasks, threadCount);
            } catch (Exception e) {
                LOG.error("", e);
            }
        }

        /**
         * останавливает работу executor
         * @throws InterruptedException
         */
        public void shutdown() throws InterruptedException {
            executor.shutdown();
            // The timeout is so long that this waits, in effect, without limit for the current run
            // to finish.
            executor.awaitTermination(10000000, TimeUnit.SECONDS);
        }
    }
