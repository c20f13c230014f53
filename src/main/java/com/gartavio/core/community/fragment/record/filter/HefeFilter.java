/*
 * Defines a warm tone function with strong contrast and saturation and darkened corners, applied
 * at full intensity.
 */
package com.gartavio.core.community.fragment.record.filter;

import android.content.Context;

/**
 * Punchy and warm: strong contrast and colour with darkened corners. The context is not needed:
 * the tones are computed in the shader.
 */
public class HefeFilter extends ToneFilter {
    /**
     * vignette(p, 0.6) scales the corners by 1 − 0.6 × 2 × 0.5 = 0.4 and leaves the centre at 1.
     */
    private static final String TONE = ""
            + "vec3 tone(vec3 c, vec2 p) {\n"
            + "    c = sat(contrast(c, 1.3), 1.2) * vec3(1.06, 1.0, 0.88);\n"
            + "    return c * vignette(p, 0.6);\n"
            + "}\n";

    public HefeFilter(Context context) {
        super(TONE, 1f);
    }
}
