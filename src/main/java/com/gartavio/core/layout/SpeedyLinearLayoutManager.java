/*
 * Overrides smoothScrollToPosition to start a LinearSmoothScroller whose speed per pixel is
 * computed from the screen density.
 */
package com.gartavio.core.layout;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * A LinearLayoutManager whose smoothScrollToPosition moves faster than the default, so a scroll
 * back to the top of a long list ends quickly.
 */
public class SpeedyLinearLayoutManager extends LinearLayoutManager {

    // Milliseconds per inch; the default scroller uses 25.
    private static final float MILLISECONDS_PER_INCH = 5f;

    public SpeedyLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Speed is milliseconds per pixel: at 480 dpi this is 5/480, about 0.0104 ms, so a
                // 1000-pixel scroll takes roughly 10 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        // The target must be set before the scroller is started.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
