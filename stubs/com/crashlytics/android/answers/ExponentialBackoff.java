// Stand-in for the Answers jittered backoff (analytics, not served), named ExponentialBackoff by
// RetryingEventSender: another backoff's wait, spread by up to +/- jitterPercent at random.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.services.concurrency.internal.Backoff;

import java.util.Random;

class ExponentialBackoff implements Backoff {
    private final Backoff backoff;
    private final double jitterPercent;
    private final Random random = new Random();

    ExponentialBackoff(Backoff backoff, double jitterPercent) {
        this.backoff = backoff;
        this.jitterPercent = jitterPercent;
    }

    @Override
    public long getDelayMillis(int retries) {
        double jitter = 1 + jitterPercent * (2 * random.nextDouble() - 1);
        return (long) (backoff.getDelayMillis(retries) * jitter);
    }
}
