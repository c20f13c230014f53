/*
 * Fits video into the TextureView by applying a scale matrix computed from the video and view
 * sizes, pivoted according to ScaleType. Note the argument order: height, then width. ScaleType
 * None returns before any transform is set, leaving the previous one in place.
 */
package com.gartavio.core.layout;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

public class TextureVideoView extends TextureView {

    public static final boolean LOG_ON = false;
    private static final String CLASS_NAME = TextureVideoView.class.getName();
    private ScaleType scaleType;

    public enum ScaleType {
        None, CENTER_CROP, TOP, BOTTOM;
    }

    public TextureVideoView(Context context) {
        super(context);
        initDefaults();
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaults();
    }

    private void initDefaults() {
        this.setScaleType(ScaleType.CENTER_CROP);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void updateTextureViewSize(float mVideoHeight, float mVideoWidth) {

        float viewWidth = getWidth();
        float viewHeight = getHeight();

        // Default Values
        float sx = 1;
        float sy = 1;

        // Video Width is Greater and Video Height is Greater
        if (mVideoWidth > viewWidth && mVideoHeight > viewHeight) {
            // View 1000x500 with video 2000x1500 gives sx = 2 and sy = 3.
            sx = (float) mVideoWidth / (float) viewWidth;
            sy = (float) mVideoHeight / (float) viewHeight;

        } else if (mVideoWidth < viewWidth && mVideoHeight < viewHeight) {// Video Width is smaller and Video Height is Smaller
            // sy comes from the widths and sx from the heights. View 1000x500 with video 500x400
            // gives sy = 2 and sx = 1.25.
            sy = (float) viewWidth / (float) mVideoWidth;
            sx = (float) viewHeight / (float) mVideoHeight;

        } else if (viewWidth > mVideoWidth) {// mVideoWidth is smaller but mVideoHeight is bigger
            // View 1000x500 with video 800x1000: sy = 1.25 / 0.5 = 2.5, and sx stays 1.
            sy = (float) viewWidth / (float) mVideoWidth;
            float n = (float) viewHeight / (float) mVideoHeight;
            sy = sy / n;

        } else if (viewHeight > mVideoHeight) {// mVideoHeight is smaller but mVideoWidth is bigger
            // Mirror of the branch above. View 500x1000 with video 1000x800 gives sx = 1.25 / 0.5
            // = 2.5.
            sx = (float) viewHeight / (float) mVideoHeight;
            float n = (float) viewWidth / (float) mVideoWidth;
            sx = sx / n;
        }

        // Calculate Pivot Points
        int px;
        int py;
        // The pivot stays fixed while scaling: the top-left corner for TOP, the bottom-right
        // corner for BOTTOM, and the center for CENTER_CROP. When no branch above matches, for
        // example equal sizes, the scale stays 1 and the matrix is the identity.
        switch (scaleType) {
            case None:
                return;
            case TOP:
                px = 0;
                py = 0;
                break;
            case BOTTOM:
                px = (int) viewWidth;
                py = (int) viewHeight;
                break;
            case CENTER_CROP:
            default:
                px = (int) (viewWidth / 2f);
                py = (int) (viewHeight / 2f);
                break;
        }
        // Setup Matrix
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy, px, py);
        // Apply Matrix
        this.setTransform(matrix);
    }

}
