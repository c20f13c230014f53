// Stand-in for Fabric's RetryState (Fabric not served): a retry count with its backoff and policy.
// The count stops growing once the policy allows no more retries, so the wait stays at its
// longest instead of ending the retries.
package io.fabric.sdk.android.services.concurrency.internal;

public class RetryState {
    private final int retryCount;
    private final Backoff backoff;
    private final RetryPolicy retryPolicy;

    public RetryState(Backoff backoff, RetryPolicy retryPolicy) {
        this(0, backoff, retryPolicy);
    }

    private RetryState(int retryCount, Backoff backoff, RetryPolicy retryPolicy) {
        this.retryCount = retryCount;
        this.backoff = backoff;
        this.retryPolicy = retryPolicy;
    }

    public long getRetryDelay() {
        return backoff.getDelayMillis(retryCount);
    }

    public RetryState nextRetryState() {
        if (!retryPolicy.shouldRetry(retryCount + 1)) {
            return this;
        }
        return new RetryState(retryCount + 1, backoff, retryPolicy);
    }

    public RetryState initialRetryState() {
        return new RetryState(backoff, retryPolicy);
    }
}
