package com.brivoza.base.timer;

import com.brivoza.base.Event;
import com.brivoza.base.EventListener;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Hands an Event to a listener every repeat delay once started. The listener runs on the
 * TimerQueue thread, or on a pooled thread when the timer executes threaded.
 */
public class Timer implements Runnable {

    private final TimerQueue queue;
    private final EventListener listener;
    private final Event event;
    private long repeatDelay;
    private boolean executeThreaded = false;
    private ScheduledFuture task;

    public Timer(TimerQueue queue, EventListener listener, Event event) {
        this.queue = queue;
        this.listener = listener;
        this.event = event;
    }

    public void setExecuteThreaded(boolean executeThreaded) {
        this.executeThreaded = executeThreaded;
    }

    /**
     * Sets the milliseconds between events; a running timer goes on with the new delay.
     */
    public synchronized void setRepeatDelay(long ms) {
        repeatDelay = ms;
        if (task != null) {
            // cancel(false) lets a run already in progress finish. The timer then restarts, with
            // its first event one full new delay later.
            task.cancel(false);
            schedule();
        }
    }

    public synchronized void start() {
        // Calling start again while the timer is scheduled does nothing.
        if (task == null) {
            schedule();
        }
    }

    private void schedule() {
        // scheduleWithFixedDelay throws IllegalArgumentException for a delay of 0 or less, so the
        // repeat delay must be positive first. Each delay is measured from the end of the previous
        // run.
        task = queue.scheduler.scheduleWithFixedDelay(this, repeatDelay, repeatDelay, TimeUnit.MILLISECONDS);
    }

    /**
     * If run throws, the scheduler suppresses every later run of this timer.
     */
    public void run() {
        if (executeThreaded) {
            event.dispatchAsync(listener);
        } else {
            listener.eventPerformed(event);
        }
    }
}
