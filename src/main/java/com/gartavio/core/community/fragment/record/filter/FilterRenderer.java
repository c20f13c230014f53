/*
 * Runs images through GPUImage filter chains, pairing a color filter chosen from FilterType with
 * one of several effect filters. Each drawingBitmap method loads the bitmap into the caller's
 * GPUImage and installs a two-stage group, color filter first and effect second. With isRecord it
 * also renders the result into a new bitmap and recycles the input. The effect filter objects are
 * made once and reused on every call, while the glitch and soul methods keep animation counters in
 * public fields that move once per call and that clearScale resets. IplImageToBitmap turns an
 * OpenCV BGR image into a Bitmap, and overlay and watermark draw one bitmap over another.
 */
package com.gartavio.core.community.fragment.record.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.opencv.global.opencv_imgproc;

import com.gartavio.core.helper.StringUtils;

public class FilterRenderer {

    public final Context context;

    /**
     * Effect filters are built once here and the same object is appended to each new filter group,
     * so scale values set on the glitch and soul filters carry over from one call to the next.
     */
    private NormalFilter normalFilter;

    private GlitchFilter glitchFilter;

    private SoulFilter soulFilter;

    private GlitchShakeFilter glitchShakeFilter;

    private ShakeFilter shakeFilter;

    /**
     * Scale given to the glitch filter on the next animated call; it follows glitchCalScale while
     * that counter is at most 1.2 and is pinned to 1 above it.
     */
    public float glitchScale = 1f;

    /**
     * Counter for the glitch animation, raised by 0.02 on each animated call and set back to 1
     * once it passes 1.35.
     */
    public float glitchCalScale = 1f;

    /**
     * Soul equivalents of the two glitch fields, with a step of 0.04, a hold at 1 above 1.4 and a
     * wrap above 1.7.
     */
    public float soulScale = 1f;

    public float soulCalScale = 1f;

    public FilterRenderer(Context context) {
        this.context = context;

        normalFilter = new NormalFilter();

        glitchFilter = new GlitchFilter();

        soulFilter = new SoulFilter();

        glitchShakeFilter = new GlitchShakeFilter();

        shakeFilter = new ShakeFilter();

    }

    /**
     * Destroys the glitch, glitch-shake, soul and shake filters; call it only once drawing has
     * finished, since every drawing method reuses these objects.
     */
    public void release() {

        glitchFilter.destroy();

        glitchShakeFilter.destroy();

        soulFilter.destroy();

        shakeFilter.destroy();
    }

    /**
     * Restarts both scale animations, so the next animated glitch or soul call applies scale 1 and
     * begins a fresh ramp.
     */
    public void clearScale() {
        glitchScale = 1f;
        glitchCalScale = 1f;
        soulScale = 1f;
        soulCalScale = 1f;
    }

