package com.brivoza.base.logging;

/**
 * The log context of the current thread: the name of the user handler that records logged on
 * this thread also go to. Null when the thread has none.
 *
 */
public class JdeLogContext {

    /**
     * Inheritable, so a thread started from this one begins with the same context value as its
     * parent.
     */
    private static final ThreadLocal sContext = new InheritableThreadLocal();

    private JdeLogContext() {
    }

    /**
     * @return the log context of the current thread, or null
     */
    public static String get() {
        return (String) sContext.get();
    }
}
