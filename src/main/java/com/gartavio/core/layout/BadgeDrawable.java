/*
 * Draws a red circle holding a white number over an icon layer, and draws nothing when the count
 * is zero or below. setBadgeCount finds or creates the badge in the icon's ic_badge layer, sets
 * the count and installs it. setCount stores the text and visibility flag, then invalidates so
 * draw runs again.
 */
package com.gartavio.core.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.gartavio.lovely.R;

public class BadgeDrawable extends Drawable {

    private float textSize;
    private Paint circlePaint;
    private Paint textPaint;
    private Rect textBounds = new Rect();
    private String text = "";
    private boolean visible = false;

    public BadgeDrawable(Context context) {
        // The text size comes from the badge_text_size dimension resource.
        textSize = context.getResources().getDimension(R.dimen.badge_text_size);

        circlePaint = new Paint();
        circlePaint.setColor(Color.RED);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        if (visible) {
            Rect bounds = getBounds();
            float width = bounds.right - bounds.left;
            float height = bounds.bottom - bounds.top;

            // Position the badge in the top-right quadrant of the icon.
            float radius = ((Math.min(width, height) / 2) - 1) / 2.2f;
            // For 48x48 bounds, radius = (24 - 1) / 2.2 ≈ 10.45 and the center is (32, 17.1). Only
            // width and height are used, so the position is measured from the canvas origin.
            float centerX = width / 1.5f;
            float centerY = height / 2.8f;
            canvas.drawCircle(centerX, centerY, radius, circlePaint);

            // Draw the badge count within the badge
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            float textHeight = textBounds.bottom - textBounds.top;

            // Text is centered horizontally by Paint.Align.CENTER. Moving the baseline down by
            // half the glyph height centers the digits vertically on the circle.
            float y = centerY + textHeight / 2f;
            canvas.drawText(text, centerX, y, textPaint);
        }
    }

    public void setCount(int count) {
        // The text is updated even for zero or negative counts, but it is only drawn when visible.
        text = Integer.toString(count);

        // Only draw a badge if there are notifications
        visible = count > 0;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        // do nothing
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // do nothing
    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }

    public static void setBadgeCount(Context context, LayerDrawable icon, int count) {
        BadgeDrawable badge;

        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        // Reusing the badge already in the layer keeps a single instance per icon. A new one is
        // made when the layer is missing or holds another drawable type.
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        }
        else {
            badge = new BadgeDrawable(context);
        }

        badge.setCount(count);
        // mutate keeps the layer swap from affecting other drawables that share this icon's
        // constant state.
        icon.mutate();
        // Replacement only happens if the icon already has a layer with the ic_badge id.
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

}
