/*
 * Runs three tests, each on its own named pool from JDEThreadPool.getInstance, closed with
 * closePool at the end. The first adds requests, joins them from the requesting thread and checks
 * two rules: a pooled thread calling getThread on its own pool gets ThreadFromSamePoolException,
 * and a thread that did not make a request gets ThreadNotOwnerException on join. The second has
 * callers add requests and take threads at the same time, then expects a later request to run. The
 * third fills all ten threads, makes getThread fail ten times and expects a queued request to run
 * once the threads are released.
 */
package com.brivoza.base.util.threadpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class JDEThreadPoolTest {

    @Test
    void requestsRunOnPooledThreadsAndTheCallerCanJoinThem() throws Exception {
        JDEThreadPool pool = JDEThreadPool.getInstance("JDEThreadPoolTest");
        AtomicInteger done = new AtomicInteger();
        AtomicReference<Throwable> fromPool = new AtomicReference<Throwable>();

        JDEThread[] requests = new JDEThread[3];
        for (int i = 0; i < requests.length; i++) {
            requests[i] = pool.addRequest(() -> {
                done.incrementAndGet();
                // a pooled thread may not wait on its own pool
                try {
                    // This call runs inside a pooled thread, where an exception would not fail the
                    // test, so it is kept in fromPool and checked on the main thread.
                    pool.getThread(() -> { });
                } catch (Throwable t) {
                    fromPool.set(t);
                }
            });
        }
        for (JDEThread request : requests) {
            // The join is bounded to 10 seconds and must leave each request begun. Completion is
            // then polled every 10 ms for up to 10 more seconds before the counter is checked.
            request.join(10000);
            assertTrue(request.hasBegun());
        }
        long end = System.currentTimeMillis() + 10000;
        while (!(requests[0].isComplete() && requests[1].isComplete() && requests[2].isComplete())
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(3, done.get());
        assertTrue(fromPool.get() instanceof ThreadFromSamePoolException, String.valueOf(fromPool.get()));

        // only the thread that made a request may join it
        Thread other = new Thread(() -> assertThrows(ThreadNotOwnerException.class, () -> requests[0].join(1)));
        AtomicReference<Throwable> otherFailure = new AtomicReference<Throwable>();
        // An assertThrows failure on the other thread would be an uncaught error. The handler
        // records it, so a null afterwards means join did throw ThreadNotOwnerException.
        other.setUncaughtExceptionHandler((t, e) -> otherFailure.set(e));
        other.start();
        other.join();
        assertEquals(null, otherFailure.get());
        pool.closePool();
    }

    @Test
    void aRequestAddedAfterBusyUseRunsOnAnIdleThread() throws Exception {
        JDEThreadPool pool = JDEThreadPool.getInstance("JDEThreadPoolTest busy");
        // callers adding requests and callers waiting for threads, at the same time
        long end = System.currentTimeMillis() + 2000;
        Thread[] callers = new Thread[8];
        for (int i = 0; i < callers.length; i++) {
            // Even-numbered callers add requests and odd-numbered ones take threads, four of each,
            // until the two-second end time. Exceptions such as a full pool are ignored.
            boolean adds = i % 2 == 0;
            callers[i] = new Thread(() -> {
                while (System.currentTimeMillis() < end) {
                    try {
                        if (adds) {
                            pool.addRequest(() -> { });
                        } else {
                            pool.getThread(() -> { }, Thread.NORM_PRIORITY, 5);
                        }
                    } catch (Exception busy) {
                        // no thread or queue place just now
                    }
                }
            });
            callers[i].start();
        }
        for (Thread caller : callers) {
            caller.join();
        }
        Thread.sleep(500); // the last requests finish and their threads go idle

        CountDownLatch ran = new CountDownLatch(1);
        // If busy use had left any thread or queue place held, this request would not run and the
        // five-second wait would fail.
        pool.addRequest(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        pool.closePool();
    }

    @Test
    void aCallerThatGetsNoThreadLeavesNoPlaceAheadOfAQueuedRequest() throws Exception {
        JDEThreadPool pool = JDEThreadPool.getInstance("JDEThreadPoolTest no thread");
        // Each request counts busy down and then blocks on release, so busy reaching zero means
        // all ten requests are running at once.
        pool.setMaxPoolSize(10);
        // all ten threads busy
        CountDownLatch busy = new CountDownLatch(10);
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 10; i++) {
            pool.addRequest(() -> {
                busy.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            });
        }
        assertTrue(busy.await(5, TimeUnit.SECONDS));
        // callers that do not wait, and callers whose wait times out, get no thread
        for (int i = 0; i < 10; i++) {
            int wait = i % 2 == 0 ? -1 : 1;
            // Every attempt, both the non-waiting ones and the timed ones, must end in
            // ThreadUnavailableException while all threads are blocked.
            assertThrows(ThreadUnavailableException.class, () -> pool.getThread(() -> { }, Thread.NORM_PRIORITY, wait));
        }

        CountDownLatch ran = new CountDownLatch(1);
        // The request is queued while every thread is still blocked. Releasing them must let it
        // run, even after the ten failed getThread calls.
        pool.addRequest(ran::countDown);
        release.countDown();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        pool.closePool();
    }
}
