/*
 * Exercises the worker utilities: WorkerTask pools with a per-thread context, BatchWorker draining
 * a queue, TaskDistrubuter and PeriodicalTaskRunner running tasks, and Conveyor passing producer
 * items to consumers. Tests that touch the database first call emptyWorkerTable, then judge the
 * outcome with countRows, so each result is read back from the table on a separate pooled
 * connection rather than taken from the worker. Each test builds its own pool, worker, runner or
 * conveyor and shuts it down itself; the worker_test table and Setup.getSetup() are what the tests
 * share.
 */
package ru.seltevo.common.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContextThreadFactory;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Worker classes with the billing host's context stand-ins; the database ones need the MariaDB
 * test database on 127.0.0.1.
 */
public class WorkersTest {

    /**
     * Context that does nothing but count calls, so the pool test can tell how many commits and
     * recycles happened around its tasks; the counters are atomic because they are bumped on the
     * pool thread and read on the test thread.
     */
    static class CountingContext extends ThreadContext implements Commitable, Recyclable {
        final AtomicInteger commits = new AtomicInteger();
        final AtomicInteger recycles = new AtomicInteger();

        public void commit() {
            commits.incrementAndGet();
        }

        public void recycle() {
            recycles.incrementAndGet();
        }
    }

    /**
     * Runs a passing and a failing task in turn on a one-thread pool named test. The expected
     * record shows both tasks on thread test-1 with ThreadContext.get() returning the supplied
     * context, one commit (the passing task only) and two recycles (one after each task).
     */
    @Test
    public void workerTaskCommitsOnlyAfterSuccessAndAlwaysRecycles() throws Exception {
        final CountingContext context = new CountingContext();
        // The supplier hands back the same CountingContext each time, so the counts from both
        // tasks add up in one object.
        ExecutorService pool = WorkerTask.newFixedThreadPool("test", "nested", () -> context, 1);
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // Each submit is waited on with get before the next one is sent, so seen gets its entries
        // in a fixed order, ok then fail.
        for (final String name : Arrays.asList("ok", "fail")) {
            pool.submit(new WorkerTask<CountingContext>() {
                protected void runImpl() throws Exception {
                    seen.add(name + ":" + (ThreadContext.get() == context) + ":" + Thread.currentThread().getName());
                    if (name.equals("fail")) {
                        throw new Exception("fail");
                    }
                }
            }).get(10, TimeUnit.SECONDS);
        }
        assertEquals(Arrays.asList("ok:true:test-1", "fail:true:test-1"), seen);
        assertEquals(1, context.commits.get());
        assertEquals(2, context.recycles.get());
        pool.shutdown();
    }

    /**
     * Batch worker fed from an in-memory queue that inserts each string into worker_test; the item
     * fail throws before any SQL runs, so it writes no row.
     */
    static class InsertWorker extends BatchWorker<String, ServerContext> {
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

        InsertWorker() {
            super(100);
            batchWait = 100;
            errorPause = 100;
        }

        /**
         * Blocks until an item is queued, so the worker thread can start before the test adds
         * anything.
         */
        protected String takeImpl() throws Exception {
            return queue.take();
        }

        /**
         * Returns null once waitTimeout milliseconds pass with an empty queue.
         */
        protected String pollImpl(long waitTimeout) throws Exception {
            return queue.poll(waitTimeout, TimeUnit.MILLISECONDS);
        }

        protected boolean runWorker() throws BGException {
            return doTasks();
        }

        /**
         * Wraps SQLException in BGException, so a bad item and a database error both leave doTask
         * the same way; the insert uses the connection of the context set on the worker.
         */
        public Object doTask(String item) throws BGException {
            if (item.equals("fail")) {
                throw new BGException("bad item");
            }
            try (PreparedStatement ps = context.getConnectionSet().getConnection().prepareStatement("INSERT INTO worker_test VALUES (?)")) {
                ps.setString(1, item);
                return ps.executeUpdate();
            } catch (SQLException e) {
                throw new BGException(e);
            }
        }
    }

