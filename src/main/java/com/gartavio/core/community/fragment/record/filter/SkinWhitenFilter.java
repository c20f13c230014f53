/*
 * Defines a log tone curve that keeps 0 and 1 fixed: mid-grey 0.5 becomes log(2.5)/log(4) ≈ 0.66.
 * The caller sets intensity.
 */
package com.gartavio.core.community.fragment.record.filter;

/**
 * Brightens dark and middle tones along a log curve, leaving white as it is; skin looks lighter.
 */
public class SkinWhitenFilter extends ToneFilter {
    private static final String TONE = ""
            + "vec3 tone(vec3 c, vec2 p) {\n"
            + "    return log(c * 3.0 + 1.0) / log(4.0);\n"
            + "}\n";

    public SkinWhitenFilter(float intensity) {
        super(TONE, intensity);
    }
}
