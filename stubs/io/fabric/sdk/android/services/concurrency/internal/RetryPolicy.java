// Stand-in for Fabric's RetryPolicy (Fabric not served): whether another retry is allowed.
package io.fabric.sdk.android.services.concurrency.internal;

public interface RetryPolicy {
    boolean shouldRetry(int retries);
}
