/*
 * Wraps a FilesSender so that sending is gated by a RetryManager. build wires
 * ExponentialBackoff(1000L, 8), wrapped in this package's ExponentialBackoff with 0.1, and
 * DefaultRetryPolicy(5) into a RetryState. send consults the manager, forwards the files only if
 * it allows it, and then either resets it or records the attempt.
 */
package com.crashlytics.android.answers;

import java.io.File;
import java.util.List;

/**
 * Sends event files only when the RetryManager allows it, recording failed
 * attempts and resetting it after a successful send.
 */
class RetryingEventSender implements io.fabric.sdk.android.services.events.FilesSender {
    private final FilesSender filesSender;
    private final RetryManager retryManager;

    public static RetryingEventSender build(FilesSender filesSender) {
        final io.fabric.sdk.android.services.concurrency.internal.Backoff backoff = new ExponentialBackoff(
                new io.fabric.sdk.android.services.concurrency.internal.ExponentialBackoff(1000L, 8), 0.1);
        final io.fabric.sdk.android.services.concurrency.internal.RetryPolicy retryPolicy =
                new io.fabric.sdk.android.services.concurrency.internal.DefaultRetryPolicy(5);
        final io.fabric.sdk.android.services.concurrency.internal.RetryState retryState =
                new io.fabric.sdk.android.services.concurrency.internal.RetryState(backoff, retryPolicy);
        final RetryManager retryManager = new RetryManager(retryState);
        return new RetryingEventSender(filesSender, retryManager);
    }

    RetryingEventSender(FilesSender filesSender, RetryManager retryManager) {
        this.filesSender = filesSender;
        this.retryManager = retryManager;
    }

    @Override
    public boolean send(List<File> files) {
        // A single nanoTime reading serves both the canRetry check and recordRetry, so the
        // recorded attempt time matches the time of the check.
        final long timestampNanos = System.nanoTime();
        boolean sent = false;
        // When the manager refuses, no send is attempted and false is returned, which the caller
        // cannot tell apart from a failed send.
        if (retryManager.canRetry(timestampNanos)) {
            sent = filesSender.send(files);
            if (sent) {
                // Only a successful send resets the manager; a failed send instead records the
                // attempt at timestampNanos.
                retryManager.reset();
            } else {
                retryManager.recordRetry(timestampNanos);
            }
        }
        return sent;
    }
}
