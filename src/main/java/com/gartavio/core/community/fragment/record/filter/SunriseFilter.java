/*
 * Defines a warm tone function that raises red, cuts blue and adds small red and green offsets,
 * then applies saturation 1.1 and contrast 0.95; the caller sets intensity.
 */
package com.gartavio.core.community.fragment.record.filter;

import android.content.Context;

/**
 * Golden morning light: warm orange cast with richer colour. The context is not needed: the tones
 * are computed in the shader.
 */
public class SunriseFilter extends ToneFilter {
    private static final String TONE = ""
            + "vec3 tone(vec3 c, vec2 p) {\n"
            + "    c = c * vec3(1.1, 1.0, 0.8) + vec3(0.06, 0.03, 0.0);\n"
            + "    return contrast(sat(c, 1.1), 0.95);\n"
            + "}\n";

    public SunriseFilter(Context context, float intensity) {
        super(TONE, intensity);
    }
}
