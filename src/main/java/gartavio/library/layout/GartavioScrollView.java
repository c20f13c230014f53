/*
 * Forwards every scroll position change to one listener and brackets each run of changes with
 * start and end calls. A run begins at the first change while not scrolling. Each change reposts
 * endCheck, so it fires only after 100 ms with no change, and then it ends the run.
 */
package gartavio.library.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each scroll change, and when a run of scrolling starts and ends (no
 * change for 100 ms).
 */
public class GartavioScrollView extends ScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt);

        void onScrollStart(ScrollView who, int scrollX);

        void onScrollEnded(ScrollView who, int scrollY);
    }

    private static final long END_DELAY_MS = 100;

    private OnScrollChangedListener listener;
    private boolean scrolling = false;

    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            // Cleared here so the next change after a pause reports a new start.
            scrolling = false;
            if (listener != null) listener.onScrollEnded(GartavioScrollView.this, getScrollY());
        }
    };

    public GartavioScrollView(Context context) {
        super(context);
    }

    public GartavioScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without a listener no run is tracked and no end check is posted.
        if (listener == null)
            return;
        if (!scrolling) {
            scrolling = true;
            listener.onScrollStart(this, getScrollX());
        }
        listener.onScrollChanged(this, l, t, oldl, oldt);
        removeCallbacks(endCheck);
        postDelayed(endCheck, END_DELAY_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A pending end check is dropped on detach, so no end is reported for a view that is gone,
        // and the next run starts fresh.
        removeCallbacks(endCheck);
        scrolling = false;
        super.onDetachedFromWindow();
    }
}
