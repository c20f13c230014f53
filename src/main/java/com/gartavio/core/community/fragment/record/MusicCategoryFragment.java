/*
 * Lists the music tracks of one category, loading 20 at a time as the user scrolls. The category
 * comes as JSON in the host activity's intent. Tapping a track opens a progress dialog and
 * downloads the file through the adapter if it is not already on disk. returnResult then either
 * hands the track back to the calling activity or opens RecordActivity, depending on selectMusic.
 * The downloads list is shared with the adapter. The loading flag stops overlapping page requests.
 * selectedDownload and progressDialog are set by the click handler and used by returnResult and
 * the download listener.
 */
package com.gartavio.core.community.fragment.record;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartavio.core.RecordActivity;
import com.gartavio.core.adapter.MusicAdapter;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.adapter.listener.ItemStateListener;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.Download;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import gartavio.library.layout.EndlessScrollListener;
import retrofit.client.Response;

public class MusicCategoryFragment extends CommunityBaseFragment {
    /**
     * Intent extra key whose value is a Category serialized with the Gson from
     * StringUtils.CreateGsonBuilder.
     */
    public static final String EXTRA_CATEGORY_DATA = "category";

    private ImageView backButton;
    private TextView titleView;
    private RecyclerView musicList;

    private Category category;
    private MusicAdapter musicAdapter;
    private MusicAdapter.DownloadThread downloadTask;
    private Download selectedDownload;

    private List<Download> downloads = new ArrayList<Download>();
    private boolean loading = false;

    /**
     * Set only through newInstance; it chooses which branch returnResult takes.
     */
    private boolean selectMusic = false;

    private ProgressDialog progressDialog;

    public static MusicCategoryFragment newInstance(boolean selectMusic){
        MusicCategoryFragment fragment = new MusicCategoryFragment();
        fragment.selectMusic = selectMusic;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_record_music_category_detail, container,false);

        // Reads from the host activity's intent, not from fragment arguments.
        String categoryData = getActivity().getIntent().getStringExtra(EXTRA_CATEGORY_DATA);

        if(!StringUtils.IsNullOrWhiteSpace(categoryData)) {
            Gson gson = StringUtils.CreateGsonBuilder();
            category = gson.fromJson(categoryData, Category.class);
        }

        titleView = (TextView)rootView.findViewById(R.id.tvMusicCategoryTitle);
        // category must have been parsed from the extra above; it is used here and again by every
        // page request.
        titleView.setText(category.name);

        backButton = (ImageView)rootView.findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackEvent();
            }
        });

        // The adapter is given the same downloads list that loadPage appends to, so new pages show
        // after notifyDataSetChanged.
        musicAdapter = new MusicAdapter(getContext(), downloads, null, MusicAdapter.Type.normal);
        musicAdapter.setDownloadListener(new MusicAdapter.DownloadListener() {
            @Override
            public void finish() {
                // The adapter's download thread has finished, so the file is now at
                // selectedDownload.music_path.
                returnResult();
            }

            @Override
            public void error(String message) {
                // Closes the dialog opened by the item click, because returnResult will not run
                // after a failed download.
                progressDialog.dismiss();
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
        musicAdapter.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);

                selectedDownload = downloads.get(position);
                // The resolved local path is stored on the model so that returnResult can log it
                // and include it in the serialized JSON.
                selectedDownload.music_path = selectedDownload.getMusicPath(getContext());
                File check = new File(selectedDownload.music_path);
                // Downloads only when the file is missing; an existing file returns a result at
                // once. The download thread reports back through the DownloadListener set above.
                if(!check.exists()){
                    downloadTask = musicAdapter.downloadThread(selectedDownload);
                    downloadTask.start();
                }else{
                    returnResult();
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        });
        musicAdapter.setItemStateChangeListener(new ItemStateListener() {
            @Override
            public void onItemStateChange(int position, boolean selected) {
                // Any change of selection sets result code 1000 on the host activity.
                getActivity().setResult(1000);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        musicList = (RecyclerView)rootView.findViewById(R.id.rvMusic);
        musicList.setAdapter(musicAdapter);
        musicList.setLayoutManager(layoutManager);
        // The loading flag keeps a second page request from starting while one is in flight. The
        // first page is loaded below, so the listener's first call asks for page 2.
        musicList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                if(!loading){
                    loadPage(category.category_id, current_page);
                }
            }
        });
        // Zero change and move durations stop item animations when the adapter refreshes rows.
        musicList.getItemAnimator().setChangeDuration(0);
        musicList.getItemAnimator().setMoveDuration(0);

        // downloads lives on the fragment instance, so a rebuilt view keeps the tracks it already
        // has and only an empty list triggers page 1.
        if(downloads.isEmpty()){
            loadPage(category.category_id,1);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null-checked because onPause can run when onCreateView never created the adapter.
        if(musicAdapter!=null) musicAdapter.stop();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Sets loading before the request so the scroll listener skips pages until Success or Failure
     * clears it.
     */
    private void loadPage(String categoryID, int page){
        loading = true;

        com.gartavio.core.backend.ApiClient.instance().getProductCategoryMusic(categoryID, 20, page, new ApiCallback<List<Download>>() {
            @Override
            public void Success(List<Download> model, Response response) {
                downloads.addAll(model);
                // Stops the adapter before the list grows and is redrawn.
                musicAdapter.stop();
                musicAdapter.notifyDataSetChanged();

                loading = false;
            }

            @Override
            public void Finish(boolean success) {

            }

            @Override
            public void Failure(ApiError error) {
                // Clearing the flag on failure lets a later scroll request the page again.
                loading = false;
            }
        });
    }

    /**
     * Requires that the item click has already set selectedDownload, its music_path and
     * progressDialog.
     */
    private void returnResult(){
        LogHelper.writeLog("RecordMusicCategoryDetailFragment", selectedDownload.music_path);

        progressDialog.dismiss();

        Gson gson = StringUtils.CreateGsonBuilder();
        String music = gson.toJson(selectedDownload);

        // In selection mode the track JSON goes back as RESULT_OK and the host activity closes.
        // Otherwise RecordActivity starts with the audio path and the same JSON, using
        // ActivityType.Record's value as the request code.
        if(selectMusic){
            Intent intent = new Intent();
            intent.putExtra("music_data", music);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }else{
            Intent intent = new Intent(getContext(), RecordActivity.class);
            intent.putExtra("audio_path", selectedDownload.music_path);
            intent.putExtra("music_data", music);
            startActivityForResult(intent, ActivityType.Record.getValue());
        }
    }
}
