/*
 * Shows a fixed row of four circular GIF thumbnails, one per video filter, and turns a press on
 * one into filter start and stop calls. onBindViewHolder picks the GIF, label, colour and
 * VideoFilter tag by position, then attaches a FilterTouchListener that reads that tag back. A
 * press held past 100 ms calls AfterFilterListener.setFilter and scales the thumbnail up. Lifting
 * or cancelling scales it back and calls stopFilter. onViewRecycled drops the touch listener and
 * the Glide request, so a reused holder starts with neither.
 */
package com.gartavio.core.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import gartavio.library.utility.DeviceInfo;

import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.models.RecordModel;
import com.gartavio.lovely.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class AfterFilterThumbAdapter extends RecyclerView.Adapter<AfterFilterThumbAdapter.AfterFilterThumbHolder> {

    /**
     * Shared by every FilterTouchListener: the ease-out curve drives the grow animation and the
     * ease-in curve drives the shrink.
     */
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

    private Context context;
    /**
     * Created once from the adapter's context, so every load in onBindViewHolder and every clear
     * in onViewRecycled go through the same Glide request manager.
     */
    private RequestManager glideManager;
    /**
     * Read at touch time, not at bind time, so a listener set after the rows are bound still
     * receives setFilter and stopFilter.
     */
    private AfterFilterListener afterFilterListener;

    public AfterFilterThumbAdapter(Context context) {
        this.context = context;
        this.glideManager = Glide.with(context);
    }

    @Override
    public void onViewDetachedFromWindow(AfterFilterThumbHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public AfterFilterThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_after_filter_preview, parent, false);
        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        // Edits the params object the inflated view already holds, so the width takes effect
        // without calling setLayoutParams. Dividing by four matches getItemCount: a reported
        // device width of 1080 gives 270 per thumbnail, and four of them span the width.
        lp.width = DeviceInfo.getDeviceWidth() / 4;
        return new AfterFilterThumbHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AfterFilterThumbHolder holder, final int position) {
        LogHelper.writeLogInfo("AfterFilterThumbAdapter", "onBindViewHolder " + position);

        // A fresh options object on each bind; circleCrop and caching both original and resized
        // data apply to whichever GIF the switch loads.
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.circleCrop();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

        // Each position maps to one raw GIF, label, colour and VideoFilter tag; the tag stored on
        // itemView is what the touch listener later reports.
        switch (position) {
            case 0:
                // thumbnail(0.5f) shows a half-size version of the GIF first, while the full-size
                // one loads.
                glideManager.asGif()
                        .load(R.raw.after_filter_normal)
                        .thumbnail(0.5f)
                        .apply(requestOptions)
                        .into(holder.thumbView);
                holder.nameView.setText(R.string.adapter_after_filter_thumb_normal);
                holder.nameView.setTextColor(context.getResources().getColor(R.color.after_filter_normal));
                holder.itemView.setTag(RecordModel.VideoFilter.normal);
                break;
            case 1:
                glideManager.asGif()
                        .load(R.raw.after_filter_glitch)
                        .thumbnail(0.5f)
                        .apply(requestOptions)
                        .into(holder.thumbView);
                holder.nameView.setText(R.string.adapter_after_filter_thumb_pops);
                holder.nameView.setTextColor(context.getResources().getColor(R.color.after_filter_glitch));
                holder.itemView.setTag(RecordModel.VideoFilter.glitch);
                break;
            case 2:
                glideManager.asGif()
                        .load(R.raw.after_filter_soul)
                        .thumbnail(0.5f)
                        .apply(requestOptions)
                        .into(holder.thumbView);
                holder.nameView.setText(R.string.adapter_after_filter_thumb_bounce);
                holder.nameView.setTextColor(context.getResources().getColor(R.color.after_filter_soul));
                holder.itemView.setTag(RecordModel.VideoFilter.soul);
                break;
            case 3:
                glideManager.asGif()
                        .load(R.raw.after_filter_shake)
                        .thumbnail(0.5f)
                        .apply(requestOptions)
                        .into(holder.thumbView);
                holder.nameView.setText(R.string.adapter_after_filter_thumb_shake);
                holder.nameView.setTextColor(context.getResources().getColor(R.color.after_filter_shake));
                holder.itemView.setTag(RecordModel.VideoFilter.shake);
                break;
            default:
                break;
        }

        // Being clickable matters because onTouch returns false: the view's own onTouchEvent then
        // consumes ACTION_DOWN, so the later UP or CANCEL still reaches this listener.
        holder.itemView.setClickable(true);
        // A new listener on each bind captures this holder's thumbnail and the tag just set by the
        // switch, so it always reports the filter for the current position.
        holder.itemView.setOnTouchListener(new FilterTouchListener(holder.thumbView, (RecordModel.VideoFilter) holder.itemView.getTag()));
    }

    @Override
    public void onViewRecycled(AfterFilterThumbHolder holder) {
        super.onViewRecycled(holder);
        // Removing the listener stops a recycled view from firing the previous item's filter;
        // clearing the Glide request cancels any pending load into the thumbnail.
        holder.itemView.setOnTouchListener(null);
        if (glideManager != null) glideManager.clear(holder.thumbView);
    }

    public void setAfterFilterListener(AfterFilterListener afterFilterListener) {
        this.afterFilterListener = afterFilterListener;
    }

    @Override
    public int getItemCount() {
        // Fixed at four, matching positions 0 to 3 handled by the switch in onBindViewHolder.
        return 4;
    }

    static class AfterFilterThumbHolder extends RecyclerView.ViewHolder {

        ImageView thumbView;
        TextView nameView;

        AfterFilterThumbHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.ivThumb);
            nameView = (TextView) itemView.findViewById(R.id.tvFilterName);
        }
    }

    /**
     * One instance per bound row, with its own animators and Handler, so presses on different
     * thumbnails keep separate state.
     */
    private class FilterTouchListener implements View.OnTouchListener {

        /**
         * The thumbnail ImageView, not the touched itemView; only the thumbnail is scaled.
         */
        View view;

        ObjectAnimator scaleXAnimator;
        ObjectAnimator scaleYAnimator;
        AnimatorSet animatorSet;

        RecordModel.VideoFilter filter;

        /**
         * Created during binding, so posted runnables run on the thread that binds views, which
         * for a RecyclerView is the main thread.
         */
        Handler handler = new Handler();

        // Runs once the press has lasted a moment: applies the filter and enlarges the thumbnail
        Runnable pressRunnable = new Runnable() {
            @Override
            public void run() {
                LogHelper.writeLogDebug("AfterFilterThumbAdapter", "Runnable " + filter);
                // The filter is applied only after the 100 ms delay, so a tap that ends sooner
                // never calls setFilter.
                if (afterFilterListener != null) afterFilterListener.setFilter(filter);

                // Grows both axes together from 1.0 to 1.1 over 150 ms; the release branch
                // animates the same range back down.
                scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.1f);
                scaleXAnimator.setDuration(150);
                scaleXAnimator.setInterpolator(decelerateInterpolator);
                scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.1f);
                scaleYAnimator.setDuration(150);
                scaleYAnimator.setInterpolator(decelerateInterpolator);

                animatorSet = new AnimatorSet();
                animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
                animatorSet.start();
            }
        };

        FilterTouchListener(View view, RecordModel.VideoFilter filter) {
            this.view = view;
            this.filter = filter;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Defers the press action by 100 ms; an UP or CANCEL before then removes it
                    // below.
                    handler.postDelayed(pressRunnable, 100);
                    break;
                // Finger movement neither confirms nor cancels the press; only UP or CANCEL ends
                // it.
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Has no effect if the runnable already ran, so the same path serves short
                    // taps and long presses.
                    handler.removeCallbacks(pressRunnable);

                    // The shrink and the stopFilter call below run on every release, including a
                    // tap shorter than 100 ms whose setFilter never fired.
                    scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1.1f, 1.0f);
                    scaleXAnimator.setDuration(150);
                    scaleXAnimator.setInterpolator(accelerateInterpolator);
                    scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1.1f, 1.0f);
                    scaleYAnimator.setDuration(150);
                    scaleYAnimator.setInterpolator(accelerateInterpolator);

                    animatorSet = new AnimatorSet();
                    animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
                    animatorSet.start();

                    if (afterFilterListener != null) afterFilterListener.stopFilter();
                    break;
            }

            // Returning false leaves the event to the view's own handling, which the setClickable
            // call in onBindViewHolder relies on.
            return false;
        }
    }


    /**
     * setFilter arrives at most once per press, 100 ms after it starts, and stopFilter on every
     * release or cancel.
     */
    public interface AfterFilterListener {
        void setFilter(RecordModel.VideoFilter filter);
        void stopFilter();
    }
}