    /**
     * Expects src to be an 8-bit three-channel BGR image, the layout CV_BGR2RGBA converts from;
     * src itself is left for the caller to release.
     */
    public Bitmap IplImageToBitmap(IplImage src) {

        int width = src.width();
        int height = src.height();
        IplImage frame2 = IplImage.create(width, height, 8, 4);
        // RGBA byte order is how ARGB_8888 bitmaps hold pixels in memory, so copyPixelsFromBuffer
        // can copy the converted bytes as they are.
        opencv_imgproc.cvCvtColor(src, frame2, opencv_imgproc.CV_BGR2RGBA);
        Bitmap bitmap = Bitmap.createBitmap(frame2.width(), frame2.height(), Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(frame2.getByteBuffer());
        // The temporary image can be freed here because the bitmap has its own copy of the pixels.
        frame2.release();
        return bitmap;
    }

    /**
     * Applies only the normal effect, with no color filter in front of it.
     */
    public Bitmap drawingBitmapNormalFilter(GPUImage gpuImage, Bitmap bitmap, boolean isRecord) {

        gpuImage.setImage(bitmap);
        gpuImage.setFilter(normalFilter);
        Bitmap returnBitmap = null;
        // Without isRecord the filter is only installed on gpuImage and null is returned. With it,
        // the image is rendered into a new bitmap and the input bitmap is recycled, so the caller
        // must not use it afterwards.
        if(isRecord){
            returnBitmap = gpuImage.getBitmapWithFilterApplied();
            bitmap.recycle();
        }
        return returnBitmap;
    }

    /**
     * Same contract as the overload above, but the image first passes through the color filter
     * chosen by currentFilter; an unknown index gets the pass-through Normal filter.
     */
    public Bitmap drawingBitmapNormalFilter(GPUImage gpuImage, Bitmap bitmap,
                                            int currentFilter, boolean isRecord) {

        List<GPUImageFilter> filters = new ArrayList<>();
        // A fresh group and a fresh color filter are made on each call, while normalFilter is the
        // shared object added last so it works on the color-filtered image.
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);

        GPUImageFilter filter = FilterType.getFilter(currentFilter, context);
        filterGroup.addFilter(filter);
        filterGroup.addFilter(normalFilter);

        gpuImage.setImage(bitmap);
        gpuImage.setFilter(filterGroup);
        Bitmap returnBitmap = null;
        if(isRecord) {
            returnBitmap = gpuImage.getBitmapWithFilterApplied();
            bitmap.recycle();
        }
        return returnBitmap;
    }

    /**
     * Animated form: passing -1 makes the glitch scale follow the per-call ramp.
     */
    public Bitmap drawingBitmapGlitchFilter(GPUImage gpuImage, Bitmap bitmap,
                                            int currentFilter, boolean isRecord) {

        return drawingBitmapGlitchFilter(gpuImage, bitmap, currentFilter, -1f,
                isRecord);
    }

    /**
     * A fixed scaleValue is applied as given and leaves the animation counters unchanged.
     */
    public Bitmap drawingBitmapGlitchFilter(GPUImage gpuImage, Bitmap bitmap,
                                            int currentFilter, float scaleValue, boolean isRecord) {

        // -1 animates the scale frame by frame instead of using a fixed value
        if (scaleValue == -1f) {
            // The scale applied here was computed on the previous call, so the first animated call
            // after clearScale uses 1. From that state calls get 1, 1.02, 1.04 and so on up to
            // about 1.2, then 1 for several calls while the counter climbs past 1.35, after which
            // the counter returns to 1 and the ramp repeats.
            glitchFilter.setScale(glitchScale);
            glitchCalScale += 0.02f;
            glitchScale = glitchCalScale;
            if (glitchCalScale > 1.2f) {
                glitchScale = 1f;
                if (glitchCalScale > 1.35f) {
                    glitchCalScale = 1f;
                    glitchScale = 1f;
                }
            }
        } else {
            glitchFilter.setScale(scaleValue);
        }

        // Color filter first and glitch second, so the glitch works on the already color-graded
        // image.
        List<GPUImageFilter> filters = new ArrayList<>();
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);
        GPUImageFilter filter = FilterType.getFilter(currentFilter, context);
        filterGroup.addFilter(filter);
        filterGroup.addFilter(glitchFilter);

        gpuImage.setImage(bitmap);
        gpuImage.setFilter(filterGroup);

        Bitmap returnBitmap = null;
        if(isRecord) {
            returnBitmap = gpuImage.getBitmapWithFilterApplied();
            bitmap.recycle();
        }


