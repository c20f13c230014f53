// Stand-in for VideoPlayerManager's MediaPlayerWrapper (library not served): holds the listener
// interface VideoPlayerView reports to. The player itself lives in VideoPlayerView.
package com.volokh.danylo.video_player_manager.ui;

public final class MediaPlayerWrapper {

    private MediaPlayerWrapper() {
    }

    /**
     * All callbacks run on the main thread. onVideoPrepared comes right before
     * onVideoPreparedMainThread, once playback has started.
     */
    public interface MainThreadMediaPlayerListener {
        void onVideoSizeChangedMainThread(int width, int height);

        void onVideoPrepared();

        void onVideoPreparedMainThread();

        void onVideoCompletionMainThread();

        void onErrorMainThread(int what, int extra);

        void onBufferingUpdateMainThread(int percent);

        void onVideoStoppedMainThread();
    }
}
