/*
 * Sizes the preview surface so its width follows the given height at the aspect ratio of the
 * preview size set through setPreviewSize.
 */
package com.gartavio.core.helper.wmspanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.wmspanel.libstream.Streamer;

/**
 * SurfaceView subclass that implements custom measuring and scaling of preview
 */
public class ScalableSurfaceView extends SurfaceView {

    private Streamer.Size previewSize;

    public ScalableSurfaceView(Context context) {
        super(context);
    }

    public ScalableSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the height result is used. Width is derived from it below.
        resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (previewSize != null) {
            // For a 1280x720 preview and a resolved height of 900, the ratio is about 1.778 and
            // the measured width is 1600.
            float ratio = (float)previewSize.width / (float)previewSize.height;
            setMeasuredDimension((int)(height * ratio), height);
        }
        else {
            // Until setPreviewSize is called, the view measures like a plain SurfaceView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The new size takes effect at the next measure pass. This method does not request one.
     */
    public void setPreviewSize(int width, int height) {
        previewSize = new Streamer.Size(width, height);
    }

}
