/*
 * Shadows GPUImage so every filter request answers with a copy of the unfiltered input.
 * getBitmapWithFilterApplied copies the bitmap setImage last stored, so setImage must come first.
 */
package com.gartavio.lovely;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * The host's stand-in for the GPU where GPUImage draws off screen. Robolectric has no EGL (its
 * javax.microedition.khronos classes load outside the sandbox and call Android's native EGL), so
 * GPUImage's pixel buffer can't start. Here each filter answers the image unfiltered.
 * Use: @Config(shadows = HostGl.class)
 */
@Implements(GPUImage.class)
public class HostGl {
    private Bitmap image;

    @Implementation
    protected void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied() {
        return image.copy(Bitmap.Config.ARGB_8888, true);
    }

    @Implementation
    protected static void getBitmapForMultipleFilters(Bitmap bitmap, List<GPUImageFilter> filters,
                                                      GPUImage.ResponseListener<Bitmap> listener) {
        for (int i = 0; i < filters.size(); i++) {
            // One immutable copy of the source per filter, in filter order; an empty filter list
            // never calls the listener.
            listener.response(bitmap.copy(bitmap.getConfig(), false));
        }
    }
}