    /**
     * Creates worker_test if it is absent and empties it, so every test that calls this starts
     * counting from zero.
     */
    private static void emptyWorkerTable() throws SQLException {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS worker_test (item VARCHAR(20))");
            st.executeUpdate("TRUNCATE worker_test");
        }
    }

    /**
     * Counts rows over a fresh pooled connection, so it sees only rows visible outside the
     * worker's own connection.
     */
    private static int countRows() throws SQLException {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM worker_test")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Queues a, b, fail, c to a worker on its own thread and polls up to 100 times at 100 ms until
     * three rows show; an expected count of 3 means the failing item is skipped and c is still
     * inserted after it.
     */
    @Test
    public void batchWorkerCommitsEachItemAndSkipsAFailedOne() throws Exception {
        emptyWorkerTable();
        InsertWorker worker = new InsertWorker();
        // The worker's server context comes from the factory and is destroyed only after the
        // worker thread has been told to stop and joined.
        ServerContext context = new ServerContextThreadFactory(Setup.getSetup(), 0, "batch", null).newThreadContext();
        worker.setContext(context);
        Thread thread = new Thread(worker);
        thread.start();
        worker.queue.addAll(Arrays.asList("a", "b", "fail", "c"));
        for (int i = 0; i < 100 && countRows() < 3; i++) {
            Thread.sleep(100);
        }
        // Stop first, then join with a 10 second cap, so the context is not destroyed under a
        // running worker.
        worker.shutdown();
        thread.join(10000);
        context.destroy();
        assertEquals(3, countRows());
    }

    /**
     * Two tasks insert a row each on one pooled thread, and the first throws after its insert; the
     * expected count of 1 means only the kept row remains.
     */
    @Test
    public void failedWorkerTaskIsRolledBackOnItsThread() throws Exception {
        emptyWorkerTable();
        ExecutorService pool = WorkerTask.newFixedThreadPool("rollback", null, new ServerContextThreadFactory(Setup.getSetup(), 0, "rollback", null), 1);
        for (final String item : Arrays.asList("failed", "kept")) {
            pool.submit(new WorkerTask<ServerContext>() {
                protected void runImpl() throws Exception {
                    try (PreparedStatement ps = context.getConnectionSet().getConnection().prepareStatement("INSERT INTO worker_test VALUES (?)")) {
                        ps.setString(1, item);
                        ps.executeUpdate();
                    }
                    if (item.equals("failed")) {
                        throw new Exception("after the insert");
                    }
                }
            }).get(10, TimeUnit.SECONDS);
        }
        pool.shutdown();
        // Waits for termination before counting, so no task is still running when countRows looks
        // at the table.
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(1, countRows());
    }

    /**
     * A two-worker TaskDistrubuter runs a query task that finds its ServerContext through
     * ThreadContext.get(); the reply 42 shows the task ran with a working connection. Then the
     * latch of 4 needs two countdowns from each of at least two runs of readTasks' list within 10
     * seconds.
     */
    @Test(timeout = 30000)
    public void taskDistributerAndPeriodicalRunnerRunTasksInServerContexts() throws Exception {
        TaskDistrubuter<Callable<Object>, ServerContext> distributer = new TaskDistrubuter<>(2, Setup.getSetup(),
                new ServerContextThreadFactory(Setup.getSetup(), 0, "dist", null), "dist");
        Callable<Object> task = () -> {
            ServerContext context = ThreadContext.get();
            try (Statement st = context.getConnectionSet().getConnection().createStatement(); ResultSet rs = st.executeQuery("SELECT 40 + 2")) {
                rs.next();
                return rs.getInt(1);
            }
        };
        assertEquals(42, distributer.putNextTask(task).get(10, TimeUnit.SECONDS));
        distributer.finish();

        final CountDownLatch latch = new CountDownLatch(4);
        PeriodicalTaskRunner<Runnable> runner = new PeriodicalTaskRunner<Runnable>(Setup.getSetup(), 2, 0, 1, 0, "periodical") {
            protected List<Runnable> readTasks() {
                return Arrays.asList(latch::countDown, latch::countDown);
            }
        };
        runner.start();
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        runner.shutdown();
    }

    /**
     * Two producers each add four items keyed by their own value, and the conveyor has two
     * consumers; the expected lists split each producer's items by even and odd key and never mix
     * the two producers' items.
     */
    @Test(timeout = 30000)
    public void conveyorHandsBatchesAndLeftoversToItsConsumers() throws Exception {
        final List<String> processed = Collections.synchronizedList(new ArrayList<>());
        Conveyor.DefaultConveyor<Integer> conveyor = new Conveyor.DefaultConveyor<Integer>(2, 2, 3, Setup.getSetup()) {
            protected void process(List<Integer> list, ru.seltevo.bgbilling.kernel.base.server.DefaultContext context) {
                processed.add(list.toString());
            }
        };
        List<Callable<Void>> producers = new ArrayList<>();
        for (int p = 0; p < 2; p++) {
            final int from = p * 10;
            producers.add(() -> {
                Conveyor.ConveyorContext<Integer> context = ThreadContext.get();
                for (int i = from; i < from + 4; i++) {
                    context.add(i, i);
                }
                return null;
            });
        }
        Conveyor.process("producer", conveyor, producers);
        // Consumers finish in any order, so the strings are sorted before comparing; "[1, 3]"
        // sorts before "[10, 12]" because ',' comes before '0'.
        Collections.sort(processed);
        // batch size 3 per consumer: each producer fills no full batch, so all items are leftovers
        assertEquals(Arrays.asList("[0, 2]", "[1, 3]", "[10, 12]", "[11, 13]"), processed);
    }

    /**
     * One consumer with batch size 1 gets all five items under key 0; the first batch, [0],
     * throws, yet 1 to 4 are still expected in order, and process is expected to end with a
     * RuntimeException afterwards.
     */
    @Test(timeout = 30000)
    public void conveyorGoesOnAfterAFailedBatchAndReportsIt() throws Exception {
        final List<Integer> processed = Collections.synchronizedList(new ArrayList<>());
        Conveyor.DefaultConveyor<Integer> conveyor = new Conveyor.DefaultConveyor<Integer>(1, 1, 1, Setup.getSetup()) {
            protected void process(List<Integer> list, ru.seltevo.bgbilling.kernel.base.server.DefaultContext context) throws BGException {
                if (list.get(0) == 0) {
                    throw new BGException("bad batch");
                }
                processed.addAll(list);
            }
        };
        List<Callable<Void>> producers = Collections.singletonList(() -> {
            Conveyor.ConveyorContext<Integer> context = ThreadContext.get();
            for (int i = 0; i < 5; i++) {
                context.add(0, i);
            }
            return null;
        });
        try {
            Conveyor.process("failing", conveyor, producers);
            fail();
        } catch (RuntimeException e) {
            // The BGException from the batch sits two causes down from the thrown
            // RuntimeException.
            assertEquals("bad batch", e.getCause().getCause().getMessage());
        }
        assertEquals(Arrays.asList(1, 2, 3, 4), processed);
    }
}
