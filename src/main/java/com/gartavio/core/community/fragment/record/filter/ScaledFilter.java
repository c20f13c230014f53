/*
 * Feeds a float scale to subclass shaders. setScale stores the value, onInit looks up the uniform
 * after the program is built, and each draw uploads the latest value.
 */
package com.gartavio.core.community.fragment.record.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Base of the effects driven by a zoom scale: the fragment shader reads {@code uniform highp float
 * scale}, 1 = no effect. The scale set last is used from the next draw on.
 */
abstract class ScaledFilter extends GPUImageFilter {
    /**
     * The field is volatile so that a value set on one thread is seen by the drawing thread; it
     * starts at 1, which keeps the effect neutral until setScale is called.
     */
    private volatile float scale = 1f;
    private int scaleLocation;

    ScaledFilter(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public void onInit() {
        super.onInit();
        scaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform1f(scaleLocation, scale);
    }
}
