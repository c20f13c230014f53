/*
 * Lists the device's videos that last 3 seconds or more in a three-column grid, and opens the
 * trimmer for the one tapped. VideoScanTask queries MediaStore on a background thread and reads
 * each file's duration. Each accepted video is appended to the videos list on the UI thread.
 * Thumbnails are made on a separate thread per video and refreshed in place with
 * notifyItemChanged. onResume starts a scan only when the list is empty and no scan is running,
 * and it throws away the results of a cancelled scan. Callers can stop the scan and thumbnail
 * threads with stopVideoListAsyncTask and free the bitmaps with
 * recycleRecordReadyVideoListFragment.
 */
package com.gartavio.core.community.fragment.record;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.gartavio.core.VideoTrimmerActivity;
import com.gartavio.core.adapter.VideoListAdapter;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.LocalVideoInfo;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VideoUploadListFragment extends CommunityBaseFragment {

    private RecyclerView videoList;
    private VideoListAdapter videoAdapter;

    private VideoScanTask scanTask;

    private ProgressBar loadingBar;
    private View emptyView;

    private ArrayList<LocalVideoInfo> videos = new ArrayList<>();

    /**
     * Holds every thumbnail thread started by a scan so stopVideoListAsyncTask can interrupt them.
     */
    private List<Thread> workerThreads = new ArrayList<>();

    /**
     * Follows the loading bar's state so a rebuilt view can hide the bar when no scan is running.
     */
    private boolean scanning = false;

    public static VideoUploadListFragment newInstance() {
        return new VideoUploadListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_upload_list, container, false);

        videoAdapter = new VideoListAdapter(getContext(), videos);
        videoAdapter.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                Intent intent = new Intent(getContext(), VideoTrimmerActivity.class);
                // The cast means LocalVideoInfo must be Parcelable for the extra to be written.
                intent.putExtra("video_path", (Parcelable) videos.get(position));
                startActivityForResult(intent, ActivityType.VideoTrimmer.getValue());
            }

            @Override
            public void onLongClick(View view, int position) {


            }
        });

        videoList = (RecyclerView) rootView.findViewById(R.id.rvVideoList);
        videoList.setAdapter(videoAdapter);
        videoList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        videoList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                // 1dp gap between grid cells, none on the first row and first column
                int position = parent.getChildLayoutPosition(view);
                // Views with no adapter position, such as ones being removed, keep their offsets
                // unchanged.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                int spaceInPixels = StringUtils.DpToPixel(getContext(), 1);

                // Each cell gets a 1dp gap on the left and top. For example, position 4 (row 1,
                // column 1) keeps both, position 3 (column 0) loses the left gap, and position 2
                // (row 0) loses the top gap.
                outRect.set(spaceInPixels, spaceInPixels, 0, 0);

                if (position < 3) {
                    outRect.top = 0;
                }
                if (position % 3 == 0) {
                    outRect.left = 0;
                }
            }
        });

        loadingBar = (ProgressBar)rootView.findViewById(R.id.spinner);
        loadingBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.apptheme_primary), PorterDuff.Mode.MULTIPLY);
        emptyView = rootView.findViewById(R.id.llEmpty);
        emptyView.setVisibility(View.GONE);

        // After a rebuild the bar stays visible only while a scan is still running.
        if(!scanning) {
            loadingBar.setVisibility(View.GONE);
        }

        videoAdapter.notifyDataSetChanged();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A scan cancelled when recording started is redone from scratch on return.
        if (scanTask != null && scanTask.isCancelled() && scanTask.getStatus() == AsyncTask.Status.FINISHED) {
            // Dropping the task and the list lets the next check start a fresh scan.
            scanTask = null;
            videos.clear();
            videoAdapter.notifyDataSetChanged();
        }
        // A new task is created each time because an AsyncTask can run only once. A scan that is
        // running or pending is never doubled.
        if(videos.isEmpty() && (scanTask == null || scanTask.getStatus() == AsyncTask.Status.FINISHED)) {
            scanTask = new VideoScanTask();
            // Uses the thread pool so the scan does not wait behind other AsyncTasks on the serial
            // executor.
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Frees each thumbnail bitmap and clears its reference. Exceptions are swallowed per item, so
     * one failure does not stop the rest.
     */
    public void recycleRecordReadyVideoListFragment(){
        if (videos != null && !videos.isEmpty()){
            for (LocalVideoInfo info : videos) {
                try {
                    if (info.thumbnail != null) {
                        info.thumbnail.recycle();
                        info.thumbnail = null;
                    }
                } catch (Exception ignored) { }
            }
        }
    }

    public void stopVideoListAsyncTask(){
        // cancel(true) also interrupts the background thread, and doInBackground checks
        // isCancelled before each video.
        if(scanTask != null && scanTask.getStatus() != AsyncTask.Status.FINISHED) {
            scanTask.cancel(true);
            hideLoading();
        }

        try {
            for (Thread t : workerThreads) {
                if (t != null && t.isAlive()) {
                    t.interrupt();
                }
            }
        }catch (Exception e){}
    }

    private void showLoading(){
        loadingBar.setVisibility(View.VISIBLE);
        scanning = true;
    }

    private void hideLoading(){
        loadingBar.setVisibility(View.GONE);
        scanning = false;
    }

    private class VideoScanTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Collects file paths in a set so duplicate rows produce one entry.
            HashSet<String> videoItemHashSet = new HashSet<>();

            String[] projection = {MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media.DISPLAY_NAME};

            Cursor cursor = getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

            try {
                // A null or empty cursor throws inside this block, and the catch leaves the set
                // empty.
                cursor.moveToFirst();
                do {
                    videoItemHashSet.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA)));
                } while (cursor.moveToNext());

                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A HashSet has no defined order, so the grid order does not follow the MediaStore
            // order.
            final ArrayList<String> downloadedList = new ArrayList<>(videoItemHashSet);

            for (int i = 0; i < downloadedList.size(); i++) {
                if (isCancelled()) break;
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(downloadedList.get(i));
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // A missing duration makes parseLong throw, and the outer catch skips that
                    // video.
                    long durationMs = Long.parseLong(time);

                    retriever.release();

                    // videos shorter than 3 seconds are not listed
                    if (durationMs < 3000) {
                        continue;
                    }

                    final LocalVideoInfo localVideoInfo = new LocalVideoInfo();
                    localVideoInfo.videoPath = downloadedList.get(i);
                    // Rounds up to whole seconds; for example, 3200 ms becomes 3.2, then 4, then
                    // 4000.
                    localVideoInfo.durationMills = (long) Math.ceil(durationMs / 1000f) * 1000;

                    // Formats the duration as minutes and seconds. For example, 75,400 ms gives 1
                    // minute and 75 − 60 = 15 seconds, shown as "01:15". Minutes do not wrap at an
                    // hour: 3,700,000 ms shows as "61:40".
                    localVideoInfo.strDuration = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes((long) durationMs),
                            TimeUnit.MILLISECONDS.toSeconds((long) durationMs) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) durationMs))
                    );

                    // Each video gets its own thread, so listing can go on while thumbnails
                    // decode.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(localVideoInfo.videoPath, MediaStore.Images.Thumbnails.MINI_KIND);

                                if(thumbnail != null) {
                                    int outHeight = thumbnail.getHeight();
                                    int outWidth = thumbnail.getWidth();

                                    // Scales tall thumbnails to 300 px high while keeping the
                                    // aspect ratio. For example, a 512×384 frame becomes
                                    // 512·300/384 = 400 px wide.
                                    if (outHeight > 300) {
                                        localVideoInfo.thumbnail = Bitmap.createScaledBitmap(thumbnail, outWidth * 300 / outHeight, 300, true);

                                        thumbnail.recycle();
                                    } else {
                                        localVideoInfo.thumbnail = thumbnail;
                                    }

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Looks the item up by identity because this thread
                                            // may finish before the UI post below has added it. A
                                            // result of -1 skips the notification, but the bitmap
                                            // is already on the object.
                                            int position = videos.indexOf(localVideoInfo);
                                            if (position != -1) {
                                                videoAdapter.notifyItemChanged(position);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) { }
                        }
                    });
                    t.start();

                    workerThreads.add(t);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list that backs the adapter changes only on the UI thread,
                                // followed by a matching insert notification.
                                videos.add(localVideoInfo);
                                int position = videos.size() - 1;
                                videoAdapter.notifyItemInserted(position);

                                // The spinner hides as soon as the first video appears instead of
                                // waiting for the whole scan.
                                if(position == 0){
                                    hideLoading();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Returns true whether or not any videos were found or the loop ended early.
            return true;
        }

        /**
         * AsyncTask calls this only for a scan that was not cancelled; a cancelled scan goes to
         * onCancelled, which is not overridden here.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            updateViews(aBoolean);
        }

        protected void updateViews(Boolean aBoolean) {
            loadingBar.setVisibility(View.INVISIBLE);

            // The empty view appears only when a finished scan has added no videos.
            if (videos.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
