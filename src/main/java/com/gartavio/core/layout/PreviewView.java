/*
 * Settings are stored in fields first, so values set before a renderer exists are not lost;
 * applyToRenderer is the one path that sends them on, and it does nothing while no
 * GPUImageRenderer is attached.
 */
package com.gartavio.core.layout;

import android.content.Context;
import android.opengl.GLSurfaceView;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

/**
 * GL view that a GPUImage draws the filtered frames into (GPUImage.setGLSurfaceView). The flips
 * and scale type are handed to GPUImage's renderer as soon as it is attached, and again on each
 * change.
 */
public class PreviewView extends GLSurfaceView {
    private GPUImageRenderer renderer;
    /**
     * Defaults: no flips and center crop, applied once a renderer is set.
     */
    private boolean flipHorizontal = false;
    private boolean flipVertical = false;
    private GPUImage.ScaleType scaleType = GPUImage.ScaleType.CENTER_CROP;
    private int textureNumber;

    /**
     * @param onTop draw this view above other surface views in the window
     */
    public PreviewView(Context context, boolean onTop) {
        super(context);
        setZOrderMediaOverlay(onTop);
    }

    /** Recorded only: GPUImage allocates the textures it draws with. */
    public void setTextureNumber(int textureNumber) {
        this.textureNumber = textureNumber;
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
        applyToRenderer();
    }

    public void setFlipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
        applyToRenderer();
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        this.scaleType = scaleType;
        applyToRenderer();
    }

    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        // Other renderers are passed to GLSurfaceView but never receive the flip or scale
        // settings.
        if (renderer instanceof GPUImageRenderer) {
            this.renderer = (GPUImageRenderer) renderer;
            applyToRenderer();
        }
    }

    /** Stops drawing and lets the GL thread release its context. */
    public void destroy() {
        if (renderer != null) {
            // Clearing renderer afterwards turns later setter calls into stores only, and a second
            // destroy does nothing.
            onPause();
            renderer = null;
        }
    }

    private void applyToRenderer() {
        if (renderer != null) {
            // Keeps the renderer's current rotation and only replaces the two flips.
            renderer.setRotation(renderer.getRotation(), flipHorizontal, flipVertical);
            renderer.setScaleType(scaleType);
            // Asks for a new frame so the change shows even when the view only draws on request.
            requestRender();
        }
    }
}
