/*
 * Interpolator returning 1 minus a decaying cosine, so output rises from 0 and swings around 1.
 */
package com.gartavio.core.helper.animation;

import android.view.animation.Interpolator;

/**
 * A damped spring: overshoots and settles at 1. amplitude sets how slowly the swing dies out,
 * frequency how many swings there are.
 */
public class BounceInterpolator implements Interpolator {
    private final double amplitude;
    private final double frequency;

    public BounceInterpolator(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        // At t=0 the result is 0; with amplitude 0.2 and frequency 20, t=1 gives about 0.997, not
        // exactly 1.
        return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
    }
}
