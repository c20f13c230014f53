/*
 * Static helpers that turn dp into pixels, fade a colour's alpha, scale and rotate bitmaps, map
 * EXIF orientation to degrees, look up a mime type by extension and hash text with SHA-256; none
 * of them keeps state.
 */
package gartavio.library.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Screen units, colours, bitmaps and small text helpers used by the views and uploads.
 */
public class DisplayUtils {

    /**
     * dp to pixels, truncated: 10dp at density 1.5 gives 15.
     */
    public static int DpToPixel(Context context, int dip) {
        return (int) DpToPixel(context, (float) dip);
    }

    public static float DpToPixel(Context context, float dip) {
        // A null context gives 0 instead of reaching for resources it cannot get.
        if (context == null)
            return 0;
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The colour with its alpha scaled by fraction (0 = transparent, 1 = the colour's own alpha).
     */
    public static int getFadeBackgroundColor(int color, float fraction) {
        float clamped = Math.max(0f, Math.min(1f, fraction));
        // Example: alpha 128 and fraction 0.5 give 64, so 0x80FF0000 becomes 0x40FF0000. A
        // fraction outside 0..1 is clamped first, so 2 keeps the colour's own alpha.
        int alpha = Math.round(Color.alpha(color) * clamped);
        // The colour's own alpha byte is masked off before the new one is shifted in.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    public static Bitmap setResizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A rotated copy; the source bitmap is left to the caller.
     */
    public static Bitmap setBitmapToRotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A 90 or 270 degree turn gives a bitmap with width and height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * EXIF orientation tag to clockwise degrees; anything that is not a plain rotation gives 0.
     */
    public static int exifOrientationToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Mime type from the file name's extension, or null when the extension is unknown.
     */
    public static String getMimeType(String path) {
        if (path == null)
            return null;
        // With no '/', lastIndexOf gives -1 and the whole string is the name. A dot in a folder
        // name is never used, so "/a.b/file" gives null.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A trailing dot has no extension; a leading one does, so ".png" still maps to the png
        // type.
        if (dot < 0 || dot == name.length() - 1)
            return null;
        // Lower-cased, so "photo.JPG" looks up "jpg".
        String extension = name.substring(dot + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * SHA-256 of the UTF-8 text as lower-case hex.
     */
    public static String SHA256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking keeps negative bytes to two digits, so the 32-byte hash always gives 64
                // characters.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
