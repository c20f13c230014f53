/*
 * Abstract base for list items that carry a product type. It implements the visibility-utils
 * ListItem contract with empty default hooks, so subclasses override only the ones they need.
 */
package com.gartavio.core.models;

import android.view.View;

import com.gartavio.core.enums.ProductType;
import com.volokh.danylo.video_player_manager.manager.VideoPlayerManager;
import com.volokh.danylo.video_player_manager.meta.MetaData;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;
import com.volokh.danylo.visibility_utils.items.ListItem;

import lombok.Data;

@Data
public abstract class AbsListItem implements ListItem
{
    public ProductType productType;

    public void setActive(View newActiveView, int newActiveViewPosition) { }

    public void playNewVideo(MetaData currentItemMetaData, VideoPlayerView player, VideoPlayerManager<MetaData> videoPlayerManager) { }

    public void stopPlayback(VideoPlayerManager videoPlayerManager) { }

    /**
     * Returns 0 by default, so an item that does not override this reports no visible area.
     */
    public int getVisibilityPercents(View view) { return 0; }

    public void deactivate(View currentView, int position) {
    }
}
