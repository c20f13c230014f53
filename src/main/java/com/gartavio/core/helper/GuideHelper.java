/*
 * Shows a drawable as a full-size overlay in the caller's LinearLayout the first time a guide key
 * is met. Only when the user taps it is the key recorded as seen, in the "guide" preferences file.
 * For a key already seen, a later call hides the layout and calls next() at once on the calling
 * thread.
 */
package com.gartavio.core.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * One-time guide images. Each guide shows once inside its layout; a tap closes it for good.
 */
public class GuideHelper {
    private static final String PREFS_NAME = "guide";

    /**
     * click: the guide was shown and tapped away. next: it had been seen before and was skipped.
     */
    public interface GuideListener {
        void click();

        void next();
    }

    /**
     * Shows the drawable in the layout unless the guide named key was seen already.
     */
    public static void showGuide(Context context, final LinearLayout layout, int drawable, final String key, final GuideListener listener) {
        final SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // A guide closed without a tap is never marked, so it shows again on the next call.
        if (preferences.getBoolean(key, false)) {
            layout.setVisibility(View.GONE);
            if (listener != null)
                listener.next();
            return;
        }

        ImageView guideImage = new ImageView(layout.getContext());
        guideImage.setImageResource(drawable);
        guideImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        guideImage.setAdjustViewBounds(true);

        // Any views already in the layout are dropped, so the layout must be kept for the guide
        // alone.
        layout.removeAllViews();
        layout.addView(guideImage, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setClickable(true);
        layout.setVisibility(View.VISIBLE);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() writes to disk in the background but sets the in-memory value at once,
                // so a call straight after this already sees the key as seen.
                preferences.edit().putBoolean(key, true).apply();
                // Clears the handler so that later use of the same layout keeps nothing from this
                // guide.
                layout.setOnClickListener(null);
                layout.removeAllViews();
                layout.setVisibility(View.GONE);
                if (listener != null)
                    listener.click();
            }
        });
    }
}
