/*
 * Draws frames unchanged using GPUImage's built-in pass-through vertex and fragment shaders.
 */
package com.gartavio.core.community.fragment.record.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Draws the frame unchanged.
 */
public class NormalFilter extends GPUImageFilter {
    public NormalFilter() {
        super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }
}