        return returnBitmap;
    }

    /**
     * Chains the chosen color filter with the shared glitch-shake effect; this method sets no
     * parameter on the effect.
     */
    public Bitmap drawingBitmapGlitchShakeFilter(GPUImage gpuImage, Bitmap bitmap,
                                                 int currentFilter, boolean isRecord) {

        List<GPUImageFilter> filters = new ArrayList<>();
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);
        GPUImageFilter filter = FilterType.getFilter(currentFilter, context);
        filterGroup.addFilter(filter);
        filterGroup.addFilter(glitchShakeFilter);
        gpuImage.setImage(bitmap);
        gpuImage.setFilter(filterGroup);
        Bitmap returnBitmap = null;
        if(isRecord) {
            returnBitmap = gpuImage.getBitmapWithFilterApplied();
            bitmap.recycle();
        }
        return returnBitmap;
    }

    /**
     * Animated form: passing -1 makes the soul scale follow the per-call ramp.
     */
    public Bitmap drawingBitmapSoulFilter(GPUImage gpuImage, Bitmap bitmap,
                                          int currentFilter, boolean isRecord) {

        return drawingBitmapSoulFilter(gpuImage, bitmap, currentFilter, -1f, isRecord);
    }

    /**
     * Same scheme as the glitch method with a faster, wider ramp: from the reset state calls get
     * 1, 1.04, 1.08 and so on up to about 1.4, then 1 until the counter passes 1.7, when it goes
     * back to 1.
     */
    public Bitmap drawingBitmapSoulFilter(GPUImage gpuImage, Bitmap bitmap,
                                          int currentFilter, float scaleValue, boolean isRecord) {

        // -1 animates the scale frame by frame instead of using a fixed value
        if (scaleValue == -1f) {

            soulFilter.setScale(soulScale);
            soulCalScale += 0.04f;
            soulScale = soulCalScale;

            if (soulCalScale > 1.4f) {
                soulScale = 1f;
                if (soulCalScale > 1.7f) {
                    soulCalScale = 1f;
                    soulScale = 1f;
                }
            }
        } else {
            soulFilter.setScale(scaleValue);
        }

        List<GPUImageFilter> filters = new ArrayList<>();
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);
        GPUImageFilter filter = FilterType.getFilter(currentFilter, context);
        filterGroup.addFilter(filter);
        filterGroup.addFilter(soulFilter);

        gpuImage.setImage(bitmap);
        gpuImage.setFilter(filterGroup);
        Bitmap returnBitmap = null;
        if(isRecord) {
            returnBitmap = gpuImage.getBitmapWithFilterApplied();
            bitmap.recycle();
        }
        return returnBitmap;
    }

    /**
     * Chains the chosen color filter with the shared shake effect; like glitch-shake, it sets no
     * parameter on the effect.
     */
    public Bitmap drawingBitmapShakeFilter(GPUImage gpuImage, Bitmap bitmap,
                                           int currentFilter, boolean isRecord) {

        List<GPUImageFilter> filters = new ArrayList<>();
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);
        GPUImageFilter filter = FilterType.getFilter(currentFilter, context);
        filterGroup.addFilter(filter);
        filterGroup.addFilter(shakeFilter);
        gpuImage.setImage(bitmap);
        gpuImage.setFilter(filterGroup);

        Bitmap returnBitmap = null;
        if(isRecord) {
            returnBitmap = gpuImage.getBitmapWithFilterApplied();
            bitmap.recycle();
        }
        return returnBitmap;
    }

    // 이미지 합치기.
    public Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        // The result takes bmp1's size and config; bmp2 is drawn unscaled at the top-left corner,
        // so any part past bmp1's edges is cut off and transparent areas of bmp2 show bmp1
        // beneath. Neither input is recycled.
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    /**
     * Places bmp2 in the top-right corner of a copy of bmp1, inset by 1dp from the right and top
     * edges; the context argument is used only for that dp conversion.
     */
    public Bitmap watermark(Context context, Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);

        Matrix matrix2 = new Matrix();
        // Example: bmp1 width 1080, bmp2 width 200 and DpToPixel giving 3 for 1dp translate bmp2
        // to (877, 3). If bmp2 is wider than bmp1, x becomes negative and bmp2's left side is cut
        // off.
        matrix2.preTranslate(bmp1.getWidth() - bmp2.getWidth() - StringUtils.DpToPixel(context, 1),
                StringUtils.DpToPixel(context, 1));
        canvas.drawBitmap(bmp2, matrix2, null);
        return bmOverlay;
    }
}
