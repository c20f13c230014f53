/*
 * Moves bytes for the app's media. download() either writes an HTTP body to a file, or streams a
 * product's video through the video cache proxy and throws the bytes away so that the proxy keeps
 * them. copy() duplicates a file, and createFileName() and changeFileNotify() name a new video and
 * hand it to the media scanner. Every transfer goes through fetch and pipe with the same 8 KB
 * buffer size, and each download reports once through FileListener. The single shared instance
 * holds two flags; once either is set, the video prefetch returns no thread at all.
 */
package com.gartavio.core.helper;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.gartavio.core.models.Product;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File download and copy, and the video cache switches.
 */
public class FileHelper {
    private static final String TAG = "FileHelper";
    private static final int BUFFER_SIZE = 8192;

    /**
     * Created lazily under the class lock by getInstance, so every caller shares the same two skip
     * flags.
     */
    private static FileHelper instance;

    /** Set once the video cache proxy is found not to work: videos play from their own URL. */
    private volatile boolean skipCacheUrl = false;
    /** Set on slow networks: videos are not fetched ahead. */
    private volatile boolean skipDownload = false;

    /**
     * Told when a download ends.
     */
    public interface FileListener {
        void complete();

        void error();
    }

    public static synchronized FileHelper getInstance() {
        if (instance == null)
            instance = new FileHelper();
        return instance;
    }

    /**
     * Downloads url to the file at path, blocking; run it off the main thread.
     */
    public void download(String url, String path, FileListener listener) {
        // Stays false unless fetch returns true, so an IOException, a non-2xx answer or a failed
        // open all end in the delete below and an error() call.
        boolean success = false;
        OutputStream out = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();

            // Truncates any file already at path; with the delete below, a failed download leaves
            // nothing there, not even the old content.
            out = new FileOutputStream(file);
            success = fetch(url, out);
        } catch (IOException e) {
            LogHelper.writeLogError(TAG, "download " + url + ": " + e.getMessage());
        } finally {
            closeQuietly(out);
        }

        // Runs after the stream is closed, so the partial file can be removed; the delete's own
        // result is not checked.
        if (!success)
            new File(path).delete();

        // The listener is called on the thread that called download, after the file is closed.
        notifyListener(listener, success);
    }

    /**
     * A thread, not started, that reads the product's video through the video cache proxy so
     * that it is cached ahead of playback. null when there is nothing to fetch: slow network,
     * no video, a live (HLS) stream, already cached, or no working proxy.
     */
    public Thread download(final Context context, final Product product, final FileListener listener) {
        // Both flags are checked before the product is read, so with either one set the caller
        // gets null and has nothing to start.
        if (skipDownload || skipCacheUrl)
            return null;

        final String videoUrl = product.getVideoUrl();
        // The test is on the uppercased URL, so "m3u8" in any case anywhere in it, a query string
        // included, counts as a live stream.
        if (StringUtils.IsNullOrWhiteSpace(videoUrl) || videoUrl.toUpperCase().contains("M3U8"))
            return null;
        if (product.isVideoCache(context))
            return null;

        return new Thread(new Runnable() {
            @Override
            public void run() {
                // The proxy URL is asked for when the thread runs, not when it was made, so a
                // video cached in between shows up here as a non-http URI.
                String proxyUrl = product.getVideoUrlWithCache(context);
                if (!proxyUrl.startsWith("http")) {
                    // a file URI: cached meanwhile
                    notifyListener(listener, true);
                    return;
                }
                // Getting the same URL back means the proxy gave no address of its own; fetching
                // the origin would cache nothing, so this is reported as an error.
                if (videoUrl.equals(proxyUrl)) {
                    notifyListener(listener, false);
                    return;
                }

                boolean success;
                try {
                    success = fetch(proxyUrl, null);
                } catch (IOException e) {
                    LogHelper.writeLogError(TAG, "download " + videoUrl + ": " + e.getMessage());
                    success = false;
                }
                // complete() and error() run on this background thread, so a listener that touches
                // views must move to the main thread itself.
                notifyListener(listener, success);
            }
        });
    }

    /**
     * Copies src to dst. Without overwrite an existing dst is kept.
     */
    public void copy(String src, String dst, boolean overwrite) {
        File target = new File(dst);
        // This early return calls nothing and logs nothing, so to the caller a kept file looks the
        // same as a finished copy.
        if (!overwrite && target.exists())
            return;

        File parent = target.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(target);
            pipe(in, out);
        } catch (IOException e) {
            // A partly written dst stays where it is; only download deletes after a failure.
            LogHelper.writeLogError(TAG, "copy " + src + " -> " + dst + ": " + e.getMessage());
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * A new video path in the public Movies folder, named by the current time.
     */
    public String createFileName() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!dir.exists())
            dir.mkdirs();

        // The milliseconds in the pattern keep two names made in the same second apart; Locale.US
        // keeps the digits ASCII whatever the device language.
        String name = "lovely_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".mp4";
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * Lets the media scanner add the file, so galleries show it.
     */
    public void changeFileNotify(Context context, String path) {
        // The application context is passed so that the scanner connection does not hold on to an
        // activity; with no callback, the caller is not told when the scan ends.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    public boolean getSkipCacheUrl() {
        return skipCacheUrl;
    }

    /**
     * One-way: nothing here sets the flag back, so for the rest of the process the prefetch thread
     * is never made.
     */
    public void setSkipCacheUrl() {
        skipCacheUrl = true;
    }

    public void setSkipDownload(boolean skip) {
        skipDownload = skip;
    }

    /**
     * GETs url and writes the body to out (or reads it to the end when out is null).
     * false for a non-2xx answer.
     */
    private boolean fetch(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Allows 20 s to connect and 25 s between reads; a timeout comes out as an IOException
        // from getResponseCode or from the read loop.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(25000);
        connection.setInstanceFollowRedirects(true);
        try {
            int code = connection.getResponseCode();
            // Anything outside 200–299 fails, so a 304 or an unfollowed redirect fails just as a
            // 404 does, and the body is not read.
            if (code < 200 || code >= 300) {
                LogHelper.writeLogWarn(TAG, url + " -> " + code);
                return false;
            }

            InputStream in = connection.getInputStream();
            try {
                if (out != null) {
                    pipe(in, out);
                } else {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    // Reading to the end matters, because the proxy only holds the whole file once
                    // every byte has been asked for.
                    while (in.read(buffer) != -1) {
                        // the proxy keeps what passes through
                    }
                }
            } finally {
                closeQuietly(in);
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
        // Neither stream is closed here; the callers own them and close them in their finally
        // blocks.
        out.flush();
    }

    private static void notifyListener(FileListener listener, boolean success) {
        if (listener == null)
            return;
        if (success)
            listener.complete();
        else
            listener.error();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            // Close errors are only logged, so they never turn a finished transfer into a failure.
            LogHelper.writeLogWarn(TAG, e.getMessage());
        }
    }
}
