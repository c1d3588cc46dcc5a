/*
 * Holds the one scheduler that every Timer schedules itself on; getTimerQueue returns the single
 * shared instance.
 */
package com.brivoza.base.timer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The queue that runs Timers: one daemon thread shared by every Timer.
 */
public class TimerQueue {

    private static TimerQueue sTimerQueue = new TimerQueue();

    final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TimerQueue");
            // A daemon thread does not keep the JVM alive when only timers are left running.
            thread.setDaemon(true);
            return thread;
        }
    });

    private TimerQueue() {
    }

    public static TimerQueue getTimerQueue() {
        return sTimerQueue;
    }
}
