/*
 * Splits the frame into 24 horizontal bands. On each frame a hash of band index and phase decides
 * each band's sideways offset, and a hash of phase decides the colour-split width; AnimatedFilter
 * advances phase.
 */
package com.gartavio.core.community.fragment.record.filter;

/**
 * Cuts the frame into horizontal bands, shifts a random few of them sideways and splits the
 * colours; the bands and the split change on every frame.
 */
public class GlitchShakeFilter extends AnimatedFilter {
    /**
     * Only bands whose jitter is above 0.8 move, by up to 0.08 of the width (jitter 0.9 gives
     * 0.04), and fract wraps them around; the split ranges from 0.01 to 0.03.
     */
    private static final String SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp float phase;\n"
            + "highp float noise(highp vec2 v) { return fract(sin(dot(v, vec2(12.9898, 78.233))) * 43758.5453); }\n"
            + "void main() {\n"
            + "    highp float jitter = noise(vec2(floor(textureCoordinate.y * 24.0), phase));\n"
            + "    highp float offset = jitter > 0.8 ? (jitter - 0.8) * 0.4 : 0.0;\n"
            + "    highp vec2 p = vec2(fract(textureCoordinate.x + offset), textureCoordinate.y);\n"
            + "    highp vec2 split = vec2(0.01 + 0.02 * noise(vec2(phase, 1.0)), 0.0);\n"
            + "    lowp vec4 c = texture2D(inputImageTexture, p);\n"
            + "    lowp float r = texture2D(inputImageTexture, p + split).r;\n"
            + "    lowp float b = texture2D(inputImageTexture, p - split).b;\n"
            + "    gl_FragColor = vec4(r, c.g, b, c.a);\n"
            + "}\n";

    public GlitchShakeFilter() {
        super(SHADER);
    }
}
