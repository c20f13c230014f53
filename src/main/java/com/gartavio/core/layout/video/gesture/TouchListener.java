/*
 * Callback interface for single clicks on a view, for scrolling and for touch release.
 */
package com.gartavio.core.layout.video.gesture;

import android.view.View;

public interface TouchListener {
    void onSingleClick(View view);

    void onScroll();

    void onTouchUp();
}
