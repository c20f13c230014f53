// Stand-in for VideoPlayerManager's VideoPlayerManager (library not served), in the forms the
// app calls: a source with an optional start position in milliseconds, or an asset.
package com.volokh.danylo.video_player_manager.manager;

import android.content.res.AssetFileDescriptor;

import com.volokh.danylo.video_player_manager.meta.MetaData;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public interface VideoPlayerManager<T extends MetaData> {

    void playNewVideo(T currentItemMetaData, VideoPlayerView videoPlayerView, String videoUrl);

    void playNewVideo(T currentItemMetaData, VideoPlayerView videoPlayerView, String videoUrl, int position);

    void playNewVideo(T currentItemMetaData, VideoPlayerView videoPlayerView, AssetFileDescriptor assetFileDescriptor);

    void stopAnyPlayback();

    void resetMediaPlayer();

    void terminate();
}
