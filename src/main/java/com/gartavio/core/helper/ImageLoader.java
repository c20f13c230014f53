/*
 * Wraps Glide for every image the app shows. Each public method builds RequestOptions for one look
 * (user avatar, product crop, blurred backdrop, full size), and most pass them to load and into,
 * which attach an optional ImageLoadingListener and start the request on the view. init stores the
 * application context, which only the cache-clearing methods need; the per-view loads go through
 * Glide.with(imageView) and work without it. The private BlurTransformation adds a blur step keyed
 * by radius, so Glide can cache each blur.
 */
package com.gartavio.core.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.signature.ObjectKey;
import com.gartavio.lovely.R;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Image loading on Glide. Sizes are in pixels; without a crop the image view's scale type
 * decides the fit.
 */
public class ImageLoader {
    static {
        // The app's own code tags image views (setTag), so Glide keeps its request under a key.
        try {
            // Glide rejects a new tag id once an id has been set or a ViewTarget has been made;
            // ignoring that keeps the class loadable, and Glide then keeps the id it already had.
            ViewTarget.setTagId(R.id.glide_tag);
        } catch (IllegalArgumentException ignored) {
        }
    }


    /**
     * Told when a load ends.
     */
    public interface ImageLoadingListener {
        void finish();

        void error();
    }

    /**
     * getHeartImageResource picks from this by remainder, so adding or removing an entry changes
     * which heart every index maps to.
     */
    private static final int[] HEART_IMAGES = {
            R.drawable.ic_chat_heart_1,
            R.drawable.ic_chat_heart_2,
            R.drawable.ic_chat_heart_3,
            R.drawable.ic_chat_heart_4,
            R.drawable.ic_chat_heart_5,
            R.drawable.ic_chat_heart_6
    };

