/*
 * Builds each colour filter's fragment shader by splicing the subclass's tone function between
 * shared helpers and a main that samples, tones, clamps and mixes. The intensity is fixed at
 * construction. onInit finds its uniform location once the program is linked, and the value is
 * uploaded on every draw.
 */
package com.gartavio.core.community.fragment.record.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Base of the colour filters: each supplies a GLSL function {@code vec3 tone(vec3 c, vec2 p)} that
 * maps a pixel's colour (p is its position, 0..1). The result is mixed with the original by
 * intensity, 0 = unchanged, 1 = fully toned. The helpers luma, sat (saturation), contrast and
 * vignette are available to the function.
 */
abstract class ToneFilter extends GPUImageFilter {
    /**
     * The helpers must be declared before the tone function that calls them, which is why the
     * shader is assembled as head, then tone, then main.
     */
    private static final String SHADER_HEAD = ""
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float intensity;\n"
            + "float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }\n"
            + "vec3 sat(vec3 c, float s) { return mix(vec3(luma(c)), c, s); }\n"
            + "vec3 contrast(vec3 c, float k) { return (c - 0.5) * k + 0.5; }\n"
            + "float vignette(vec2 p, float k) { vec2 d = p - 0.5; return 1.0 - k * 2.0 * dot(d, d); }\n";
    /**
     * Clamping the toned colour to 0..1 keeps lifts and gains from overshooting; alpha passes
     * through untouched, so only the colour is toned.
     */
    private static final String SHADER_MAIN = ""
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 toned = clamp(tone(color.rgb, textureCoordinate), 0.0, 1.0);\n"
            + "    gl_FragColor = vec4(mix(color.rgb, toned, intensity), color.a);\n"
            + "}\n";

    private final float intensity;
    private int intensityLocation;

    ToneFilter(String toneFunction, float intensity) {
        super(NO_FILTER_VERTEX_SHADER, SHADER_HEAD + toneFunction + SHADER_MAIN);
        this.intensity = intensity;
    }

    @Override
    public void onInit() {
        super.onInit();
        // This needs the program that super.onInit links, so it must come after that call.
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform1f(intensityLocation, intensity);
    }
}
