/*
 * Hosts movable views such as stickers and lets the user select, drag, pinch-scale and rotate
 * them, or drop them on a trash icon to delete them. Views are kept in a TreeMap keyed by
 * ever-growing integers, and that key order doubles as z-order for hit testing and for drawing
 * into a bitmap. The inner TouchHandler sends each touch event to a gesture detector and a
 * rotation detector, and sends two-pointer events to a scale detector. onDown picks the topmost
 * hit view, gives it a new top key and selects it, and later callbacks act on whatever selectIndex
 * names. generateBitmap flattens all contents by redrawing each child with its translation, scale
 * and rotation; getBitmap and saveBitmap resize that result and write it out as PNG.
 */
package com.gartavio.core.layout.video;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import gartavio.library.utility.RotationDetector;

import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.layout.customs.TextSticker;
import com.gartavio.core.layout.video.gesture.TouchListener;
import com.gartavio.lovely.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.TreeMap;

public class DrawingLayout extends FrameLayout {
    private TouchHandler touchHandler;
    private boolean enabled = true;
    /**
     * Keys only grow, so ascending TreeMap iteration runs from the bottom view to the top one;
     * both findHitIndex and generateBitmap rely on that order.
     */
    private TreeMap<Integer, View> contents = new TreeMap<Integer, View>();
    /**
     * -1 means nothing is selected, and getSelectView then returns null; callbacks check for a
     * value of at least 0 before they touch the selected view.
     */
    private int selectIndex = -1;
    /**
     * Only ever incremented, by addContent and raiseView, so a key is never reused, even after its
     * view is removed or raised.
     */
    private int nextIndex = 0;
    private ImageView trashView;
    private TextView indexView;
    private TouchListener listener;
    /**
     * One shared instance eases out every press, release and trash animation.
     */
    private static final DecelerateInterpolator interpolator = new DecelerateInterpolator();

    public DrawingLayout(Context context) {
        super(context);
        init();
    }

