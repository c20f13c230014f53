/*
 * Gives subclass shaders a frame counter. onInit looks up the phase uniform once super.onInit has
 * built the program, and each draw uploads the current count before advancing it.
 */
package com.gartavio.core.community.fragment.record.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Base of the effects that change on every frame: the fragment shader reads {@code uniform highp
 * float phase}, which counts the frames drawn (wrapping at 1000).
 */
abstract class AnimatedFilter extends GPUImageFilter {
    private int phase;
    private int phaseLocation;

    AnimatedFilter(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        phaseLocation = GLES20.glGetUniformLocation(getProgram(), "phase");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform1f(phaseLocation, phase);
        // The count runs 0, 1, … 999 and then starts again at 0; the value uploaded just above is
        // the one this draw uses.
        phase = (phase + 1) % 1000;
    }
}
