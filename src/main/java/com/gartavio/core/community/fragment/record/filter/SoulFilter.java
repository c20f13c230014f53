/*
 * Blends the frame with a copy zoomed about the centre, whose weight falls as the scale rises;
 * ScaledFilter supplies the scale.
 */
package com.gartavio.core.community.fragment.record.filter;

/**
 * Lays a copy of the frame, zoomed in by the scale, over it; the copy fades out as the scale
 * grows to 1.7.
 */
public class SoulFilter extends ScaledFilter {
    /**
     * At scale 1.35 the copy's weight is 0.5 × 0.5 = 0.25; step(1.001, scale) makes it 0 at scale
     * 1, and from 1.7 upward it is also 0.
     */
    private static final String SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp float scale;\n"
            + "void main() {\n"
            + "    lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp vec4 ghost = texture2D(inputImageTexture, vec2(0.5) + (textureCoordinate - vec2(0.5)) / scale);\n"
            + "    lowp float alpha = 0.5 * clamp(1.0 - (scale - 1.0) / 0.7, 0.0, 1.0) * step(1.001, scale);\n"
            + "    gl_FragColor = mix(c, ghost, alpha);\n"
            + "}\n";

    public SoulFilter() {
        super(SHADER);
    }
}
