/*
 * Shows the music picker's main screen. Its header holds a blurred banner, a search entry, a
 * horizontal category strip and three tabs (top, liked, on-device) that share one MusicAdapter,
 * and onClick swaps the adapter's list. Top and liked lists are fetched 20 per page with one
 * loading flag each. The local list is read from MediaStore on a background thread and handed to
 * the main thread. Picking an item resolves its path, downloads it if the file is missing, then
 * returns it as JSON or opens RecordActivity. Like toggles are mirrored between the top and liked
 * lists by download_id, and unliked entries are pruned when the liked tab is opened.
 */
package com.gartavio.core.community.fragment.record;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartavio.core.RecordActivity;
import com.gartavio.core.RecordMusicCategoryDetailActivity;
import com.gartavio.core.RecordReadyActivity;
import com.gartavio.core.adapter.MusicAdapter;
import com.gartavio.core.adapter.MusicCategoryAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.BitmapBlur;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.Download;
import com.gartavio.lovely.R;

import gartavio.library.media.AudioEditor;
import gartavio.library.layout.EndlessScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.client.Response;

public class RecordSelectMusicFragment extends CommunityBaseFragment implements View.OnClickListener {
    public static final String TAG = "RecordSelectMusicFragment";

    private RecyclerView categoryRecycler;
    private MusicCategoryAdapter categoryAdapter;

    private LinearLayout headerLayout;
    /**
     * selectedTab always refers to one of the three tab views. Clicks, paging and refresh compare
     * against it by identity to decide which list they act on.
     */
    private TextView topMusicTab, favoriteMusicTab, localMusicTab, selectedTab;

    private RecyclerView musicRecycler;
    private MusicAdapter musicAdapter;
    private Download selectedMusic;
    private MusicAdapter.DownloadThread downloadTask;
    private ProgressDialog progressDialog;

    /**
     * Each flag is true while a request for its list is pending and keeps onLoadMore from sending
     * another.
     */
    private boolean loadingTop, loadingFavorite;

    /**
     * These lists belong to the fragment and outlive a recreated view; the adapters hold
     * references to them, so data is changed in place and then notified.
     */
    private List<Category> categories = new ArrayList<>();
    private List<Download> topMusics = new ArrayList<>();
    private List<Download> favoriteMusics = new ArrayList<>();
    private List<Download> localMusics = new ArrayList<>();

    /**
     * Passed on to the category detail activity and used by returnSelectedMusic to choose between
     * returning a result and opening RecordActivity.
     */
    private boolean selectMode = false;

    public static RecordSelectMusicFragment newInstance(boolean isSelectMusic)
    {
        RecordSelectMusicFragment fragment = new RecordSelectMusicFragment();
        fragment.selectMode = isSelectMusic;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_music, container, false);

        View headerView = inflater.inflate(R.layout.list_header_item_music_category, container, false);

