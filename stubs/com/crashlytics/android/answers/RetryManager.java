// Stand-in for the Answers RetryManager (analytics, not served): allows a send once the backoff
// wait since the last failure has passed.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.services.concurrency.internal.RetryState;

class RetryManager {
    private static final long NANOS_PER_MILLI = 1000000L;

    private RetryState retryState;
    private long lastRetryNanos;
    private boolean failed;

    RetryManager(RetryState retryState) {
        this.retryState = retryState;
    }

    boolean canRetry(long timeNanos) {
        return !failed || timeNanos - lastRetryNanos >= retryState.getRetryDelay() * NANOS_PER_MILLI;
    }

    void recordRetry(long timeNanos) {
        lastRetryNanos = timeNanos;
        failed = true;
        retryState = retryState.nextRetryState();
    }

    void reset() {
        failed = false;
        retryState = retryState.initialRetryState();
    }
}
