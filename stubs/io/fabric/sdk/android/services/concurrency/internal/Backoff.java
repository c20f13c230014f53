// Stand-in for Fabric's Backoff (Fabric not served): the wait before a given retry.
package io.fabric.sdk.android.services.concurrency.internal;

public interface Backoff {
    long getDelayMillis(int retries);
}