        // The search area asks the host activity to swap this fragment for the search fragment.
        View search = headerView.findViewById(R.id.flSearch);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RecordReadyActivity)getActivity()).changeFragment(RecordReadyActivity.FragmentKind.SEARCH_MUSIC);
            }
        });

        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/a_old_photograph_shop3.ttf");
        TextView tvSlogan = (TextView)headerView.findViewById(R.id.tvSlogan);
        tvSlogan.setTypeface(font);
        final ImageView ivMusicBackground = (ImageView)headerView.findViewById(R.id.ivMusicBackground);
        // Posted to the view's queue so the blur runs after inflation finishes rather than while
        // the header is still being built.
        ivMusicBackground.post(new Runnable() {
            @Override
            public void run() {
                BitmapBlur.setImageView(ivMusicBackground, 15, false);
            }
        });

        categoryAdapter = new MusicCategoryAdapter(getContext(), categories);
        // The category goes to the detail activity as Gson JSON. It is started from the activity,
        // so its result reaches the activity's onActivityResult and not this fragment's.
        categoryAdapter.setClickListener(new com.gartavio.core.adapter.listener.ItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                com.google.gson.Gson gson = StringUtils.CreateGsonBuilder();
                String category = gson.toJson(categories.get(position));
                Intent intent = new Intent(getContext(), RecordMusicCategoryDetailActivity.class);
                intent.putExtra("select_music", selectMode);
                intent.putExtra("category", category);
                getActivity().startActivityForResult(intent, ActivityType.RecordMusicCategoryDetail.getValue());
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        });
        // Categories are fetched only while the list is empty, so a recreated view reuses them; a
        // failed fetch calls onBackEvent.
        if(categories.isEmpty()) {
            ApiClient.instance().getMusicChannel(new ApiCallback<List<Category>>() {
                @Override
                public void Success(List<Category> musicChannels, Response response) {
                    categories.clear();
                    categories.addAll(musicChannels);
                    categoryAdapter.notifyDataSetChanged();
                }

                @Override
                public void Failure(ApiCallback.ApiError error) {
                    onBackEvent();
                }
            });
        }
        categoryRecycler = (RecyclerView)headerView.findViewById(R.id.rvMusicCategory);
        categoryRecycler.setAdapter(categoryAdapter);
        categoryRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        categoryRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildLayoutPosition(view);
                if(position != RecyclerView.NO_POSITION) {
                    // Worked example: if 10dp is 30px, every item gets 15px on the left, top and
                    // right and 30px below. The first item's left and the last item's right are
                    // raised to 30px, so the outer edges match the 15+15 gap between neighbours.
                    int offset = StringUtils.DpToPixel(getContext(), 10);
                    outRect.set(offset / 2, offset / 2, offset / 2, offset);
                    if (position == 0) {
                        outRect.left = offset;
                    }
                    if (position == categories.size() - 1) {
                        outRect.right = offset;
                    }
                }
            }
        });

        topMusicTab = (TextView) headerView.findViewById(R.id.tvTopMusic);
        topMusicTab.setOnClickListener(this);
        favoriteMusicTab = (TextView)headerView.findViewById(R.id.tvFavoriteMusic);
        favoriteMusicTab.setOnClickListener(this);
        localMusicTab = (TextView)headerView.findViewById(R.id.tvLocalMusic);
        localMusicTab.setOnClickListener(this);
        selectedTab = topMusicTab;

        headerLayout =  (LinearLayout) headerView.findViewById(R.id.llMusicCategoryHeader);
        // The adapter starts on topMusics, matching the initial selectedTab.
        musicAdapter = new MusicAdapter(getContext(), topMusics, headerLayout, MusicAdapter.Type.normal);
        musicAdapter.setDownloadListener(new MusicAdapter.DownloadListener() {
            @Override
            public void finish() {
                returnSelectedMusic();
            }

            @Override
            public void error(String message) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
        musicAdapter.setClickListener(new com.gartavio.core.adapter.listener.ItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);

                // Exactly one of these checks matches, because selectedTab only ever holds one of
                // the three tabs.
                if(selectedTab == topMusicTab)
                {
                    selectedMusic = topMusics.get(position);
                }
                if(selectedTab == favoriteMusicTab)
                {
                    selectedMusic = favoriteMusics.get(position);
                }
                if(selectedTab == localMusicTab)
                {
                    selectedMusic = localMusics.get(position);
                }
                // The path is stored on the item before the check, so the download thread and
                // returnSelectedMusic both use it.
                selectedMusic.music_path = selectedMusic.getMusicPath(getContext());
                if(!new File(selectedMusic.music_path).exists())
                {
                    downloadTask = musicAdapter.downloadThread(selectedMusic);
                    downloadTask.start();
                }
                else
                {
                    returnSelectedMusic();
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        });
        musicAdapter.setItemStateChangeListener(new com.gartavio.core.adapter.listener.ItemStateListener() {
            @Override
            public void onItemStateChange(int position, boolean state) {

                // state 는 현재 음악의 좋아요 상태를 의미
                // true 이면 favoriteMusics에 없을 때 추가, false 이면 찾은 객체의 is_like를 false로 변환

                Download music;

                if(selectedTab == topMusicTab) {
                    // topMusics 에서 current position 의 객체를 favoriteMusics 에서 찾음

                    music = topMusics.get(position);
                    // Unliking only clears is_like on the liked copy; the entry is removed from
                    // favoriteMusics the next time the liked tab is opened.
                    Download find = findSameMusic(favoriteMusics, music);
                    if(state) {
                        if(find == null) {
                            favoriteMusics.add(music);
                        }
                    }else{
                        if(find != null) {
                            find.is_like = false;
                        }
                    }

                }
                else{
                    // favoriteMusics 에서 current position 의 객체를 topMusic 에서 찾음

                    music = favoriteMusics.get(position);
                    // Matching is by download_id, so the top-list copy picks up the same like
                    // state and shows it when that tab is selected again.
                    Download find = findSameMusic(topMusics, music);
                    if(find != null)
                        find.is_like = state;
                }
            }

        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        musicRecycler = (RecyclerView) rootView.findViewById(R.id.rvMusic);
        musicRecycler.setAdapter(musicAdapter);
        musicRecycler.setLayoutManager(layoutManager);
        musicRecycler.addOnScrollListener(new EndlessScrollListener(layoutManager){
            @Override
            public void onLoadMore(int current_page) {
                LogHelper.writeLogWarn(TAG,"onLoadMore"+current_page);
                // The top tab pages topMusics; any other tab requests the next page of liked
                // music. Each path is gated by its own loading flag.
                if(selectedTab == topMusicTab) {
                    if(!loadingTop)
                    {
                        loadTopMusic(current_page);
                    }
                }
                else
                {
                    if(!loadingFavorite)
                    {
                        loadFavoriteMusic(current_page);
                    }
                }
            }
        });
        musicRecycler.getItemAnimator().setChangeDuration(0);
        musicRecycler.getItemAnimator().setMoveDuration(0);

        // On the first creation both lists are empty and both reload from page 1; when the view is
        // recreated with data kept, nothing is fetched again.
        updateMusicList(topMusics.isEmpty(), favoriteMusics.isEmpty());

        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The device is only scanned while the local list is empty, so an empty scan is retried on
        // the next resume.
        if(localMusics != null && localMusics.isEmpty())
            getLocalMusicList();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(musicAdapter != null) {
            musicAdapter.stop();
        }
    }

    @Override
    public void onClick(View view) {
        // Selecting the tab already shown does nothing. Otherwise the tab colours are updated,
        // playback is stopped, and the adapter is pointed at that tab's list and redrawn.
        switch (view.getId()) {
            case R.id.tvTopMusic:
                if(selectedTab != topMusicTab) {
                    selectedTab = topMusicTab;
                    topMusicTab.setTextColor(ContextCompat.getColor(getContext(), R.color.lovely));
                    favoriteMusicTab.setTextColor(Color.GRAY);
                    localMusicTab.setTextColor(Color.GRAY);
                    musicAdapter.stop();
                    musicAdapter.setMusicList(topMusics);
                    musicAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.tvFavoriteMusic:
                if(selectedTab != favoriteMusicTab) {
                    selectedTab = favoriteMusicTab;
                    topMusicTab.setTextColor(Color.GRAY);
                    favoriteMusicTab.setTextColor(ContextCompat.getColor(getContext(), R.color.lovely));
                    localMusicTab.setTextColor(Color.GRAY);

                    // 좋아요가 해제된 음악을 목록에서 제거
                    for( int i = 0; i < favoriteMusics.size(); i++) {
                        Download music = favoriteMusics.get(i);
                        if(!music.is_like) {
                            favoriteMusics.remove(i);
                            i--;
                        }
                    }

                    musicAdapter.stop();
                    musicAdapter.setMusicList(favoriteMusics);
                    musicAdapter.notifyDataSetChanged();
                }

                break;

            case R.id.tvLocalMusic:
                if(selectedTab != localMusicTab) {
                    selectedTab = localMusicTab;
                    topMusicTab.setTextColor(Color.GRAY);
                    favoriteMusicTab.setTextColor(Color.GRAY);
                    localMusicTab.setTextColor(ContextCompat.getColor(getContext(), R.color.lovely));
                    musicAdapter.stop();
                    musicAdapter.setMusicList(localMusics);
                    musicAdapter.notifyDataSetChanged();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Each true argument clears that list and reloads it from page 1. The adapter is notified
     * straight away, so it shows the emptied list until the response arrives.
     */
    public void updateMusicList(boolean isTopMusic, boolean isFavoriteMusic) {

        if(isTopMusic)
        {
            topMusics.clear();
            loadTopMusic(1);
        }

        if(isFavoriteMusic)
        {
            favoriteMusics.clear();
            loadFavoriteMusic(1);
        }

        musicAdapter.stop();
        musicAdapter.notifyDataSetChanged();
    }

    /**
     * Linear scan by download_id that returns the first entry with the same id, or null when none
     * matches.
     */
    private Download findSameMusic(List<Download> musicList, Download music) {

        Download result = null;

        for(int i=0; i< musicList.size(); i++) {
            Download compare = musicList.get(i);
            if(music.download_id.equals(compare.download_id)) {
                result  = compare;
                break;
            }
        }

        return result;
    }

    /**
     * Pages are appended to topMusics. The adapter is only refreshed when the top tab is showing,
     * because otherwise it is displaying a different list.
     */
    private void loadTopMusic(final int page)
    {
        // Guards onLoadMore against a second request while one is running. Success and Failure clear it.
        loadingTop = true;

        ApiClient.instance().getProductTopMusic(20, page, new ApiCallback<List<Download>>() {
            @Override
            public void Success(List<Download> downloads, Response response) {
                topMusics.addAll(downloads);

                if(selectedTab == topMusicTab)
                {
                    musicAdapter.stop();
                    musicAdapter.notifyDataSetChanged();
                }

                loadingTop = false;
            }

            @Override
            public void Failure(ApiCallback.ApiError error) {
                loadingTop = false;
            }
        });
    }

    /**
     * Same paging pattern as loadTopMusic, applied to the liked list and its flag.
     */
    private void loadFavoriteMusic(final int page)
    {
        // Guards onLoadMore against a second request while one is running. Success and Failure clear it.
        loadingFavorite = true;

        ApiClient.instance().getMusicLikes(20, page, new ApiCallback<List<Download>>() {
            @Override
            public void Success(List<Download> downloads, Response response) {
                favoriteMusics.addAll(downloads);

                if(selectedTab == favoriteMusicTab)
                {
                    musicAdapter.stop();
                    musicAdapter.notifyDataSetChanged();
                }

                loadingFavorite = false;
            }

            @Override
            public void Failure(ApiCallback.ApiError error) {
                loadingFavorite = false;
            }
        });
    }

    /**
     * Same hand-off as the search fragment. The dialog shown on item click is dismissed here
     * before the item is serialized as music_data.
     */
    private void returnSelectedMusic()
    {
        LogHelper.writeLog("RecordSelectMusicFragment", selectedMusic.music_path);

        progressDialog.dismiss();

        com.google.gson.Gson gson = StringUtils.CreateGsonBuilder();
        String music = gson.toJson(selectedMusic);

        if(selectMode)
        {
            Intent intent = new Intent();
            intent.putExtra("music_data", music);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        else
        {
            Intent intent = new Intent(getContext(), RecordActivity.class);
            intent.putExtra("audio_path", selectedMusic.music_path);
            intent.putExtra("music_data", music);
            startActivityForResult(intent, ActivityType.Record.getValue());
        }
    }

    public void getLocalMusicList()
    {
        // The editor is loaded in the background when needed; its callbacks are empty, and the
        // scan below does not wait for it.
        if(!AudioEditor.isLoaded())
        {
            AudioEditor.load(getContext(), new gartavio.library.media.callback.AudioTaskCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(Exception error) {
                }
            });
        }

        // The media query runs off the main thread. Rows are collected and sorted by title there,
        // then added to localMusics on the main thread if it is still empty.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Download> found = new ArrayList<>();
                    ContentResolver musicResolver = getContext().getContentResolver();
                    Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null);

                    // A null cursor or one with no rows leaves found empty. The empty result is
                    // still posted, so localMusics stays empty and onResume will scan again.
                    if(musicCursor == null || !musicCursor.moveToFirst()) {
                        // No music files on device

                    } else {
                        int idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        int titleColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                        int artistColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                        int durationColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                        int pathColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);

                        do {
                            long thisId = musicCursor.getLong(idColumn);
                            String thisTitle = musicCursor.getString(titleColumn);
                            String thisArtist = musicCursor.getString(artistColumn);
                            // This column holds the track's duration in milliseconds, which
                            // dateDifference turns into a mm:ss string.
                            long thisSize = musicCursor.getLong(durationColumn);
                            String thisPath = musicCursor.getString(pathColumn);

                            LogHelper.writeLogInfo("RecordSelectMusicFragment", "title " + thisTitle + ", artist " + thisArtist  + ", duration " + thisSize + ", path " + thisPath);

                            Download music = new Download();
                            music.is_local = true;
                            music.download_id = String.valueOf(thisId);
                            music.title = thisTitle;
                            music.name = thisArtist;
                            music.duration = dateDifference(thisSize);
                            music.setPath(thisPath);
                            // Only paths containing .mp3 or .aac in any letter case are kept, so a
                            // path ending in .MP3 passes.
                            if(thisPath.toLowerCase().contains(".mp3") || thisPath.toLowerCase().contains(".aac"))
                                found.add(music);

                        }
                        while (musicCursor.moveToNext());
                    }

                    Collections.sort(found, new Comparator<Download>() {
                        @Override
                        public int compare(Download download1, Download download2) {
                            // String.compareTo orders by character code, so for example titles
                            // starting with capitals sort before lowercase ones.
                            return download1.title.compareTo(download2.title);
                        }
                    });

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The empty check stops a second scan, started by a later resume
                            // before the first one posted, from adding the same rows twice.
                            if(localMusics.isEmpty()) {
                                localMusics.addAll(found);
                                if(selectedTab == localMusicTab) {
                                    musicAdapter.stop();
                                    musicAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    // Any exception, such as getContext returning null after the fragment is
                    // detached, drops the whole scan and leaves the local list unchanged.
                    e.printStackTrace();
                }

            }
        });

        thread.start();
    }

    /**
     * Converts milliseconds to mm:ss. Hours are taken off by the modulo and are not printed. For
     * example, 245000 gives 4 minutes and 5000 ms, so "04:05"; 3725000 removes one hour and leaves
     * 125000, so "02:05".
     */
    public String dateDifference(long datetime) {
        long c = datetime;

        long millisecond = 1000;
        long min_milli = millisecond * 60;
        long hour_milli = min_milli * 60;
        long day_milli = hour_milli * 24;

        long elapsedHours = c / hour_milli;
        c = c % hour_milli;
        long elapsedMin = c / min_milli;
        long elapsedSecond = c % min_milli / millisecond;

        String result = String.format("%02d:%02d", elapsedMin, elapsedSecond);
        return result;
    }

}
