/*
 * Registers JVM shutdown hooks that each run their Runnable and then decrement a shared counter;
 * whichever hook brings it to zero runs every OnShutdown listener in registration order.
 */
package ru.seltevo.common.bootstrap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Утилиты для работы с завершением работы.
 *
 *
 */
public class Shutdown {

    public interface OnShutdown {

        void onShutdown();
    }

    /**
     * Счетчик хуков.
     */
    private static AtomicInteger hookCount = new AtomicInteger(0);

    static {
        // This empty hook keeps the count at one or more, so listeners run even when no other hook
        // is added.
        addShutdownHook(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Добавляет хук
     *
     * @param hook
     */
    public static void addShutdownHook(final Runnable hook) {
        Thread t = new Thread() {
            @Override
            public void run() {
                hook.run();
                runShutdownListeners();

            }
        };
        // Counted before registration, so the counter already includes a hook once that hook can
        // start.
        hookCount.incrementAndGet();
        Runtime.getRuntime().addShutdownHook(t);
    }

    /**
     * Запускает слушатели после завершения последнего хука
     */
    private static void runShutdownListeners() {
        if (hookCount.decrementAndGet() <= 0) {
            for (OnShutdown shutdown : onShutdownListeners) {
                shutdown.onShutdown();
            }
        }
    }

    private static List<OnShutdown> onShutdownListeners = new ArrayList<OnShutdown>(3);

    public static synchronized void addOnShutdown(OnShutdown onShutdown) {
        onShutdownListeners.add(onShutdown);
    }
}
