/*
 * Defines a warm tone function with soft contrast and pinkish lifted shadows; the intensity passed
 * by the caller sets the mix.
 */
package com.gartavio.core.community.fragment.record.filter;

import android.content.Context;

/**
 * Warm, slightly faded look: lifted pinkish shadows and softer contrast. The context is not needed: the
 * tones are computed in the shader.
 */
public class NashvilleFilter extends ToneFilter {
    /**
     * The lift is scaled by 1 − c, so dark values gain up to (0.09, 0.03, 0.07) while white gains
     * nothing.
     */
    private static final String TONE = ""
            + "vec3 tone(vec3 c, vec2 p) {\n"
            + "    c = contrast(c, 0.9);\n"
            + "    c = c * vec3(1.02, 0.96, 0.86) + vec3(0.09, 0.03, 0.07) * (1.0 - c);\n"
            + "    return sat(c, 1.1);\n"
            + "}\n";

    public NashvilleFilter(Context context, float intensity) {
        super(TONE, intensity);
    }
}
