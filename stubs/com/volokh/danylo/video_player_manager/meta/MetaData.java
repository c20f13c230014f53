// Stand-in for VideoPlayerManager's MetaData (library not served): marks what a manager plays.
package com.volokh.danylo.video_player_manager.meta;

public interface MetaData {
}
