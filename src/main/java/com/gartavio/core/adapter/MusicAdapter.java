/*
 * Shows a list of downloadable songs in a RecyclerView, with an optional caller-supplied header,
 * one row per Download and a text footer, and plays a preview of whichever row the user selects.
 * Rows are bound in onBindViewHolder, where tap handlers mark one item selected in the shared list
 * and hand it to updateSelection. updateSelection shows that row's confirm button and replaces the
 * single MediaPlayer with a new one for the song. Favourite taps flip is_like in the list and send
 * a like or unlike request, and the list icon opens MusicActivity with the item as JSON.
 * DownloadThread copies or downloads one song to disk off the UI thread and reports back through
 * DownloadListener.
 */
package com.gartavio.core.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartavio.core.MusicActivity;
import com.gartavio.core.adapter.listener.FocusChangeListener;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.adapter.listener.ItemStateListener;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.FileHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Download;
import com.gartavio.core.models.RecordModel;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicViewHolder> {
    public static final String TAG = "MusicAdapter";
    private Context context;
    /**
     * Picks which empty-list message the footer shows.
     */
    private Type type = Type.normal;
    private List<Download> musicList;
    /**
     * Null means no header, and every adapter position then maps straight onto a list index. The
     * view is built and bound by the caller; this adapter only places it at position 0.
     */
    private View headerView = null;
    /**
     * Created in the constructor, so a footer is always present. The same TextView instance serves
     * as the footer every time it is shown.
     */
    private TextView footerView = null;
    private ItemClickListener clickListener;
    private ItemStateListener itemStateChangeListener;
    private FocusChangeListener focusChangeListener;
    private DownloadListener downloadListener;
    /**
     * Replaced by a new player on each selection; stop() releases whichever player is current.
     */
    private MediaPlayer mediaPlayer;

    public MusicAdapter(Context context, List<Download> musicList, View headerView, Type type) {
        this.context = context;
        this.musicList = musicList;
        this.type = type;
        this.headerView = headerView;
        this.footerView = new TextView(context);
        this.mediaPlayer = new MediaPlayer();
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MusicViewHolder viewHolder;
        // View types come from getItemViewType: 0 header, 1 footer, 2 song row.
        switch (viewType) {
            case 0:
                viewHolder =  new MusicViewHolder(headerView, viewType);
                break;
            case 1:
                updateFooterText();
                // Footer is 70dp tall with centred 6.5pt dim-gray text; the layout params -1 and
                // -2 are MATCH_PARENT width and WRAP_CONTENT height.
                footerView.setHeight(StringUtils.DpToPixel(context, 70));
                footerView.setGravity(Gravity.CENTER);
                footerView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6.5f);
                footerView.setTextColor(context.getResources().getColor(R.color.dim_gray));
                footerView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                viewHolder =  new MusicViewHolder(footerView, viewType);
                break;
            default:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_music, parent, false);
                viewHolder =  new MusicViewHolder(view, viewType);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MusicViewHolder holder, final int position) {
        if (isHeaderPosition(position)) {
            // the header view is bound by its owner
        } else if (isFooterPosition(position)) {
            updateFooterText();
        } else {
            // Converts the adapter position to a list index: with a header, position 3 reads
            // musicList index 2.
            int productPosition = position;
            if (hasHeader()) productPosition--;

            final Download music = musicList.get(productPosition);

            holder.titleText.setText(Html.fromHtml(music.title).toString());
            holder.nameText.setText(Html.fromHtml(music.name).toString());
            holder.trackText.setText(music.duration);
            holder.favoriteIcon.setVisibility(View.INVISIBLE);
            holder.listIcon.setVisibility(View.INVISIBLE);

            // Cancels any pending load and shows the placeholder first, so a recycled row never
            // shows the previous song's cover; local songs keep the placeholder.
            ImageLoader.clear(holder.coverImage);
            holder.coverImage.setImageResource(R.drawable.ic_local_music);

            // Only remote songs load a cover and get the favourite and list icons; local songs
            // keep both icons hidden from the lines above.
            if (!music.is_local) {
                ImageLoader.setWebImage(holder.coverImage, music.image, StringUtils.DpToPixel(context, 70), StringUtils.DpToPixel(context, 70));

                holder.favoriteIcon.setVisibility(View.VISIBLE);
                holder.favoriteIcon.setImageResource(getFavoriteIcon(music.is_like));
                // The list index is captured at bind time, and the handler reads the item from the
                // list again when tapped.
                final int finalProductPosition = productPosition;
                holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (focusChangeListener != null) {
                            focusChangeListener.onFocusChange(null, true);
                        }

                        final Download music = musicList.get(finalProductPosition);
                        // The flag is flipped in the shared list before the animation and the
                        // request, so the listener and any later rebind see the new state at once.
                        // The request's outcome is not acted on.
                        music.is_like = !music.is_like;

                        if (itemStateChangeListener != null) {
                            itemStateChangeListener.onItemStateChange(finalProductPosition, music.is_like);
                        }

                        final int iconResource = getFavoriteIcon(music.is_like);
                        // Two-stage effect: the icon image is swapped only when the bounce-out
                        // ends, then the bounce-in plays on the new image.
                        Animation bounceOutAnimation = AnimationUtils.loadAnimation(context, R.anim.image_bounce_out);
                        bounceOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                holder.favoriteIcon.setImageResource(iconResource);
                                Animation bounceInAnimation = AnimationUtils.loadAnimation(context, R.anim.image_bounce_in);
                                holder.favoriteIcon.startAnimation(bounceInAnimation);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        holder.favoriteIcon.startAnimation(bounceOutAnimation);

                        if (music.is_like) {
                            ApiClient.instance().addMusicLike(music.download_id, "", new ApiCallback<Void>() {
                                @Override
                                public void Finish(boolean succeed) {
                                }
                            });
                        } else {
                            ApiClient.instance().deleteMusicLike(music.download_id, new ApiCallback<Void>() {
                                @Override
                                public void Finish(boolean succeed) {
                                }
                            });
                        }
                    }
                });

                holder.listIcon.setVisibility(View.VISIBLE);
                holder.listIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the item as a Gson JSON string under the "music" extra and starts
                        // MusicActivity for a result with ActivityType.Music's value as request
                        // code. When the context is not an Activity, the tap does nothing.
                        if (context instanceof Activity) {
                            Gson gson = StringUtils.CreateGsonBuilder();
                            String toJson = gson.toJson(music);

                            Intent intent = new Intent(context, MusicActivity.class);
                            intent.putExtra("music", toJson);
                            ((Activity) context).startActivityForResult(intent, ActivityType.Music.getValue());
                        }
                    }
                });
            }

            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (focusChangeListener != null) {
                        focusChangeListener.onFocusChange(null, true);
                    }

                    // Counts in adapter positions, starting at 1 when there is a header, so the
                    // counter can be compared with this row's bound position. Example: with a
                    // header, tapping position 2 while index 0 is selected clears index 0 and
                    // refreshes position 1.
                    int productPosition = 0;
                    if (hasHeader()) productPosition = 1;

                    for (Download download : musicList) {
                        if (productPosition != position && download.isSelect) {
                            download.isSelect = false;
                            notifyItemChanged(productPosition);
                        }

                        productPosition++;
                    }

                    // If the item is still marked selected but its button was hidden, for example
                    // by onViewRecycled, the flag is reset so the toggle below selects it again
                    // instead of deselecting it.
                    if (View.GONE == holder.confirmButton.getVisibility() && music.isSelect) {
                        music.isSelect = false;
                    }

                    // Toggles selection; updateSelection then starts playback, or just stops it on
                    // deselect.
                    music.isSelect = !music.isSelect;
                    updateSelection(holder, music);
                }
            });

            // The confirm handler is attached only if a click listener is already set when the row
            // is bound. It reports the list index, not the adapter position.
            if (clickListener != null) {
                final int finalProductPosition1 = productPosition;
                holder.confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onClick(holder.itemView, finalProductPosition1);
                    }
                });
            }
        }
    }

    @Override
    public void onViewRecycled(MusicViewHolder holder) {
        super.onViewRecycled(holder);

        // Compares by identity: only song rows looked up child views, so header and footer holders
        // have a null confirmButton.
        if (holder.itemView == headerView || holder.itemView == footerView) {
            // header and footer have no confirm button
        } else {
            // Hides the button on rows about to be reused so a new item does not inherit it; the
            // model's isSelect flag is left as it is.
            holder.confirmButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: header plus three songs gives types 0, 2, 2, 2, 1 for positions 0 to 4.
        return isHeaderPosition(position) ? 0 : isFooterPosition(position) ? 1 : 2;
    }

    @Override
    public int getItemCount() {
        // List size plus one for the header, if present, and one for the footer.
        int itemCount = musicList.size();
        if (hasHeader()) itemCount++;
        if (hasFooter()) itemCount++;

        return itemCount;
    }

    public void setClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    public void setItemStateChangeListener(ItemStateListener listener) {
        itemStateChangeListener = listener;
    }

    public void setFocusChangeListener(FocusChangeListener listener) {
        focusChangeListener = listener;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Does not notify the adapter; callers must trigger a notify call for the view to refresh.
     */
    public void setMusicList(List<Download> musicList) {
        this.musicList = musicList;
    }

    private boolean hasHeader() {
        return headerView != null;
    }

    private boolean isHeaderPosition(int position) {
        return hasHeader() && position == 0;
    }

    private boolean hasFooter() {
        return footerView != null;
    }

    private boolean isFooterPosition(int position) {
        // Relies on getItemCount, so the footer always sits one past the last song row.
        return hasFooter() && position == getItemCount() - 1;
    }

    private void updateFooterText() {
        if (hasFooter()) {
            // A non-empty list shows the no-more message; an empty list shows the empty-music text
            // in normal mode or the no-search text in search mode.
            String messageResId = type == Type.normal ?
                    context.getString(R.string.adapter_music_empty_music) : context.getString(R.string.adapter_music_no_search);
            if (musicList != null && !musicList.isEmpty()) {
                messageResId = context.getString(R.string.adapter_music_no_more);
            }

            footerView.setText(messageResId);
        }
    }

    private int getFavoriteIcon(boolean isFavorite) {
        if (isFavorite) {
            return R.drawable.icon_favorite_music_on;
        } else {
            return R.drawable.icon_favorite_music_off;
        }
    }

    /**
     * Calls stop() before building a new player, so at most one preview plays and the old player
     * is released even when deselecting.
     */
    private void updateSelection(MusicViewHolder holder, final Download music) {
        if (music.isSelect) {
            holder.confirmButton.setVisibility(View.VISIBLE);
        } else {
            holder.confirmButton.setVisibility(View.GONE);
        }

        this.stop();

        if (music.isSelect) {
            try {
                mediaPlayer = new MediaPlayer();
                // A copy already saved in the download temp directory under the song's mask name
                // is preferred over the song's source path.
                String music_path = getTempDir() + "/" + music.mask;
                if (!new File(music_path).exists()) {
                    if (music.is_local) {
                        LogHelper.writeLogInfo(TAG, music.getPath());
                        mediaPlayer.setDataSource("file://" + music.getPath());
                    } else {
                        LogHelper.writeLogInfo(TAG, music.getPath());
                        mediaPlayer.setDataSource(music.getPath());
                    }
                } else {
                    LogHelper.writeLogInfo(TAG, music_path);
                    mediaPlayer.setDataSource(music_path);
                }

                // Prepares asynchronously so the UI thread is not blocked, and starts playing from
                // the prepared callback.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        LogHelper.writeLogError(TAG, "onError, what " + what + ", extra " + extra);
                        // Returning false tells MediaPlayer the error was not handled here.
                        return false;
                    }
                });

                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception, such as from a player already released, is logged. release still runs
     * afterwards.
     */
    public void stop() {
        try {
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Release runs even if stop threw. A released player cannot be reused, which is why
            // updateSelection always creates a new one.
            mediaPlayer.release();
        }
    }

    /**
     * Copies or downloads one song to its music_path file on its own thread; callers must call
     * start(). Results are posted to the listener on the UI thread.
     */
    public static class DownloadThread extends Thread {
        Context context;
        Download download;
        DownloadListener listener;
        private String serverUrl;
        private String localPath;

        DownloadThread(Context context, Download download, DownloadListener downloadListener) {
            this.context = context;
            this.download = download;
            this.listener = downloadListener;

            LogHelper.writeLog(TAG, "ServerUrl " + download.getPath());
            LogHelper.writeLog(TAG, "LocalPath " + download.music_path);

            this.serverUrl = download.getPath();
            this.localPath = download.music_path;
        }

        @Override
        public void run() {
            try {
                if (download.is_local) {
                    // A local song is copied from its getOrgPath location instead of being
                    // downloaded.
                    FileHelper.getInstance().copy(download.getOrgPath(), localPath, false);

                    // The listener is called only when the context is an Activity; otherwise
                    // completion goes unreported.
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.finish();
                                }
                            }
                        });
                    }
                } else {
                    FileHelper.getInstance().download(serverUrl, localPath, null);

                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.finish();
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Any failure in the copy or download is logged with the server URL, and its
                // message is passed to listener.error on the UI thread.
                LogHelper.writeLogError(TAG, serverUrl);
                LogHelper.writeLogError(TAG, e.getLocalizedMessage());

                e.printStackTrace();
                final String message = e.getLocalizedMessage();
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.error(message);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Only song rows (type 2) look up their child views; header and footer holders leave every
     * field null.
     */
    static class MusicViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootLayout;
        ImageView coverImage;
        TextView titleText, nameText, trackText;
        ImageView favoriteIcon, listIcon;
        Button confirmButton;

        MusicViewHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == 2) {
                rootLayout = (RelativeLayout) itemView.findViewById(R.id.llRoot);
                coverImage = (ImageView) itemView.findViewById(R.id.ivCover);
                titleText = (TextView) itemView.findViewById(R.id.tvTitle);
                nameText = (TextView) itemView.findViewById(R.id.tvName);
                trackText = (TextView) itemView.findViewById(R.id.tvTrack);
                favoriteIcon = (ImageView) itemView.findViewById(R.id.ivFavoriteMusicIcon);
                listIcon = (ImageView) itemView.findViewById(R.id.ivMusicList);
                confirmButton = (Button) itemView.findViewById(R.id.btnConfirm);

                // Rows start with the confirm button hidden until the row is selected.
                confirmButton.setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Removes the button's default state-driven animation, available from Lollipop
                    // on.
                    confirmButton.setStateListAnimator(null);
                }
            }
        }
    }

    public enum Type {
        normal,
        search
    }

    /**
     * Resolves the download directory that updateSelection checks for an already-saved song.
     */
    private String getTempDir() {
        return MusicAdapter.createTempDir(context);
    }

    /**
     * Uses this adapter's context and the listener set through setDownloadListener; the thread is
     * returned unstarted.
     */
    public DownloadThread downloadThread(Download download) {
        return new MusicAdapter.DownloadThread(context, download, downloadListener);
    }

    /**
     * Takes the download directory path from RecordModel and creates it if missing; the result of
     * mkdirs is not checked.
     */
    public static String createTempDir(Context context) {
        String tempPath = RecordModel.createTempDir(context, RecordModel.Directory.download);

        File tempDir = new File(tempPath);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        return tempPath;
    }

    /**
     * Lets callers without an adapter instance build the same unstarted thread.
     */
    public static DownloadThread downloadThread(Context context, Download download, DownloadListener downloadListener) {
        return new MusicAdapter.DownloadThread(context, download, downloadListener);
    }

    /**
     * Both callbacks run on the UI thread and only when the thread's context is an Activity.
     */
    public interface DownloadListener {
        void finish();

        void error(String message);
    }
}
