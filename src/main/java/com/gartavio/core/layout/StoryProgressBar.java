/*
 * Draws a thick progress line along the top edge, plus vertical marker lines. setValue extends the
 * main path to an x coordinate in pixels. setPoint adds a white marker and setMinimum a red one,
 * each with its own Path and Paint, drawn after the main path in insertion order. clear resets
 * everything and re-adds the minimum marker, so that line survives clears.
 */
package com.gartavio.core.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

public class StoryProgressBar extends View {
    /**
     * The stroke is centered on y = 0, so about half of it falls inside the view.
     */
    float strokeWidth = 10f;
    Paint paint = new Paint();
    Path path = new Path();
    List<Marker> markers = new ArrayList<>();

    float minimum = 0f;

    public StoryProgressBar(Context context) {
        super(context);
        initPaint();
    }

    public StoryProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public StoryProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StoryProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Reapplying every setting here lets setStrokeWidth rebuild the paint with the new width.
        paint.setColor(getResources().getColor(R.color.lovely));
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
        for (Marker p : markers) {
            canvas.drawPath(p.path, p.paint);
        }
    }

    public void setValue(float value) {
        // An empty path starts at (0, 0), and close returns each contour there. setValue(100)
        // therefore yields a line from x = 0 to 100 along y = 0, made visible by the stroke width.
        path.lineTo(value, 0);
        path.close();
        invalidate();
    }

    public void setPoint(float value) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(5f);

        Path path = new Path();
        path.moveTo(value, 0f);
        // Uses the height at call time. Before layout, getHeight is 0 and the marker has zero
        // length.
        path.lineTo(value, getHeight());
        path.close();

        markers.add(new Marker(paint, path));
        invalidate();
    }

    public void setMinimum(float value) {
        minimum = value;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(2f);

        Path path = new Path();
        path.moveTo(value, 0f);
        path.lineTo(value, getHeight());
        path.close();

        markers.add(new Marker(paint, path));
        invalidate();
    }

    /**
     * The markers list is never emptied here, so its first entry, typically the minimum line, is
     * kept. No invalidate is issued, so the change appears at the next redraw.
     */
    public void removePoint() {
        path.reset();

        if (markers.size() > 1) {
            markers.remove(markers.size() - 1);
        }
    }

    public void clear() {
        path.reset();
        markers.clear();

        // With minimum still 0, this adds a red line at x = 0 even if setMinimum was never called.
        setMinimum(minimum);
    }

    public void setStrokeWidth(float value) {
        strokeWidth = value;
        // The paint is updated but no redraw is requested.
        initPaint();
    }

    private class Marker {
        Paint paint;
        Path path;

        Marker (Paint paint, Path path) {
            this.paint = paint;
            this.path = path;
        }
    }
}
