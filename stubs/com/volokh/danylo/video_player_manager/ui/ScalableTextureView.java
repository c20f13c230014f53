// Stand-in for VideoPlayerManager's ScalableTextureView (library not served): a TextureView that
// scales its content (the video size, or the size set by setContentWidth/Height) by ScaleType.
package com.volokh.danylo.video_player_manager.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

public class ScalableTextureView extends TextureView {

    public enum ScaleType {
        /** Keeps the aspect ratio and covers the whole view; the overflow is cut off. */
        ASPECT_FILL,
        /** Keeps the aspect ratio and shows the whole content inside the view, centred. */
        CENTER,
        /** Keeps the aspect ratio and fills the view's width, centred vertically. */
        CENTER_FILL
    }

    private ScaleType scaleType = ScaleType.ASPECT_FILL;
    private int contentWidth;
    private int contentHeight;

    public ScalableTextureView(Context context) {
        super(context);
    }

    public ScalableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        updateTextureViewSize();
    }

    public void setContentWidth(int width) {
        contentWidth = width;
        updateTextureViewSize();
    }

    public void setContentHeight(int height) {
        contentHeight = height;
        updateTextureViewSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTextureViewSize();
    }

    private void updateTextureViewSize() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (contentWidth <= 0 || contentHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        float widthRatio = (float) viewWidth / contentWidth;
        float heightRatio = (float) viewHeight / contentHeight;
        float scale;
        switch (scaleType) {
            case CENTER:
                scale = Math.min(widthRatio, heightRatio);
                break;
            case CENTER_FILL:
                scale = widthRatio;
                break;
            default:
                scale = Math.max(widthRatio, heightRatio);
                break;
        }

        // A TextureView stretches its content to the view bounds; the matrix turns that stretch
        // into the chosen scale around the view's centre.
        Matrix matrix = new Matrix();
        matrix.setScale(contentWidth * scale / viewWidth, contentHeight * scale / viewHeight,
                viewWidth / 2f, viewHeight / 2f);
        setTransform(matrix);
    }
}
