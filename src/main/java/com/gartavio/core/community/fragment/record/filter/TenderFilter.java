/*
 * Defines a soft tone function: contrast 0.8 plus 0.06 lifts black to 0.16, then saturation 0.85
 * and a slight warmth follow; the caller sets intensity.
 */
package com.gartavio.core.community.fragment.record.filter;

import android.content.Context;

/**
 * Soft and light: low contrast, muted colour, a little warmth. The context is not needed: the tones
 * are computed in the shader.
 */
public class TenderFilter extends ToneFilter {
    private static final String TONE = ""
            + "vec3 tone(vec3 c, vec2 p) {\n"
            + "    c = contrast(c, 0.8) + 0.06;\n"
            + "    return sat(c, 0.85) * vec3(1.02, 1.0, 0.97);\n"
            + "}\n";

    public TenderFilter(Context context, float intensity) {
        super(TONE, intensity);
    }
}
