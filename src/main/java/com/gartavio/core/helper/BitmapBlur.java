/*
 * Blurs by averaging each pixel with its neighbours along every row and then along every column,
 * which together give a square box. setImageView finds a bitmap to work on, either the drawable's
 * own when allowed or a fresh rendering. It hands that bitmap to blur, which works on an int copy
 * of the pixels and writes them back.
 */
package com.gartavio.core.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Box blur for bitmaps.
 */
public class BitmapBlur {

    /**
     * Replaces the image view's drawable with a blurred copy, drawn at the view's size (or the
     * drawable's own size before layout). With canReuseInBitmap a mutable bitmap of a
     * BitmapDrawable is blurred in place.
     */
    public static void setImageView(ImageView imageView, int radius, boolean canReuseInBitmap) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null)
            return;

        Bitmap source = null;
        if (canReuseInBitmap && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // blur needs a mutable ARGB_8888 bitmap. Any other bitmap, or canReuseInBitmap false,
            // falls back to drawing a new copy and leaves the original bitmap untouched.
            if (bitmap != null && bitmap.isMutable() && bitmap.getConfig() == Bitmap.Config.ARGB_8888)
                source = bitmap;
        }

        if (source == null) {
            // Before layout the view reports a size of 0, hence the fallback to the intrinsic
            // size. A drawable without an intrinsic size (-1) then ends the call with the view
            // unchanged.
            int width = imageView.getWidth() > 0 ? imageView.getWidth() : drawable.getIntrinsicWidth();
            int height = imageView.getHeight() > 0 ? imageView.getHeight() : drawable.getIntrinsicHeight();
            if (width <= 0 || height <= 0)
                return;

            source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(source);
            // Changes the drawable's bounds as a side effect; the drawable is replaced on the view
            // right after.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }

        imageView.setImageBitmap(blur(source, radius));
    }

    /**
     * Blurs a mutable ARGB_8888 bitmap in place with a box of (2 * radius + 1) pixels, one pass
     * across and one down, and returns it.
     */
    static Bitmap blur(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (radius < 1 || width == 0 || height == 0)
            return bitmap;

        int[] pixels = new int[width * height];
        // One scratch buffer sized for the longer side serves both passes.
        int[] line = new int[Math.max(width, height)];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int y = 0; y < height; y++)
            blurLine(pixels, line, y * width, 1, width, radius);
        // The column pass reads values the row pass already blurred, so each output pixel averages
        // a (2 * radius + 1) square.
        for (int x = 0; x < width; x++)
            blurLine(pixels, line, x, width, height, radius);

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Running-sum box average over one row or column; edge pixels repeat past the ends.
     */
    private static void blurLine(int[] pixels, int[] line, int start, int step, int length, int radius) {
        // The line is copied first because the loop below overwrites pixels while the sliding
        // window still needs the original values.
        for (int i = 0; i < length; i++)
            line[i] = pixels[start + i * step];

        int window = radius * 2 + 1;
        int a = 0, r = 0, g = 0, b = 0;
        // Seeds the window for position 0; indices before the start clamp to the first pixel.
        for (int i = -radius; i <= radius; i++) {
            int c = line[clamp(i, length)];
            a += c >>> 24;
            r += (c >> 16) & 0xff;
            g += (c >> 8) & 0xff;
            b += c & 0xff;
        }

        for (int i = 0; i < length; i++) {
            pixels[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

            int out = line[clamp(i - radius, length)];
            int in = line[clamp(i + radius + 1, length)];
            // Channels are summed separately; alpha uses >>> so its top byte stays unsigned.
            a += (in >>> 24) - (out >>> 24);
            r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
            g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
            b += (in & 0xff) - (out & 0xff);
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
