/*
 * Defines a rosy tone function that boosts red, cuts green and lifts blue, then applies saturation
 * 0.9 and contrast 0.92; the caller sets intensity.
 */
package com.gartavio.core.community.fragment.record.filter;

/**
 * Rosy tint with gentle contrast and colour.
 */
public class RomanceFilter extends ToneFilter {
    private static final String TONE = ""
            + "vec3 tone(vec3 c, vec2 p) {\n"
            + "    c = vec3(c.r * 1.08 + 0.04, c.g * 0.95, c.b + 0.03);\n"
            + "    return contrast(sat(c, 0.9), 0.92);\n"
            + "}\n";

    public RomanceFilter(float intensity) {
        super(TONE, intensity);
    }
}
