// Stand-in for VideoPlayerManager's SingleVideoPlayerManager (library not served): plays one video
// at a time; starting a new one stops the player that was playing. Called on the main thread.
package com.volokh.danylo.video_player_manager.manager;

import android.content.res.AssetFileDescriptor;

import com.volokh.danylo.video_player_manager.meta.MetaData;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class SingleVideoPlayerManager implements VideoPlayerManager<MetaData> {

    private final PlayerItemChangeListener playerItemChangeListener;
    private VideoPlayerView currentPlayer;

    public SingleVideoPlayerManager(PlayerItemChangeListener playerItemChangeListener) {
        this.playerItemChangeListener = playerItemChangeListener;
    }

    @Override
    public void playNewVideo(MetaData currentItemMetaData, VideoPlayerView videoPlayerView, String videoUrl) {
        playNewVideo(currentItemMetaData, videoPlayerView, videoUrl, 0);
    }

    @Override
    public void playNewVideo(MetaData currentItemMetaData, VideoPlayerView videoPlayerView, String videoUrl, int position) {
        // The stub runs these steps synchronously on the caller's thread, while the library's
        // manager queues them to its own worker thread.
        switchPlayer(currentItemMetaData, videoPlayerView);
        videoPlayerView.play(videoUrl, position);
    }

    @Override
    public void playNewVideo(MetaData currentItemMetaData, VideoPlayerView videoPlayerView, AssetFileDescriptor assetFileDescriptor) {
        switchPlayer(currentItemMetaData, videoPlayerView);
        videoPlayerView.play(assetFileDescriptor);
    }

    private void switchPlayer(MetaData currentItemMetaData, VideoPlayerView videoPlayerView) {
        stopAnyPlayback();
        currentPlayer = videoPlayerView;
        playerItemChangeListener.onPlayerItemChanged(currentItemMetaData);
    }

    @Override
    public void stopAnyPlayback() {
        if (currentPlayer != null) {
            currentPlayer.stop();
        }
    }

    /**
     * Frees the current view's MediaPlayer; the next playNewVideo makes a new one.
     */
    @Override
    public void resetMediaPlayer() {
        if (currentPlayer != null) {
            currentPlayer.release();
        }
    }

    @Override
    public void terminate() {
        resetMediaPlayer();
        currentPlayer = null;
    }
}
