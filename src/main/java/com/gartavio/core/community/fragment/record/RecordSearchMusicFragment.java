/*
 * Lets the user type a keyword, fetch matching music from the backend page by page, and pass the
 * tapped item either back to the calling activity or on to RecordActivity. A search trims the
 * keyword, clears the shared result list and loads page 1. The endless scroll listener then asks
 * for later pages, and loadingMore keeps requests one at a time. Tapping an item resolves its file
 * path, downloads it through the adapter's thread if it is missing, and both paths end in
 * returnSelectedMusic. The search button's own text serves as mode state: the search label means
 * idle, and any other label means results are showing. Button presses and touches outside the edit
 * box use that text to decide whether to leave for the select-music fragment.
 */
package com.gartavio.core.community.fragment.record;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gartavio.core.RecordActivity;
import com.gartavio.core.RecordReadyActivity;
import com.gartavio.core.adapter.MusicAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Download;
import com.gartavio.lovely.R;

import gartavio.library.layout.EndlessScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class RecordSearchMusicFragment extends CommunityBaseFragment {

    private EditText searchEditText;
    private Button searchButton;
    private RecyclerView musicRecycler;
    private MusicAdapter musicAdapter;

    private Download currentDownload;
    private MusicAdapter.DownloadThread downloadTask;
    private ProgressDialog progressDialog;
    /**
     * True from the moment a page request is sent until its Success or Failure runs; onLoadMore
     * skips loading while it is set.
     */
    private boolean loadingMore;
    private String searchKeyword;

    private List<Download> searchResults = new ArrayList<>();

    /**
     * When true, the next onStart wipes the text, label and results. It starts true,
     * changeToSelectMusicFragment sets it again, and onStart and returnSelectedMusic clear it.
     */
    private boolean initial = true;
    /**
     * Only ever set to true, by a like toggle in the adapter; the host reads it through
     * isFavoriteChanged.
     */
    private boolean favoriteChanged = false;

    /**
     * Holds the button text saved in onPause so a recreated view shows the same mode; empty means
     * no view has been created yet.
     */
    private String searchButtonLabel = "";

    /**
     * Chooses what returnSelectedMusic does: true returns the JSON as this activity's result,
     * false opens RecordActivity.
     */
    private boolean selectMusic = false;

    public static RecordSearchMusicFragment newInstance(boolean isSelectMusic)
    {
        RecordSearchMusicFragment fragment = new RecordSearchMusicFragment();
        fragment.selectMusic = isSelectMusic;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_music, container, false);

        // On the first creation the label falls back to the search string; later creations reuse
        // what onPause stored.
        if(searchButtonLabel.isEmpty())
            searchButtonLabel = getString(R.string.fragment_record_search_music_search);

        searchEditText = (EditText) rootView.findViewById(R.id.etSearch);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (EditorInfo.IME_ACTION_SEARCH == actionId)
                {
                    search(searchEditText.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        searchButton = (Button) rootView.findViewById(R.id.btnSearch);
        searchButton.setText(searchButtonLabel);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label comparison is the mode test: while idle the button runs a search, and
                // after a search has changed the label it switches back to the select-music
                // fragment.
                if(searchButton.getText().equals(getString(R.string.fragment_record_search_music_search)))
                {
                    search(searchEditText.getText().toString());
                }
                else
                {
                    changeToSelectMusicFragment();
                }
            }
        });

        // The adapter is given searchResults itself, so loadPage changes that list in place and
        // then notifies the adapter.
        musicAdapter = new MusicAdapter(getContext(), searchResults, null, MusicAdapter.Type.search);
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
                // This dialog is dismissed either in returnSelectedMusic or in the download
                // listener's error callback.
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);

                    currentDownload = searchResults.get(position);

                    // music_path is stored on the item before the existence check, so both the
                    // download thread and returnSelectedMusic see the resolved path.
                    currentDownload.music_path = currentDownload.getMusicPath(getContext());
                    if(!new File(currentDownload.music_path).exists())
                    {
                        downloadTask = musicAdapter.downloadThread(currentDownload);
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
        musicAdapter.setFocusChangeListener(new com.gartavio.core.adapter.listener.FocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                {
                    // Focus moving into a row takes focus off the search box and hides the
                    // keyboard.
                    clearFocus();
                }
            }
        });

        musicAdapter.setItemStateChangeListener(new com.gartavio.core.adapter.listener.ItemStateListener() {
            @Override
            public void onItemStateChange(int position, boolean state) {
                favoriteChanged = true;
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        musicRecycler = (RecyclerView) rootView.findViewById(R.id.rvMusic);
        musicRecycler.setAdapter(musicAdapter);
        musicRecycler.setLayoutManager(layoutManager);
        musicRecycler.getItemAnimator().setChangeDuration(0);
        musicRecycler.getItemAnimator().setMoveDuration(0);

        musicRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    Rect outRect = new Rect();
                    searchEditText.getGlobalVisibleRect(outRect);

                    // A press outside the search box's on-screen rectangle is consumed. In idle
                    // mode it leaves for the select-music fragment; otherwise it only drops focus.
                    // Presses inside the box are passed on.
                    if(!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                        if(searchButton.getText().equals(getString(R.string.fragment_record_search_music_search))) {
                            changeToSelectMusicFragment();
                        }
                        else
                        {
                            if(searchEditText.isFocused()) {
                                clearFocus();
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        musicRecycler.addOnScrollListener(new EndlessScrollListener(layoutManager){
            @Override
            public void onLoadMore(int current_page) {
                if(!loadingMore)
                {
                    // The listener's page number is reduced by one before loading, and the call is
                    // skipped while a request is still pending.
                    loadPage(current_page - 1);
                }
            }
        });

        // Forces the soft keyboard open and focuses the search box, so typing can start as soon as
        // the fragment appears.
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        searchEditText.requestFocus();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Because returnSelectedMusic clears initial, coming back from RecordActivity keeps the
        // previous results instead of resetting them.
        if(initial)
        {
            initial = false;
            searchEditText.setText("");
            searchButton.setText(getString(R.string.fragment_record_search_music_search));
            searchResults.clear();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(musicAdapter != null)
            musicAdapter.stop();

        // Saving the label here is what lets onCreateView restore the idle or results mode.
        searchButtonLabel = searchButton.getText().toString();

        hideKeyboard();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public void changeToSelectMusicFragment()
    {
        // Makes the next onStart of this fragment start from an empty search.
        initial = true;

        ((RecordReadyActivity)getActivity()).changeFragment(RecordReadyActivity.FragmentKind.SELECT_MUSIC);
    }

    public boolean isInitial()
    {
        return initial;
    }

    public boolean isFavoriteChanged() { return favoriteChanged; }

    private void clearFocus()
    {
        if(searchEditText != null)
        {
            searchEditText.clearFocus();
            hideKeyboard();
        }
    }

    private void hideKeyboard()
    {
        if(searchEditText != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    private void search(String text)
    {
        // A keyword that is empty after trimming only shows a toast and leaves the current results
        // and button as they are.
        searchKeyword = text.trim();

        if(searchKeyword.equals(""))
        {
            Toast.makeText(getContext(), R.string.fragment_record_search_music_search_empty, Toast.LENGTH_SHORT).show();
            searchKeyword = "";
        }
        else {
            // Writes the trimmed keyword back to the box and moves the button out of the search
            // label, so the next press or outside touch leaves for the select-music fragment.
            searchEditText.setText(searchKeyword);
            searchButton.setText("취소");
            clearFocus();

            // Dismissed in loadPage's Finish callback.
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);

            loadPage(1);
        }
    }

    private void loadPage(final int page)
    {
        // Page 1 starts a fresh result set: the shared list is emptied and playback stopped before
        // the request, so the adapter never shows old results with new ones.
        if(page == 1)
        {
            searchResults.clear();
            musicAdapter.stop();
            musicAdapter.notifyDataSetChanged();
        }

        // Set before the request so scroll callbacks do not send a second request while this one
        // runs. Success and Failure clear it.
        loadingMore = true;
        // Captured so the callback can tell whether searchKeyword has changed since this request
        // was sent.
        final String keyword = searchKeyword;

        // Asks for 20 items per page. Results are appended to the list the adapter already holds,
        // unless a new search has started since.
        ApiClient.instance().getProductSearchMusic(searchKeyword, 20, page, new ApiCallback<List<Download>>() {
            @Override
            public void Success(List<Download> downloads, Response response) {
                if (!keyword.equals(searchKeyword)) return;
                searchResults.addAll(downloads);
                musicAdapter.stop();
                musicAdapter.notifyDataSetChanged();

                loadingMore = false;
            }

            @Override
            public void Failure(ApiError error) {
                // A failed page leaves the list as it was and only reopens paging.
                loadingMore = false;

            }

            @Override
            public void Finish(boolean success) {
                // The dialog is closed here, not in Success or Failure; the null check covers
                // pages loaded before any dialog was ever shown.
                if(progressDialog != null)
                    progressDialog.dismiss();
            }
        });
    }

    /**
     * Expects currentDownload to hold a resolved music_path and progressDialog to be showing. The
     * item is sent as Gson JSON under music_data, plus audio_path when RecordActivity is started.
     */
    private void returnSelectedMusic()
    {
        LogHelper.writeLog("RecordSearchMusicFragment", currentDownload.music_path);

        // Cleared so the onStart that follows a return from RecordActivity keeps the results.
        initial = false;

        progressDialog.dismiss();

        com.google.gson.Gson gson = StringUtils.CreateGsonBuilder();
        String music = gson.toJson(currentDownload);

        if(selectMusic)
        {
            Intent intent = new Intent();
            intent.putExtra("music_data", music);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        else
        {
            Intent intent = new Intent(getContext(), RecordActivity.class);
            intent.putExtra("audio_path", currentDownload.music_path);
            intent.putExtra("music_data", music);
            startActivityForResult(intent, ActivityType.Record.getValue());
        }
    }
}
