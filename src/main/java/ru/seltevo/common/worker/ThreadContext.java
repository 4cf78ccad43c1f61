package ru.seltevo.common.worker;

/**
 * базовый контекст потока исполнения.
 *
 */
public class ThreadContext implements AutoCloseable {

    private static ThreadLocal<? super ThreadContext> contextHolder = new ThreadLocal<>();

    @SuppressWarnings("unchecked")
    public static <C extends ThreadContext> C get()
    {
        // The cast is unchecked; a wrong type shows up as ClassCastException where the caller uses
        // the result.
        return (C) contextHolder.get();
    }

    public static <C> C get(final Class<C> contextClass)
    {
        return (C) contextHolder.get();
    }

    public static <C extends ThreadContext> void set(C threadContext)
    {
        contextHolder.set(threadContext);
    }

    /**
     * вызывается при назначении контекста потоку исполнения.
     */
    public void init()
    {
    }

    /**
     * вызывается при отказе от контекста потока исполнения.
     */
    public void destroy()
    {
    }

    public static ThreadContext push(ThreadContext context) {
        ThreadContext prevContext = get();
        // init() runs before the context becomes visible to the thread.
        context.init();
        set(context);
        return prevContext;
    }

    public static void pop(ThreadContext context, ThreadContext prevContext) {
        set(prevContext);
        context.destroy();
    }

    /**
     * Частный случай метода {@link #destroy()}, добавленный для возможности применения конструкции try-with-resources.
     * @see {@link #init()}, {@link #destroy()}
     */
    @Override
    public void close() throws Exception {
        // Only destroy(); it does not restore the thread's previous context.
        destroy();
    }
}
