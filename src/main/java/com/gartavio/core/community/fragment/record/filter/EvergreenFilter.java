/*
 * Defines a tone function that cuts red and raises green and blue with small offsets, then raises
 * contrast; it is applied at full intensity.
 */
package com.gartavio.core.community.fragment.record.filter;

/**
 * Cool green-teal cast with slightly more contrast.
 */
public class EvergreenFilter extends ToneFilter {
    private static final String TONE = ""
            + "vec3 tone(vec3 c, vec2 p) {\n"
            + "    c = vec3(c.r * 0.88, c.g * 1.05 + 0.02, c.b * 0.98 + 0.03);\n"
            + "    return contrast(c, 1.05);\n"
            + "}\n";

    public EvergreenFilter() {
        super(TONE, 1f);
    }
}
