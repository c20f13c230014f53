/*
 * Inflates a layout whose ImageView background is an AnimationDrawable and ties that animation to
 * this view's visibility. Becoming VISIBLE starts the frames and shows the image 200 ms later. Any
 * other state stops the frames and applies that state to the image at once. setVisibility forwards
 * to updateVisibility after super, and every constructor calls it once at init.
 */
package com.gartavio.core.layout;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gartavio.lovely.R;

public final class LoadingAnimationView extends FrameLayout {

    ImageView imageView;
    /**
     * Bound to the main looper, so the delayed Runnable always runs on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    AnimationDrawable animationDrawable;

    public LoadingAnimationView(Context context) {
        super(context);
        initView();
    }

    public LoadingAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadingAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public LoadingAnimationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_loading_videoview, this);
        imageView = (ImageView) findViewById(R.id.loadingAnimationImageView);
        // The layout's image background must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        animationDrawable = (AnimationDrawable) imageView.getBackground();
        // Applies the visibility the view already has at construction, for example one set in XML.
        updateVisibility(getVisibility());
    }

    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);
        updateVisibility(visibility);
    }

    void updateVisibility(final int visibility) {
        if (visibility == VISIBLE) {
            animationDrawable.start();
            // The Runnable applies the captured VISIBLE value 200 ms after the frames start.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(visibility);
                }
            }, 200);
        }
        else {
            animationDrawable.stop();
            // Hiding happens immediately, with no delay.
            imageView.setVisibility(visibility);
        }
    }

}
