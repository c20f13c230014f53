/*
 * Drives a pulsing zoom and a colour split from the frame counter that AnimatedFilter supplies;
 * both use one amount that swings between 0 and 1.
 */
package com.gartavio.core.community.fragment.record.filter;

/**
 * Pulses a zoom of up to 10% with a diagonal colour split that follows it, cycling every few
 * frames.
 */
public class ShakeFilter extends AnimatedFilter {
    /**
     * amount = |sin(phase × 0.5)| repeats every 2π ≈ 6.3 frames; at amount 1 the view zooms 1.1×
     * and red and blue shift 0.02 along the diagonal.
     */
    private static final String SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp float phase;\n"
            + "void main() {\n"
            + "    highp float amount = abs(sin(phase * 0.5));\n"
            + "    highp vec2 p = vec2(0.5) + (textureCoordinate - vec2(0.5)) / (1.0 + 0.1 * amount);\n"
            + "    highp vec2 shift = vec2(0.02, 0.02) * amount;\n"
            + "    lowp vec4 c = texture2D(inputImageTexture, p);\n"
            + "    lowp float r = texture2D(inputImageTexture, p + shift).r;\n"
            + "    lowp float b = texture2D(inputImageTexture, p - shift).b;\n"
            + "    gl_FragColor = vec4(r, c.g, b, c.a);\n"
            + "}\n";

    public ShakeFilter() {
        super(SHADER);
    }
}
