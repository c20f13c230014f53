/*
 * Defines a tone function that brightens, tints lavender and desaturates; the intensity passed by
 * the caller sets how much of it mixes into the frame.
 */
package com.gartavio.core.community.fragment.record.filter;

import android.content.Context;

/**
 * Dreamy: brightened, with a lavender tint and muted colour. The context is not needed: the tones
 * are computed in the shader.
 */
public class FairyTaleFilter extends ToneFilter {
    private static final String TONE = ""
            + "vec3 tone(vec3 c, vec2 p) {\n"
            + "    c = pow(c, vec3(0.85)) * vec3(1.0, 0.96, 1.06) + 0.03;\n"
            + "    return sat(c, 0.9);\n"
            + "}\n";

    public FairyTaleFilter(Context context, float intensity) {
        super(TONE, intensity);
    }
}
