/*
 * A pool thread that owns one context for its whole life. run pushes the nested logging name,
 * initialises the context and installs it as the thread context, then runs the target, so every
 * task the target runs on this thread sees that context. Afterwards it commits the context,
 * restores the previous one, recycles and destroys the context and pops the name, undoing the
 * setup in reverse order.
 */
package ru.seltevo.common.worker;

import org.apache.log4j.Logger;

import ru.seltevo.common.logging.NestedContext;

/**
 * Выполняет задачи, назначенные пулу. Контекст потока передаётся при создании потока.
 *
 */
public class WorkerThread<C extends ThreadContext> extends Thread {

    protected final C context;

    private final String nestedName;

    private final static Logger log = Logger.getLogger(WorkerThread.class);

    public WorkerThread(ThreadGroup group, Runnable target, String name, long stackSize, String nestedName, C context) {
        super(group, target, name, stackSize);
        this.context = context;
        this.nestedName = nestedName;
    }

    @Override
    public void run() {
        if (nestedName != null) {
            NestedContext.push(nestedName);
        }
        // A null context is allowed: nothing is initialised and the thread context is set to null
        // while the target runs.
        if (context != null) {
            context.init();
        }
        ThreadContext superContext = ThreadContext.get();
        ThreadContext.set(context);
        try {
            // Commit happens once, after the target ends, not after each task; a throwable skips
            // it and is only logged.
            super.run();
            if (context instanceof Commitable) {
                ((Commitable)context).commit();
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        } finally {
            ThreadContext.set(superContext);
            if(context instanceof Recyclable) {
                ((Recyclable)context).recycle();
            }
            if (context != null) {
                context.destroy();
            }
            if (nestedName != null) {
                NestedContext.pop();
            }
        }
    }
}
