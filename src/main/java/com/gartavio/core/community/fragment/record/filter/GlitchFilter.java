/*
 * Samples the frame zoomed about its centre by the scale uniform, and takes red and blue from
 * points shifted right and left of that sample; ScaledFilter supplies the scale.
 */
package com.gartavio.core.community.fragment.record.filter;

/**
 * Zooms in by the scale and pulls the red and blue channels apart sideways, further the larger
 * the scale.
 */
public class GlitchFilter extends ScaledFilter {
    /**
     * At scale 1.2, offsets from the centre are divided by 1.2 and the shift is (1.2 − 1) × 0.25 =
     * 0.05 of the width; at scale 1 neither takes effect.
     */
    private static final String SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp float scale;\n"
            + "void main() {\n"
            + "    highp vec2 p = vec2(0.5) + (textureCoordinate - vec2(0.5)) / scale;\n"
            + "    highp vec2 shift = vec2((scale - 1.0) * 0.25, 0.0);\n"
            + "    lowp vec4 c = texture2D(inputImageTexture, p);\n"
            + "    lowp float r = texture2D(inputImageTexture, p + shift).r;\n"
            + "    lowp float b = texture2D(inputImageTexture, p - shift).b;\n"
            + "    gl_FragColor = vec4(r, c.g, b, c.a);\n"
            + "}\n";

    public GlitchFilter() {
        super(SHADER);
    }
}
