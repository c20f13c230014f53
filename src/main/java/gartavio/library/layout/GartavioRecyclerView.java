/*
 * Makes a RecyclerView a pass-through layer once setTouchDisabled is called: every touch event is
 * then reported as unhandled, so the parent offers it to the views behind.
 */
package gartavio.library.layout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * RecyclerView that can ignore touches, so an overlay list (the live chat) lets taps through to
 * the views under it.
 */
public class GartavioRecyclerView extends RecyclerView {

    private boolean touchDisabled = false;

    public GartavioRecyclerView(Context context) {
        super(context);
    }

    public GartavioRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchDisabled() {
        touchDisabled = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returns before the superclass runs, so no scrolling or item clicks happen while touch is
        // disabled.
        return !touchDisabled && super.dispatchTouchEvent(ev);
    }
}
