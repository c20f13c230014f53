// Stand-in for PhotoView's OnPhotoTapListener (library not served).
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    /**
     * A single tap on the photo; x and y are fractions (0 to 1) of the displayed photo's width
     * and height.
     */
    void onPhotoTap(ImageView view, float x, float y);
}
