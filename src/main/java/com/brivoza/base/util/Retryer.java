package com.brivoza.base.util;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

/**
 * Repeats a Retryable operation until it succeeds or the attempts run out.
 */
public class Retryer {
    /**
     * Calls operation until it returns true, sleeping retryInterval ms between tries. A
     * maxAttempts of -1 retries without limit; 0 or other negatives make no attempt and throw at
     * once.
     */
    public static void retry(Retryable operation, long retryInterval,
            long maxAttempts) throws RetryException {
        Throwable lastThrowable = null;

        /* how many tries so far. */
        int tries = 0;

        /* keep trying until we get success or maxAttempts tries. */
        boolean success = false;
        // With maxAttempts 3, tries counts 1, 2, 3 and stops at 4. When maxAttempts is -1, tries
        // still increments and could overflow after very many attempts.
        while (!success && (++tries <= maxAttempts || maxAttempts == -1)) {

            try {
                // attempt the operation. a true return value indicates success.
                success = operation.attempt();
                // Only the last attempt's exception is kept, and a later false return with no
                // exception clears an earlier one.
                lastThrowable = null;
            } catch (Throwable t) {
                if (sE1Logger.isApp())
                    sE1Logger.app(LogUtils.SYS_BASE, "Retryable operation failed: ", null,
                            null, t);
                lastThrowable = t;
            }

            // if successful, return.
            if (success) {
                return;
            }

            // otherwise sleep for the retry interval.
            else if (retryInterval > 0) {
                try {
                    // The sleep also follows the final failed attempt, just before giving up.
                    Thread.sleep(retryInterval);
                } catch (InterruptedException ie) {
                    // ignore InterruptedException, just retry again.
                }
            }
        }

        // give up, all retries have failed or been interrupted. Throw an
        // exception.
        if (lastThrowable != null) {
            // The cause is attached only if the last attempt threw.
            throw new RetryException(lastThrowable);
        } else {
            throw new RetryException();
        }
    }

    //.. Create the E1Logger
    private static E1Logger sE1Logger = JdeLog.getE1Logger(Retryer.class.getName());
}
