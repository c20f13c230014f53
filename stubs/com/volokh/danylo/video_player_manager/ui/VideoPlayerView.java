// Stand-in for VideoPlayerManager's VideoPlayerView (library not served): a ScalableTextureView that
// plays through android.media.MediaPlayer on the main thread and reports to its
// MainThreadMediaPlayerListeners. SingleVideoPlayerManager starts it through play().
package com.volokh.danylo.video_player_manager.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoPlayerView extends ScalableTextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener {

    private static final String TAG = "VideoPlayerView";

    private final List<MediaPlayerWrapper.MainThreadMediaPlayerListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private boolean looping;
    private boolean muted;
    // active: a source is set and preparing or prepared; prepared: ready to start, pause and seek.
    private boolean active;
    private boolean prepared;
    // Where playback starts once prepared; seekTo before that moves it.
    private int startPosition;

    public VideoPlayerView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * Opens the URL or path, prepares it and starts at positionMs once prepared.
     */
    public void play(String url, int positionMs) {
        // Opening, preparing and starting all happen on the main thread here, while the library's
        // VideoPlayerView drives its player off the main thread through MediaPlayerWrapper.
        MediaPlayer player = openPlayer(positionMs);
        try {
            player.setDataSource(url);
        } catch (IOException | RuntimeException e) {
            failToOpen(e);
            return;
        }
        prepare(player);
    }

    public void play(AssetFileDescriptor assetFileDescriptor) {
        MediaPlayer player = openPlayer(0);
        try {
            player.setDataSource(assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
        } catch (IOException | RuntimeException e) {
            failToOpen(e);
            return;
        }
        prepare(player);
    }

    private MediaPlayer openPlayer(int positionMs) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
        } else {
            mediaPlayer.reset();
        }
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        active = true;
        prepared = false;
        startPosition = positionMs;
        return mediaPlayer;
    }

    private void prepare(MediaPlayer player) {
        try {
            player.setLooping(looping);
            if (muted) {
                player.setVolume(0f, 0f);
            }
            player.prepareAsync();
        } catch (RuntimeException e) {
            failToOpen(e);
        }
    }

    /**
     * A source that can't be opened is reported as MEDIA_ERROR_IO, after the calling code has
     * returned.
     */
    private void failToOpen(Exception e) {
        Log.e(TAG, "cannot open the video source", e);
        active = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MediaPlayerWrapper.MainThreadMediaPlayerListener listener : copyListeners()) {
                    listener.onErrorMainThread(MediaPlayer.MEDIA_ERROR_IO, 0);
                }
            }
        });
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer || !active) {
            return;
        }
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        for (MediaPlayerWrapper.MainThreadMediaPlayerListener listener : copyListeners()) {
            listener.onVideoPrepared();
            listener.onVideoPreparedMainThread();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        setContentWidth(width);
        setContentHeight(height);
        for (MediaPlayerWrapper.MainThreadMediaPlayerListener listener : copyListeners()) {
            listener.onVideoSizeChangedMainThread(width, height);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        for (MediaPlayerWrapper.MainThreadMediaPlayerListener listener : copyListeners()) {
            listener.onVideoCompletionMainThread();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        active = false;
        prepared = false;
        for (MediaPlayerWrapper.MainThreadMediaPlayerListener listener : copyListeners()) {
            listener.onErrorMainThread(what, extra);
        }
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        for (MediaPlayerWrapper.MainThreadMediaPlayerListener listener : copyListeners()) {
            listener.onBufferingUpdateMainThread(percent);
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (prepared) {
            mediaPlayer.setLooping(looping);
        }
    }

    public void muteVideo() {
        muted = true;
        if (prepared) {
            mediaPlayer.setVolume(0f, 0f);
        }
    }

    public void seekTo(int positionMs) {
        if (prepared) {
            mediaPlayer.seekTo(positionMs);
        } else {
            startPosition = positionMs;
        }
    }

    /**
     * The playback position in milliseconds; before the video is prepared, where it will start.
     */
    public int currentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : startPosition;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public boolean isReadyForPlayback() {
        return prepared;
    }

    public void start() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Stops what is playing or preparing and tells the listeners; the MediaPlayer is kept.
     */
    public void stop() {
        if (!active) {
            return;
        }
        active = false;
        prepared = false;
        mediaPlayer.reset();
        for (MediaPlayerWrapper.MainThreadMediaPlayerListener listener : copyListeners()) {
            listener.onVideoStoppedMainThread();
        }
    }

    public void release() {
        stop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void destroy() {
        release();
    }

    public void addMediaPlayerListener(MediaPlayerWrapper.MainThreadMediaPlayerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMediaPlayerListener(MediaPlayerWrapper.MainThreadMediaPlayerListener listener) {
        listeners.remove(listener);
    }

    public void removeAllMediaPlayerListener() {
        listeners.clear();
    }

    // Listeners may add or remove listeners from their callbacks.
    private List<MediaPlayerWrapper.MainThreadMediaPlayerListener> copyListeners() {
        return new ArrayList<>(listeners);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setSurface(null);
            } catch (IllegalStateException e) {
                Log.w(TAG, "player in error state", e);
            }
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
