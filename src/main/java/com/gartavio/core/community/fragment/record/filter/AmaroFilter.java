/*
 * Defines a cyan-tinted tone function with lifted shadows, which ToneFilter applies at full
 * intensity.
 */
package com.gartavio.core.community.fragment.record.filter;

import android.content.Context;

/**
 * Bright and airy: lifted shadows, a slight cyan cast, light vignette. The context is not needed:
 * the tones are computed in the shader.
 */
public class AmaroFilter extends ToneFilter {
    /**
     * Black maps to pow(0.1, 0.9) ≈ 0.126, and contrast 1.1 then takes it to about 0.089, so
     * shadows stay lifted.
     */
    private static final String TONE = ""
            + "vec3 tone(vec3 c, vec2 p) {\n"
            + "    c = pow(c * 0.9 + 0.1, vec3(0.9)) * vec3(0.97, 1.0, 1.04);\n"
            + "    return contrast(c, 1.1) * vignette(p, 0.25);\n"
            + "}\n";

    public AmaroFilter(Context context) {
        super(TONE, 1f);
    }
}
