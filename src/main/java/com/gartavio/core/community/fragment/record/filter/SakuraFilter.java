/*
 * Defines a tone function that brightens with a 0.9 power, then blends 80% of the way toward a
 * pink-shifted copy; it is applied at full intensity.
 */
package com.gartavio.core.community.fragment.record.filter;

/**
 * Soft pink glow with brightened mid-tones.
 */
public class SakuraFilter extends ToneFilter {
    private static final String TONE = ""
            + "vec3 tone(vec3 c, vec2 p) {\n"
            + "    c = pow(c, vec3(0.9));\n"
            + "    return mix(c, c * vec3(1.0, 0.85, 0.92) + vec3(0.08, 0.0, 0.04), 0.8);\n"
            + "}\n";

    public SakuraFilter() {
        super(TONE, 1f);
    }
}
