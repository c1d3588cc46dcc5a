package com.brivoza.base.logging;

/**
 * The log context of the current thread: the name of the user handler that records logged on
 * this thread also go to. Null when the thread has none.
 *
 */
public class JdeLogContext {

    private static final ThreadLocal sContext = new InheritableThreadLocal();

    private JdeLogContext() {
    }

    /**
     * @return the log context of the current thread, or null
     */
    public static String get() {
        return (String) sContext.get();
    }

    /**
     * Sets the log context of the current thread and of the threads it starts later; null clears it.
     *
     * @param context the name of the user handler, as given to JdeLog.addUserLogOutputHandler
     */
    public static void set(String context) {
        sContext.set(context);
    }
}
