/*
 * Runs a polling loop that takes items from a source supplied by subclasses and hands them to
 * runWorker. It pauses after a failed pass and stops once shutdown clears the working flag. An
 * item fetched in internalRunWorker is parked in pendingItem, and poll returns that parked item
 * before asking pollImpl again, so the processing code that calls poll or doTasks gets it first.
 * doTasks drains items one by one through doTask and commits the context after each. After the
 * loop ends, one more short pass handles an item that is still available.
 */
package ru.seltevo.common.worker;

import javax.jms.JMSException;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;

public abstract class BatchWorker<E, C extends ServerContext> extends WorkerTask<C> {
    private final static Logger log = Logger.getLogger(BatchWorker.class);
    /**
     * Poll timeout in ms for each item in doTasks; a poll that waits this long without an item
     * ends the batch.
     */
    protected long batchWait = 5000;
    protected long errorPause = 60 * 1000;
    protected final long waitTimeout;
    protected final boolean waitEndlessly;
    protected volatile boolean working = true;

    public BatchWorker() {
        this(1000);
    }

    /**
     * A non-positive waitTimeout selects endless mode, where each pass polls for 100 ms and then
     * blocks in takeImpl; for example BatchWorker(0) gives waitTimeout 100 and waitEndlessly true.
     */
    public BatchWorker(long waitTimeout) {
        if(waitTimeout > 0) {
            this.waitTimeout = waitTimeout;
            waitEndlessly = false;
        } else {
            this.waitTimeout = 100;
            waitEndlessly = true;
        }
    }

    @Override
    protected synchronized void runImpl() throws Exception {
        while (working) {
            // A -1 result, from a failed runWorker or any caught throwable, sleeps errorPause (60
            // s by default) before the next pass; results 0 and 1 loop straight on.
            if(internalRunWorker(waitTimeout, waitEndlessly) < 0) {
                try {
                    log.info("Execution error - waiting " + errorPause + "ms for next try.");
                    Thread.sleep(errorPause);
                } catch (InterruptedException e) {
                    // Clears the interrupt flag so the loop keeps running; only the working flag
                    // ends it.
                    Thread.interrupted();
                    log.error(e);
                }
            }
        }
        // finishing messages
        internalRunWorker(1000, false);
    }

    protected abstract E takeImpl() throws Exception;

    /**
     * Получает очередной элемент и запускает обработку.
     * @param waitTimeout        время ожидания элемента
     * @param endless            ждать элемент без ограничения по времени
     * @return -1 при ошибке, 0 если элемент не получен, 1 при успешной обработке.
     */
    protected int internalRunWorker(long waitTimeout, boolean endless) {
        int result = 0;
        try {
            pendingItem = poll(waitTimeout);
            // In endless mode runWorker is called even after the timed poll missed, because
            // takeImpl waits until an item arrives.
            if(endless) {
                if(pendingItem == null) {
                    pendingItem = takeImpl();
                }
                if (runWorker()) {
                    result = 1;
                } else {
                    result = -1;
                }
            } else if(pendingItem != null) {
                if (runWorker()) {
                    result = 1;
                } else {
                    result = -1;
                }
            }
        } catch (Throwable e) {
            result = -1;
            log.error(getClass() + ": " + e.getMessage(), e);
        }
        return result;
    }

    protected abstract E pollImpl(long waitTimeout) throws Exception;

    private E pendingItem;

    protected E poll(long waitTimeout) throws BGException {
        E item = pendingItem;
        if (item != null) {
            pendingItem = null;
            return item;
        }
        try {
            return pollImpl(waitTimeout);
        } catch (Exception e) {
            throw new BGException(e);
        }
    }

    /**
     * Returns true once a poll waits batchWait without an item, and false as soon as one item
     * fails or an exception escapes; items handled before the failing one stay committed.
     */
    public boolean doTasks() throws BGException {
        E item;
        try {
            do {
                item = poll(batchWait);
                if (item == null)
                    return true;
            } while (internalDoTask(item));
            return false;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    protected boolean internalDoTask(E item) throws JMSException, JAXBException, BGException {
        try {
            doTask(item);
            context.commit();
            return true;
        } catch (BGException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    protected abstract boolean runWorker() throws BGException;

    public abstract Object doTask(E item) throws BGException;

    public void shutdown() throws BGException {
        working = false;
    }
}