    public DrawingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The inflated layout must contain ivTrash and tvSelectIndex; the trash icon stays invisible
     * until a drag starts, and the index label is updated but never shown.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_drawing, this, true);

        trashView = (ImageView)findViewById(R.id.ivTrash);
        trashView.setVisibility(View.INVISIBLE);

        // If building the touch handler throws IllegalArgumentException, the trace is printed and
        // the layout has no touch listener, so it ignores gestures.
        try {
            setClickable(true);
            touchHandler = new TouchHandler(getContext());
            setOnTouchListener(touchHandler);
        } catch (IllegalArgumentException e) { e.printStackTrace(); }

        indexView = (TextView) findViewById(R.id.tvSelectIndex);
        indexView.setVisibility(View.GONE);
    }

    public void setDrawingLayoutListener (TouchListener listener) {
        this.listener = listener;
    }

    /**
     * Overridden only to switch touch handling on or off; super is not called, so the view's own
     * activated state does not change.
     */
    @Override
    public void setActivated(boolean isActivated) {
        enabled = isActivated;
    }

    private void setSelectIndex(int id) {
        indexView.setText(String.valueOf(id));
        selectIndex = id;
    }

    private View getSelectView() {
        return contents.get(selectIndex);
    }

    /**
     * The new child takes the highest key, becomes selected, and is added as the last child, so
     * map order and child drawing order agree.
     */
    public void addContent (View child) {
        contents.put(nextIndex, child);
        setSelectIndex(nextIndex);
        nextIndex++;
        addView(child);
    }

    /**
     * The map entry removed is the one at selectIndex, so callers pass the selected view; the
     * selection is then cleared to -1.
     */
    public void removeContent (View child) {
        contents.remove(selectIndex);
        setSelectIndex(-1);
        removeView(child);
    }

    /**
     * True as long as at least one view has been added and not removed.
     */
    public boolean isDrawing() {
        return !contents.isEmpty();
    }

    /**
     * Draws at the layout's own size, then resamples with filtering; for example, a 1080x1920
     * layout asked for 540x960 is halved on each axis. The full-size bitmap is recycled, and the
     * caller owns the returned one.
     */
    public Bitmap getBitmap (int width, int height) {
        Bitmap drawnBitmap = generateBitmap();
        Bitmap bitmap = Bitmap.createScaledBitmap(drawnBitmap, width, height, true);
        drawnBitmap.recycle();
        return bitmap;
    }

    /**
     * PNG is lossless, so the quality argument of 0 does not degrade the image. Any failure is
     * only printed, and the scaled bitmap is recycled in every case.
     */
    public void saveBitmap (String savePath, int width, int height) {
        Bitmap bitmap = getBitmap(width, height);
        try {
            File file = new File(savePath);
            file.createNewFile();
            FileOutputStream ostream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, ostream);
            ostream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        bitmap.recycle();
    }

    public Bitmap generateBitmap() {
        LogHelper.writeLog("DrawingLayout", "generateBitmap");
        // The layout must already be laid out, because Bitmap.createBitmap throws for a zero width
        // or height. Pixels no child covers stay fully transparent.
        Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int i = 0;
        // Children are drawn in ascending key order, so a view raised later covers earlier ones,
        // just as on screen.
        for (View child : contents.values()) {
            if (child == null) continue;
            // The on-screen location is only logged; placement uses getX/getY below.
            int[] location = new int[2];
            child.getLocationOnScreen(location);
            int locationX = location[0];
            int locationY = location[1];
            LogHelper.writeLogDebug("DrawingLayout", "index " + i);
            LogHelper.writeLogDebug("DrawingLayout", "View.LocationX " + locationX + ", View.LocationY " + locationY);
            LogHelper.writeLogDebug("DrawingLayout", "View.getX " + child.getX() + ", View.getY " + child.getY());
            LogHelper.writeLogDebug("DrawingLayout", "View.getWidth " + child.getWidth() + ", View.getHeight " + child.getHeight());
            LogHelper.writeLogDebug("DrawingLayout", "View.getScaleX " + child.getScaleX() + ", View.getScaleY " + child.getScaleY());
            LogHelper.writeLogDebug("DrawingLayout", "View.getRotation " + child.getRotation());

            // Reproduce the child's on-screen transform when drawing it into the result
            Matrix matrix = new Matrix();
            // Because each step is pre-concatenated, an unrotated capture is first rotated, then
            // scaled about the pivot, then moved to getX/getY. For a 100x50 child with pivot
            // (50,25), scale 2 and position (10,20), its corner (0,0) becomes (-50,-25) after
            // scaling and (-40,-5) after the translation.
            matrix.preTranslate(child.getX(), child.getY());
            matrix.preScale(child.getScaleX(), child.getScaleY(), child.getPivotX(), child.getPivotY());
            matrix.preRotate(child.getRotation(), child.getPivotX(), child.getPivotY());
            Paint paint = new Paint();
            // captureView returns an untransformed copy owned here, so it is recycled right after
            // it is drawn.
            Bitmap addBitmap = captureView(child);
            canvas.drawBitmap(addBitmap, matrix, paint);
            addBitmap.recycle();
            i++;
        }
        return result;
    }

    /**
     * The drawing cache is copied into a mutable ARGB_8888 bitmap before the cache is disabled and
     * destroyed, so the returned bitmap stays valid for the caller.
     */
    private Bitmap captureView(View v) {
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        Bitmap bitmap = v.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
        v.setDrawingCacheEnabled(false);
        v.destroyDrawingCache();
        return bitmap;
    }

    /**
     * Turns raw touch events into select, move, scale, rotate and delete actions on the selected
     * view, and keeps per-gesture baselines in its fields.
     */
    private class TouchHandler implements OnTouchListener {
        private Context context;
        /**
         * Key hit by the latest onDown, or -1 when the press began on empty space; onScroll uses
         * it to ignore drags that did not start on a view.
         */
        private int pressedIndex = -1;
        /**
         * Running position of the selected view; loaded in onDown and shifted by each scroll
         * distance.
         */
        private float startX;
        private float startY;
        /**
         * Baseline that the rotation detector's angle is subtracted from; reloaded in onDown and
         * when a pinch ends.
         */
        private float startRotation;
        /**
         * Scale and finger span at the previous scale event; the ratio of spans gives the step for
         * the next one.
         */
        private float scale;
        private float span;
        private boolean scaling = false;
        private boolean dragging = false;
        private GestureDetector gestureDetector;
        private ScaleGestureDetector scaleDetector;
        private RotationDetector rotationDetector;
        /**
         * -1 means no scale is saved; otherwise it holds the view's scale from before the trash
         * shrink, so leaving the trash can restore it.
         */
        private float savedScale = -1;
        private Point savedPosition = null;
        private boolean overTrash = false;
        private  View lastView;
        private AnimatorSet pressAnim;
        private AnimatorSet releaseAnim;

        TouchHandler(Context context) {
            this.context = context;
            initScaleDetector();
            initRotationDetector();
            initGestureDetector();
        }

        private void initScaleDetector () {
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
                // Scaling goes in steps from span to span: with scale 1.5 and span growing from
                // 200 to 240, the factor is 1.2 and the new scale is 1.8. The result is clamped to
                // 0.1..10, and span is updated so the next step is measured from this event.
                public boolean onScale(ScaleGestureDetector detector) {
                    Log.d("scale current span: ", String.valueOf(detector.getCurrentSpan()));
                    Log.d("scale scale factor: ", String.valueOf(detector.getScaleFactor()));
                    Log.d("select Index: ", String.valueOf(selectIndex));
                    if (selectIndex < 0) return true;
                    float changeFactor = detector.getCurrentSpan() / span;
                    float changedScale = scale * changeFactor;
                    changedScale = Math.max(Math.min(changedScale, 10), 0.1f);
                    View v = getSelectView();
                    v.setScaleX(changedScale);
                    v.setScaleY(changedScale);
                    scale = changedScale;
                    span = detector.getCurrentSpan();
                    return false;
                }

                // The scaling flag lets onScroll keep running during a pinch even if the press
                // began on empty space. The baseline is read from the selected view's current
                // scale, and returning true keeps the detector tracking the pinch.
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    Log.d("scale begin: ", "scale begin");
                    Log.d("select Index: ", String.valueOf(selectIndex));
                    scaling = true;
                    if (selectIndex >= 0) {
                        scale = getSelectView().getScaleX();
                        span = detector.getCurrentSpan();
                    }
                    return true;
                }

                // Reloading startRotation here makes a later rotation start from the angle the
                // view has now.
                public void onScaleEnd(ScaleGestureDetector detector) {
                    Log.d("scale End: ", "scale End");
                    scaling = false;
                    if (selectIndex >= 0) {
                        View view = getSelectView();
                        startRotation = view.getRotation();
                    }
                }
            });
        }

        private void initRotationDetector () {
            rotationDetector = new RotationDetector(new RotationDetector.RotationListener() {
                // Rotation is absolute, not stepped: each event sets the baseline minus the
                // detector's current angle.
                public void OnRotation(RotationDetector rotationDetector) {
                    Log.d("Rotation", String.valueOf(rotationDetector.getAngle()));
                    if (selectIndex >= 0) {
                        View view = getSelectView();
                        view.setRotation(startRotation - rotationDetector.getAngle());
                    }
                }
            });
        }

        private void initGestureDetector () {
            gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener()
            {
                // Uses a pixel-exact hit test, then raiseView moves a hit view to the top and
                // selects it. If nothing is hit, the earlier selection stays, and the drag and
                // rotation baselines are reloaded from that view.
                public boolean onDown(MotionEvent event)
                {
                    Log.d("gesture", "onDown");
                    pressedIndex = -1;
                    int index = findHitIndex(event, true);
                    pressedIndex = index;
                    raiseView(index);
                    if (selectIndex >= 0) {
                        View view = getSelectView();
                        startX = view.getX();
                        startY = view.getY();
                        startRotation = view.getRotation();
                        return false;
                    }
                    return true;
                }

                public void onShowPress(MotionEvent event)
                {
                    Log.d("gesture", "onShowPress");
                }

                // Only TextSticker hits are reported; a tap on empty space reports null, and taps
                // on other view types report nothing. The listener must be set before any tap.
                public boolean onSingleTapUp(MotionEvent event)
                {
                    Log.d("gesture","onSingleTapUp");
                    int index = findHitIndex(event, true);
                    if(index != -1) {
                        if(contents.get(index) instanceof TextSticker) {
                            TextSticker stickerView = (TextSticker) contents.get(index);
                            listener.onSingleClick(stickerView);
                        }
                    } else {
                        listener.onSingleClick(null);
                    }
                    return false;
                }

                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
                {
                    // A single-finger scroll whose current point is outside every view's bounds is
                    // ignored, and so is a scroll that began on empty space unless a pinch is
                    // running. This check uses bounds only, with no pixel test.
                    if((findHitIndex(e2, false) == -1 && e2.getPointerCount() == 1) || (pressedIndex == -1 && !scaling)) return true;
                    Log.d("gesture: onScroll", String.valueOf(distanceX) + " " + String.valueOf(distanceY));
                    Log.d("gesture: onScroll", String.valueOf(e1.getX()) + " " + String.valueOf(e1.getY()) + " "
                            + String.valueOf(e2.getX()) + " " + String.valueOf(e2.getY()));

                    if (selectIndex < 0) return true;
                    dragging = true;
                    trashView.setVisibility(View.VISIBLE);
                    listener.onScroll();

                    View view = getSelectView();
                    // The distances are the previous point minus the current one, so they are
                    // subtracted: with startX at 100, a 15px move to the right gives distanceX -15
                    // and startX 115. Over the trash the position is still tracked but not
                    // applied, which leaves the view to the animation.
                    startX -= distanceX;
                    startY -= distanceY;
                    if (!overTrash) {
                        view.setX(startX);
                        view.setY(startY);
                    }

                    // Shrink the dragged view onto the trash icon while the finger is over it
                    Rect bounds = new Rect();
                    trashView.getHitRect(bounds);
                    if (bounds.contains((int)e2.getX(), (int)e2.getY())) {
                        // overTrash makes the shrink animation and the 20 ms vibration run once
                        // per entry into the trash area, not on every scroll event.
                        if (!overTrash) {
                            overTrash = true;
                            float overScale = 0.5f;
                            savedScale = view.getScaleX();
                            ObjectAnimator animX = ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), overScale);
                            animX.setDuration(300);
                            animX.setInterpolator(interpolator);
                            ObjectAnimator transX = ObjectAnimator.ofFloat(view, "translationX", view.getX(), trashView.getX() - view.getWidth() * overScale / 2.0f);
                            transX.setDuration(300);
                            transX.setInterpolator(interpolator);
                            ObjectAnimator animY = ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), overScale);
                            animY.setDuration(300);
                            animY.setInterpolator(interpolator);
                            ObjectAnimator transY = ObjectAnimator.ofFloat(view, "translationY", view.getY(), trashView.getY() - view.getHeight() * overScale / 2.0f);
                            transY.setDuration(300);
                            transY.setInterpolator(interpolator);
                            AnimatorSet set = new AnimatorSet();
                            set.playTogether(animX, transX, animY, transY);
                            set.start();
                            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(20);
                        }
                    } else {
                        // Leaving the trash area restores the saved scale at once and clears the
                        // -1 sentinel, so the next entry saves a fresh value.
                        overTrash = false;
                        if (savedScale != -1) {
                            view.setScaleX(savedScale);
                            view.setScaleY(savedScale);
                            savedScale = -1;
                        }
                        if (savedPosition != null) {
                            view.setX(savedPosition.x);
                            view.setY(savedPosition.y);
                            savedPosition = null;
                        }
                    }
                    return false;
                }

                public void onLongPress(MotionEvent event)
                {
                    Log.d("gesture", "onLongPress");
                }

                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                {
                    Log.d("gesture", "onFling");
                    Log.d("fling", String.format("%f %f", velocityX, velocityY));
                    return false;
                }
            }
            );
        }

        /**
         * Every event goes to the gesture and rotation detectors; the scale detector only sees
         * events with exactly two pointers. Returning false lets the view's own onTouchEvent run,
         * and because init made the layout clickable, events keep arriving after the down.
         */
        public boolean onTouch(View v, MotionEvent event) {

            if(enabled){
                try {
                    Log.d("pointer count: ", String.valueOf(event.getPointerCount()));
                    gestureDetector.onTouchEvent(event);
                    rotationDetector.onTouchEvent(event);

                    if (event.getPointerCount() == 2) {
                        scaleDetector.onTouchEvent(event);
                    }
                    // ACTION_UP comes only when the last finger lifts. A view released over the
                    // trash is removed; otherwise the press shrink is undone. In both cases the
                    // trash icon is hidden and the listener is told.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        dragging = false;
                        if (overTrash) {
                            overTrash = false;
                            scale = -1;
                            removeContent(getSelectView());
                        } else {
                            if(lastView != null) {
                                // Ending pressAnim first makes the -0.05 shrink reach its final
                                // value, so the +0.05 grow returns the view to its scale before
                                // the press, for example 1.0 to 0.95 and back to 1.0.
                                if (pressAnim != null) pressAnim.end();
                                ObjectAnimator animX = ObjectAnimator.ofFloat(lastView, "scaleX", lastView.getScaleX(), lastView.getScaleX() + 0.05f);
                                animX.setDuration(150);
                                animX.setInterpolator(interpolator);
                                ObjectAnimator animY = ObjectAnimator.ofFloat(lastView, "scaleY", lastView.getScaleY(), lastView.getScaleY() + 0.05f);
                                animY.setDuration(150);
                                animY.setInterpolator(interpolator);
                                AnimatorSet set = new AnimatorSet();
                                set.playTogether(animX, animY);
                                set.start();
                                releaseAnim = set;
                                lastView = null;
                            }
                        }
                        trashView.setVisibility(View.INVISIBLE);
                        listener.onTouchUp();
                    }
                } catch (IllegalArgumentException e) { e.printStackTrace(); }
            }
            return false;
        }

        // Returns the topmost content key under the touch; when precise, transparent pixels are not hits
        private int findHitIndex (MotionEvent event, boolean precise) {
            // tempZOder starts below every key, so the first match always wins at first. Later
            // matches replace it only when their key is larger, which, given ascending order,
            // means the last hit view wins.
            int index = 0;
            int hitIndex = -1;
            float tempZOder = -1;
            Iterator<Integer> iterator = contents.keySet().iterator();
            while (iterator.hasNext()) {
                int key = iterator.next();
                View child = contents.get(key);
                Rect bounds = new Rect();
                child.getHitRect(bounds);
                Log.d("hitRect", String.format("index: %d, viewRect: %d, %d, %d, %d, motion: %f, %f", index, bounds.left, bounds.right, bounds.top, bounds.bottom, event.getX(), event.getY()));
                if (bounds.contains((int)event.getX(), (int)event.getY())) {
                    if (precise) {
                        // The view is drawn without its transform, and the touch point is mapped
                        // through the inverse of the child's matrix into the view's own pixel
                        // grid. Points that land outside that bitmap or on a pixel with alpha 0
                        // are not counted as hits. If renderView returns null because the view has
                        // no size, the plain bounds hit stands.
                        Bitmap bitmap = renderView(child);
                        if (bitmap != null) {
                            Matrix inverse = new Matrix();
                            child.getMatrix().invert(inverse);
                            float[] pos = new float[2];
                            pos[0] = event.getX(); pos[1] = event.getY();
                            inverse.mapPoints(pos);
                            int x = (int)pos[0];
                            int y = (int)pos[1];
                            Log.d("bitmapPosition", String.format("%d %d", x, y));
                            Log.d("bitmapSize", String.format("%d %d", bitmap.getWidth(), bitmap.getHeight()));
                            if((bitmap.getWidth() > x) && (x >= 0) && (bitmap.getHeight() > y) && (y >= 0)) {
                                int pixelColor = bitmap.getPixel(x, y);
                                int alpha = Color.alpha(pixelColor);
                                int red = Color.red(pixelColor);
                                int green = Color.green(pixelColor);
                                int blue = Color.blue(pixelColor);

                                bitmap.recycle();
                                Log.d("PixelColor", String.format("%d %d %d %d", alpha, red, green, blue));
                                if (alpha == 0) continue;
                            } else {
                                continue;
                            }
                        }
                    }
                    if (key > tempZOder) {
                        hitIndex = key;
                        tempZOder = key;
                    }
                }
                index++;
            }
            Log.d("hitIndex", String.valueOf(hitIndex));
            return hitIndex;
        }

        /**
         * bringToFront puts the view on top for drawing, and re-keying it to nextIndex puts it on
         * top in the map too. It becomes the selection, and a 150 ms shrink of 0.05 marks the
         * press. Ending any running release animation first lets the shrink start from the grown
         * scale, not from one still changing.
         */
        private void raiseView (int index) {
            if (index != -1) {
                View view = contents.get(index);
                if (releaseAnim != null) releaseAnim.end();
                view.bringToFront();
                contents.remove(index);
                contents.put(nextIndex, view);
                setSelectIndex(nextIndex);
                nextIndex++;
                ObjectAnimator animX = ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), view.getScaleX() - 0.05f);
                animX.setDuration(150);
                animX.setInterpolator(interpolator);
                ObjectAnimator animY = ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), view.getScaleY() - 0.05f);
                animY.setDuration(150);
                animY.setInterpolator(interpolator);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(animX, animY);
                set.start();
                pressAnim = set;
                lastView = view;
            }
        }

        /**
         * Returns null for a view with no width or height; otherwise it returns a new bitmap of
         * the view's own content at its current size, which the caller owns.
         */
        private Bitmap renderView(View v) {
            int width = v.getWidth();
            int height = v.getHeight();
            Bitmap b=null;
            if(width>0 && height>0){
                b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                v.layout(0, 0, width, height);
                v.draw(c);
            }
            return b;
        }
    }
}
