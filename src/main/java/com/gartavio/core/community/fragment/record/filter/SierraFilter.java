/*
 * Defines a faded, warm tone function: levels are compressed to 0.1–0.95 and blue is cut, then
 * saturation drops to 0.85 and a vignette scales the corners by 0.7; it is applied at full
 * intensity.
 */
package com.gartavio.core.community.fragment.record.filter;

import android.content.Context;

/**
 * Faded and warm: raised blacks, muted colour, soft vignette. The context is not needed: the tones
 * are computed in the shader.
 */
public class SierraFilter extends ToneFilter {
    private static final String TONE = ""
            + "vec3 tone(vec3 c, vec2 p) {\n"
            + "    c = (c * 0.85 + 0.1) * vec3(1.05, 1.0, 0.92);\n"
            + "    return sat(c, 0.85) * vignette(p, 0.3);\n"
            + "}\n";

    public SierraFilter(Context context) {
        super(TONE, 1f);
    }
}
