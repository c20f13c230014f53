/*
 * Defines a tone function that raises saturation by 1.25, brightens mid-tones with a 0.92 power,
 * then warms by scaling red up and blue down; it is applied at full intensity.
 */
package com.gartavio.core.community.fragment.record.filter;

import android.content.Context;

/**
 * Fresh look: brighter mid-tones, livelier colours and a touch more red. The context is not
 * needed: the tones are computed in the shader.
 */
public class HealthyFilter extends ToneFilter {
    private static final String TONE = ""
            + "vec3 tone(vec3 c, vec2 p) {\n"
            + "    c = pow(sat(c, 1.25), vec3(0.92));\n"
            + "    return c * vec3(1.04, 1.0, 0.98);\n"
            + "}\n";

    public HealthyFilter(Context context) {
        super(TONE, 1f);
    }
}
