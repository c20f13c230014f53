/*
 * Resizes an activity's root content view so it fits above the soft keyboard. assistActivity
 * creates an instance that registers a global-layout listener on the first child of
 * android.R.id.content. On each layout pass, when the visible window height has changed, the
 * child's height is set to the visible height if the gap exceeds a quarter of the root height, and
 * to the full root height otherwise. The view and listener live in static fields, so stopAssist
 * acts only on the most recently assisted activity.
 */
package com.gartavio.core.layout;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import gartavio.library.utility.DeviceInfo;

public class KeyboardAdjuster {

	/**
	 * Overwritten by every assistActivity call.
	 */
	private static View contentView;
    private static ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	/**
	 * Starts at 0, so the first layout pass with a nonzero visible height always applies a height.
	 */
	private int usableHeightPrev;
	private FrameLayout.LayoutParams contentLayoutParams;
	
	public static void assistActivity (Activity activity) {
		new KeyboardAdjuster(activity);
	}

    public static void stopAssist () {
        if (contentView != null && layoutListener != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

            // Reset to default view size if keyboard hidden
            contentView.getLayoutParams().height = DeviceInfo.getLayoutHeight();
        }
    }

	private KeyboardAdjuster (Activity activity) {
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustForKeyboard();
            }
        };

		contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		// The cast holds because the view is a direct child of a FrameLayout. Holding the same
		// params object lets adjustForKeyboard change the height in place.
		contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
	}

	private void adjustForKeyboard() {
	    int usableHeightNow = getVisibleHeight();
	    
	    // Change view size only if keyboard pops or hides
	    if (usableHeightNow != usableHeightPrev) {
	        // Calculate screen height sans keyboard
	    	int usableHeightSansKeyboard = contentView.getRootView().getHeight();
	        int heightDifference = usableHeightSansKeyboard - usableHeightNow;
	        
	        // Smaller height indicates keyboard is popped, else use the full root view height
	        if (heightDifference > (usableHeightSansKeyboard / 4)) {
	            // This equals usableHeightNow. With a 2000 px root and 1200 px visible, the
	            // difference of 800 exceeds 500, so the height becomes 1200. With 1900 visible,
	            // the difference of 100 leaves the height at 2000.
	            contentLayoutParams.height = usableHeightSansKeyboard - heightDifference;
	        }
            else {
	        	contentLayoutParams.height = usableHeightSansKeyboard;
	        }
	        
	        contentView.requestLayout();
	        // Later layout passes at the same visible height, including the one requestLayout
	        // triggers, then change nothing.
	        usableHeightPrev = usableHeightNow;
	        
	    }
	}

	private int getVisibleHeight() {
	    Rect r = new Rect();
	    
	    // The visible frame excludes the part of the window covered by the keyboard and system
	    // bars.
	    contentView.getWindowVisibleDisplayFrame(r);
	    
	    return r.bottom - r.top;
	}
}
