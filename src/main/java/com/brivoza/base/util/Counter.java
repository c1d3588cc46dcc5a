package com.brivoza.base.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A counter that threads may share.
 */
public class Counter {

    /**
     * Starts at 0; incrementing past Long.MAX_VALUE wraps to Long.MIN_VALUE without error.
     */
    private final AtomicLong value = new AtomicLong();

    /**
     * @return the value after adding one
     */
    public long increment() {
        return value.incrementAndGet();
    }

    /**
     * @return the value after taking one away
     */
    public long decrement() {
        return value.decrementAndGet();
    }

    public long get() {
        return value.get();
    }
}
