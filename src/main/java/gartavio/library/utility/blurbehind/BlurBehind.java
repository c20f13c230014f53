/*
 * Keeps one shared instance that carries a blurred picture of the screen from one activity to
 * another. execute draws the decor view into a bitmap an eighth of its size on the calling thread,
 * blurs it on an AsyncTask and stores the result when the task ends. setBackground reads that
 * stored picture later, so it shows whatever the last finished execute left. withAlpha and
 * withFilterColor set the overlay that setBackground lays on top.
 */
package gartavio.library.utility.blurbehind;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.view.View;

/**
 * Takes a blurred picture of one activity's screen and shows it as the window background of the
 * next one. execute() captures and blurs; setBackground() puts the last picture behind an
 * activity, under a layer of the filter colour at the given alpha.
 */
public class BlurBehind {

    // The screen is captured at 1/8 size; blurring the small picture is cheap and scaling it back
    // up smooths it further.
    private static final int SCALE = 8;
    /**
     * Box half-width in pixels of the small picture: each pass averages 7 pixels per line, which
     * covers about 56 pixels of the full screen.
     */
    private static final int RADIUS = 3;

    /**
     * Shared, so the picture captured while one activity is showing is still there when the next
     * one calls setBackground.
     */
    private static BlurBehind instance;

    /**
     * Null until a blur finishes, and set back to null when a capture has no size.
     */
    private Bitmap blurred;
    /**
     * Overlay alpha from 0 to 255; setBackground clamps anything outside that range.
     */
    private int alpha = 100;
    private int filterColor = Color.TRANSPARENT;

    public static synchronized BlurBehind getInstance() {
        if (instance == null) {
            instance = new BlurBehind();
        }
        return instance;
    }

    public BlurBehind withAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public BlurBehind withFilterColor(int filterColor) {
        this.filterColor = filterColor;
        return this;
    }

    /**
     * Captures the decor view now, blurs it in the background, then calls the listener. If the
     * view has no size yet the listener is called with no picture kept.
     */
    public void execute(Activity activity, final BlurCompleteListener listener) {
        View decorView = activity.getWindow().getDecorView();
        // Example: a 1080x1920 decor view gives a 135x240 capture. A view that is not yet laid out
        // gives 0 and takes the early return.
        int width = decorView.getWidth() / SCALE;
        int height = decorView.getHeight() / SCALE;
        if (width <= 0 || height <= 0) {
            blurred = null;
            if (listener != null) listener.onBlurComplete();
            return;
        }

        final Bitmap capture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(capture);
        // Scaling the canvas draws the whole view into the small bitmap instead of only its
        // top-left corner.
        canvas.scale(1f / SCALE, 1f / SCALE);
        // Drawing happens here, on the calling thread; only the blur runs in the background.
        decorView.draw(canvas);

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return boxBlur(capture, RADIUS);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // onPostExecute runs on the UI thread, so the listener is called there with the
                // picture already stored.
                blurred = result;
                if (listener != null) listener.onBlurComplete();
            }
        }.execute();
    }

    /**
     * Sets the last blurred picture, covered by the filter colour, as the activity's window
     * background. Without a picture only the colour layer is used.
     */
    public void setBackground(Activity activity) {
        // Only the colour's RGB is kept: alpha 100 with black gives 0x64000000, and an alpha of
        // 300 is clamped to 255.
        int overlay = (Math.max(0, Math.min(255, alpha)) << 24) | (filterColor & 0x00FFFFFF);
        Drawable background;
        if (blurred != null) {
            BitmapDrawable picture = new BitmapDrawable(activity.getResources(), blurred);
            // Layers draw in array order, so the colour sits on top of the picture.
            background = new LayerDrawable(new Drawable[]{picture, new ColorDrawable(overlay)});
        } else {
            background = new ColorDrawable(overlay);
        }
        activity.getWindow().setBackgroundDrawable(background);
    }

    /**
     * Two passes of a horizontal then vertical running-sum box blur.
     */
    private static Bitmap boxBlur(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        // The horizontal pass writes pixels into temp and the vertical pass writes back, so each
        // round ends with the result in pixels, which the new bitmap is built from.
        for (int pass = 0; pass < 2; pass++) {
            blurLine(pixels, temp, w, h, radius, true);
            blurLine(temp, pixels, w, h, radius, false);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    private static void blurLine(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        // Radius 3 gives a window of 7, and each channel's sum is divided by it.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            // Alpha is read with >>>, so a fully opaque pixel adds 255 rather than a negative
            // number.
            int a = 0, r = 0, g = 0, b = 0;
            // Edges repeat the first and last pixel.
            for (int i = -radius; i <= radius; i++) {
                int c = in[index(line, clamp(i, length), w, horizontal)];
                a += c >>> 24; r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, w, horizontal)] = ((a / window) << 24) | ((r / window) << 16)
                        | ((g / window) << 8) | (b / window);
                // The sum slides one step: the pixel entering at i + radius + 1 is added and the
                // one leaving at i - radius is removed, each clamped to the line.
                int add = in[index(line, clamp(i + radius + 1, length), w, horizontal)];
                int remove = in[index(line, clamp(i - radius, length), w, horizontal)];
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >> 16) & 0xFF) - ((remove >> 16) & 0xFF);
                g += ((add >> 8) & 0xFF) - ((remove >> 8) & 0xFF);
                b += (add & 0xFF) - (remove & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        // Horizontal lines are rows, so i steps along a row; vertical lines are columns, so i
        // steps by w.
        return horizontal ? line * w + i : i * w + line;
    }
}