    private static Context appContext;

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the context given when getApplicationContext returns null.
        appContext = app != null ? app : context;
    }

    public static boolean isInit() {
        return appContext != null;
    }

    //region User images

    public static void setUserImage(ImageView imageView, String url, int width, int height) {
        // There is no placeholder, so the view keeps what it showed until the image arrives;
        // dontAnimate shows the image without a fade.
        load(imageView, url, new RequestOptions()
                .override(width, height)
                .centerCrop()
                .dontAnimate(), null);
    }

    public static void setUserImage(ImageView imageView, String url, int placeholder, int width, int height) {
        setUserImage(imageView, url, placeholder, width, height, null);
    }

    public static void setUserImage(ImageView imageView, String url, int placeholder, float width, float height) {
        // The casts drop the fraction, so 120.7f becomes 120 pixels.
        setUserImage(imageView, url, placeholder, (int) width, (int) height, null);
    }

    public static void setUserImage(ImageView imageView, String url, int placeholder, int width, int height, ImageLoadingListener listener) {
        // The placeholder is also the error image, so it stays in view after a failed load or a
        // null URL.
        load(imageView, url, new RequestOptions()
                .placeholder(placeholder)
                .error(placeholder)
                .override(width, height)
                .centerCrop()
                .dontAnimate(), listener);
    }

    //endregion

    //region Web, local and menu images

    public static void setWebImage(ImageView imageView, String url, int width, int height) {
        load(imageView, url, new RequestOptions().override(width, height), null);
    }

    public static void setMenuImage(ImageView imageView, String url, int width, int height) {
        load(imageView, url, new RequestOptions().override(width, height).dontAnimate(), null);
    }

    /**
     * An image file on the device. The file's change time is part of the cache key, so a file
     * written again under the same name loads anew.
     */
    public static void setLocalImage(ImageView imageView, String path, int width, int height) {
        // A blank path loads a null model, so no image comes and the view is left empty.
        File file = StringUtils.IsNullOrWhiteSpace(path) ? null : new File(path);
        Glide.with(imageView)
                .load(file)
                .apply(new RequestOptions()
                        .override(width, height)
                        .centerCrop()
                        .signature(new ObjectKey(file == null ? 0L : file.lastModified())))
                .into(imageView);
    }

    /**
     * Full resolution, e.g. for zooming.
     */
    public static void setOriginalImage(ImageView imageView, String url) {
        // SIZE_ORIGINAL skips downsampling, so a large photo is decoded at full size and its
        // memory grows with its pixel count.
        load(imageView, url, new RequestOptions().override(Target.SIZE_ORIGINAL), null);
    }

    public static void setOriginalImage(ImageView imageView, String url, int placeholder) {
        load(imageView, url, new RequestOptions()
                .override(Target.SIZE_ORIGINAL)
                .placeholder(placeholder)
                .error(placeholder), null);
    }

    public static void setOriginalImage(ImageView imageView, String url, int width, int height) {
        // Sized to width by height like setWebImage, not at full resolution.
        load(imageView, url, new RequestOptions().override(width, height), null);
    }

    public static void setResourcesImage(ImageView imageView, int resourceId) {
        // Goes straight to Glide, so no listener can be attached and no size is set; Glide takes
        // the size from the view's layout.
        Glide.with(imageView)
                .load(resourceId)
                .into(imageView);
    }

    //endregion

    //region Blurred images

    public static void setBlurImage(ImageView imageView, String url, int radius) {
        Glide.with(imageView)
                .load(url)
                .apply(new RequestOptions().transforms(new CenterCrop(), new BlurTransformation(radius)))
                .into(imageView);
    }

    public static void setBlurImage(ImageView imageView, int resourceId, int radius) {
        Glide.with(imageView)
                .load(resourceId)
                .apply(new RequestOptions().transforms(new CenterCrop(), new BlurTransformation(radius)))
                .into(imageView);
    }

    public static void setProductBlurImage(ImageView imageView, String url, int radius, ImageLoadingListener listener) {
        // Unlike setBlurImage, this goes through load, so the listener hears when the load ends;
        // dontAnimate skips the fade.
        load(imageView, url, new RequestOptions()
                .transforms(new CenterCrop(), new BlurTransformation(radius))
                .dontAnimate(), listener);
    }

    //endregion

    //region Product images

    /**
     * Fills the size, cropping what is over, and fades in.
     */
    public static void setProductCropImage(ImageView imageView, int placeholder, String url, int width, int height) {
        setProductCropImage(imageView, placeholder, url, width, height, null);
    }

    public static void setProductCropImage(ImageView imageView, int placeholder, String url, int width, int height, ImageLoadingListener listener) {
        // Built here rather than through load, because load only takes options and the cross-fade
        // has to be set on the request builder.
        RequestBuilder<Drawable> request = Glide.with(imageView)
                .load(url)
                .apply(new RequestOptions()
                        .placeholder(placeholder)
                        .error(placeholder)
                        .override(width, height)
                        .centerCrop())
                .transition(DrawableTransitionOptions.withCrossFade());
        into(request, imageView, listener);
    }

    /**
     * The whole image at the size, fading in.
     */
    public static void setProductDetailImage(ImageView imageView, int placeholder, String url, int width, int height) {
        RequestBuilder<Drawable> request = Glide.with(imageView)
                .load(url)
                .apply(new RequestOptions()
                        .placeholder(placeholder)
                        .error(placeholder)
                        .override(width, height))
                .transition(DrawableTransitionOptions.withCrossFade());
        into(request, imageView, null);
    }

    public static void setProductDetailImageWithNoFade(ImageView imageView, int placeholder, String url, int width, int height, ImageLoadingListener listener) {
        load(imageView, url, new RequestOptions()
                .placeholder(placeholder)
                .error(placeholder)
                .override(width, height)
                .dontAnimate(), listener);
    }

    //endregion

    //region Cache

    /**
     * Through the application's request manager, which hands the request to its owner, so a view
     * of an activity being destroyed is cleared too.
     */
    public static void clear(ImageView imageView) {
        Glide.with(imageView.getContext().getApplicationContext()).clear(imageView);
    }

    /**
     * Must run on the main thread.
     */
    public static void clearMemoryCache() {
        // Before init this does nothing.
        if (appContext != null)
            Glide.get(appContext).clearMemory();
    }

    /**
     * Clears the disk cache on a background thread.
     */
    public static void clearCache() {
        if (appContext == null)
            return;
        final Context context = appContext;
        // Glide's disk clear blocks and must not run on the main thread, so each call starts a
        // fresh thread; calls are not merged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();
            }
        }).start();
    }

    //endregion

    /**
     * The heart image of a chat heart message; the index (e.g. a user id) picks the colour.
     */
    public static int getHeartImageResource(int index) {
        // Taking the remainder first means abs never sees Integer.MIN_VALUE. Index 13 gives 1, the
        // second heart; -7 gives -1, then 1, also the second heart.
        return HEART_IMAGES[Math.abs(index % HEART_IMAGES.length)];
    }

    private static void load(ImageView imageView, String url, RequestOptions options, ImageLoadingListener listener) {
        // Glide.with(imageView) ties the request to the view's fragment or activity, so it pauses
        // and clears with that screen.
        RequestBuilder<Drawable> request = Glide.with(imageView)
                .load(url)
                .apply(options);
        into(request, imageView, listener);
    }

    private static void into(RequestBuilder<Drawable> request, ImageView imageView, final ImageLoadingListener listener) {
        if (listener != null) {
            // Each callback returns false, so Glide still puts the image or the error drawable
            // into the view itself; the listener is only told.
            request = request.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    listener.error();
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    listener.finish();
                    return false;
                }
            });
        }
        request.into(imageView);
    }

    /**
     * Glide transformation running BitmapBlur's box blur on a copy of the bitmap.
     */
    private static class BlurTransformation extends BitmapTransformation {
        private static final String ID = "com.gartavio.core.helper.ImageLoader.BlurTransformation";

        private final int radius;

        BlurTransformation(int radius) {
            this.radius = radius;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // The pooled bitmap takes the source's size, not outWidth by outHeight, because
            // CenterCrop has already set the size; ARGB_8888 keeps an alpha channel whatever the
            // source's config.
            Bitmap result = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // The source is drawn onto the pooled bitmap, so BitmapBlur.blur gets this copy and
            // never the bitmap Glide passed in.
            canvas.drawBitmap(toTransform, 0, 0, null);
            return BitmapBlur.blur(result, radius);
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // The radius is part of the key, so blurs of 10 and 25 are cached apart; equals and
            // hashCode use the same ID and radius, so memory and disk keys agree.
            messageDigest.update((ID + radius).getBytes(Charset.forName("UTF-8")));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof BlurTransformation && ((BlurTransformation) o).radius == radius;
        }

        @Override
        public int hashCode() {
            return ID.hashCode() + radius;
        }
    }
}
