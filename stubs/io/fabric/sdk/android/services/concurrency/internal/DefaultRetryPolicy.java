// Stand-in for Fabric's DefaultRetryPolicy (Fabric not served): allows up to maxRetries retries.
package io.fabric.sdk.android.services.concurrency.internal;

public class DefaultRetryPolicy implements RetryPolicy {
    private final int maxRetries;

    public DefaultRetryPolicy(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public boolean shouldRetry(int retries) {
        return retries < maxRetries;
    }
}
