/*
 * Each addHeart call picks a colour, adds a new ImageView holding a HeartDrawable and starts its
 * own three-second animator. The animator moves, scales and fades that view, and removes it when
 * the animation ends. Hearts are independent, so many can rise at once, and a layout no larger
 * than one heart gets none.
 */
package gartavio.library.layout.bezier;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

/**
 * Layer over a live video where hearts rise from the bottom centre along a random cubic Bezier
 * curve, growing in and fading out on the way, then are removed.
 */
public class PeriscopeLayout extends RelativeLayout {

    private static final long DURATION_MS = 3000;
    private static final int[] COLORS = {
            0xFFFF4081, 0xFFE91E63, 0xFFFF5252, 0xFFAB47BC, 0xFF42A5F5, 0xFF26C6DA, 0xFF66BB6A, 0xFFFFCA28
    };

    private final Random random = new Random();
    /**
     * The heart's side in pixels, from 30 dp; at density 3 that is 90 px.
     */
    private final int heartSize;

    public PeriscopeLayout(Context context) {
        this(context, null);
    }

    public PeriscopeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        heartSize = (int) (30 * getResources().getDisplayMetrics().density);
    }

    /**
     * A heart of a random colour.
     */
    public void addHeart() {
        startHeart(COLORS[random.nextInt(COLORS.length)]);
    }

    /**
     * A heart for a user: the same user id always gets the same colour.
     */
    public void addHeart(String userId) {
        if (userId == null) {
            addHeart();
            return;
        }
        // Masking off the sign bit keeps the remainder non-negative: a hash of -9 becomes
        // 2147483639, which picks index 7.
        startHeart(COLORS[(userId.hashCode() & 0x7FFFFFFF) % COLORS.length]);
    }

    private void startHeart(int color) {
        int width = getWidth();
        int height = getHeight();
        // Skipped until the layout is larger than one heart, which also keeps range positive
        // below.
        if (width <= heartSize || height <= heartSize)
            return;

        final ImageView heart = new ImageView(getContext());
        heart.setImageDrawable(new HeartDrawable(color));
        // No rules: the view sits at 0,0 and setX/setY place it absolutely.
        addView(heart, new LayoutParams(heartSize, heartSize));

        // Horizontal room for the heart's left edge, so every control point keeps the heart inside
        // the width. p0 sits at the bottom centre, p1 in the lower half, p2 in the upper half and
        // p3 on the top edge, so the heart drifts sideways as it rises.
        float range = width - heartSize;
        final PointF p0 = new PointF(range / 2, height - heartSize);
        final PointF p1 = new PointF(random.nextFloat() * range, height / 2f + random.nextFloat() * height / 2f);
        final PointF p2 = new PointF(random.nextFloat() * range, random.nextFloat() * height / 2f);
        final PointF p3 = new PointF(random.nextFloat() * range, 0);
        heart.setX(p0.x);
        heart.setY(p0.y);
        // Starts at zero size so there is no full-size flash before the first update.
        heart.setScaleX(0f);
        heart.setScaleY(0f);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                float u = 1 - t;
                // Cubic Bezier in Bernstein form: at t = 0.5 the weights are 1/8, 3/8, 3/8 and 1/8
                // of p0 to p3.
                float x = u * u * u * p0.x + 3 * u * u * t * p1.x + 3 * u * t * t * p2.x + t * t * t * p3.x;
                float y = u * u * u * p0.y + 3 * u * u * t * p1.y + 3 * u * t * t * p2.y + t * t * t * p3.y;
                heart.setX(x);
                heart.setY(y);
                // Grows to full size in the first tenth, fades over the whole way.
                float scale = Math.min(1f, t * 10f);
                // At t = 0.05 the scale is 0.5 and the alpha 0.95; from t = 0.1 the scale stays 1
                // while the alpha keeps dropping, reaching 0 as the view is removed.
                heart.setScaleX(scale);
                heart.setScaleY(scale);
                heart.setAlpha(u);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the view at the end keeps finished hearts from piling up as children.
                removeView(heart);
            }
        });
        animator.start();
    }

    /**
     * A filled heart drawn with two cubic curves per side, filling its bounds.
     */
    private static class HeartDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        HeartDrawable(int color) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            // Rebuilt in the bounds' own coordinates on each bounds change; for a 90 px square the
            // top dip is at y 25.2 and the bottom point at y 90.
            float l = bounds.left, t = bounds.top, w = bounds.width(), h = bounds.height();
            float cx = l + w / 2;
            path.reset();
            path.moveTo(cx, t + h * 0.28f);
            path.cubicTo(cx - w * 0.05f, t, l, t, l, t + h * 0.32f);
            path.cubicTo(l, t + h * 0.6f, cx - w * 0.2f, t + h * 0.75f, cx, t + h);
            path.cubicTo(cx + w * 0.2f, t + h * 0.75f, l + w, t + h * 0.6f, l + w, t + h * 0.32f);
            path.cubicTo(l + w, t, cx + w * 0.05f, t, cx, t + h * 0.28f);
            path.close();
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and the colour filter go to the paint, which is all that draw uses.
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the shape leaves the corners of its bounds empty.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
