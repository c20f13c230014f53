/*
 * Lets the user pick a time range of a local video, loops playback over that range, and trims it
 * with FFmpeg into a RecordModel returned as JSON in the activity result. onResume starts a worker
 * thread that sizes the thumbnail list, posts initTrimmerViews and playback to the UI thread, then
 * decodes one frame per thumbnail cell. getStartTime and getEndTime each add a range seekbar
 * handle value to the time scrolled in the thumbnail strip, and progressRunnable reposts itself on
 * handler to keep seeking back to the start. Confirming chains cutVideo, cutAudio and, when
 * cropping applies, resizeVideo, each FFmpeg callback starting the next, and ends in
 * finishEncoding. The handler, player view and thumbnail strip exist only once initTrimmerViews
 * has run.
 */
package com.gartavio.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.gartavio.core.adapter.TrimmerThumbAdapter;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.layout.video.VideoTrimmerSeekbar;
import com.gartavio.core.layout.video.gesture.FinalValueListener;
import com.gartavio.core.layout.video.gesture.ValueChangeListener;
import com.gartavio.core.models.LocalVideoInfo;
import com.gartavio.core.models.RecordModel;
import com.gartavio.lovely.R;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.gson.Gson;
import com.volokh.danylo.video_player_manager.ui.MediaPlayerWrapper;
import com.volokh.danylo.video_player_manager.ui.ScalableTextureView;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

import gartavio.library.utility.DeviceInfo;
import gartavio.library.utility.DisplayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** 編輯上傳視頻的Activity.
 *
 */
public class VideoTrimmerActivity extends AbstractBaseActivity implements View.OnClickListener {

    /**
     * Intent extra key; despite the name it carries a parcelable LocalVideoInfo, not a plain path
     * string.
     */
    public static final String TAG_VIDEO_PATH = "video_path";

    private static final String TAG = "VideoTrimmerActivity";

    private VideoTrimmerSeekbar trimmerSeekbar;
    private ImageView confirmButton;
    private TextView secondTextView;
    private VideoPlayerView videoPlayerView;

    private RecyclerView thumbRecyclerView;
    private TrimmerThumbAdapter thumbAdapter;
    private Handler handler;

    /**
     * Read on the UI thread and set on the worker thread. It turns true as soon as the placeholder
     * slots exist, before any frame is decoded, so a later onResume only restarts playback instead
     * of starting a second extraction.
     */
    private AtomicBoolean thumbsLoaded = new AtomicBoolean(false);
    /**
     * One slot per thumbnail cell, filled with nulls first and then with decoded frames by the
     * worker thread; the same list object is handed to the adapter, and onDestroy recycles
     * whatever bitmaps it holds.
     */
    private ArrayList<Bitmap> thumbBitmaps = new ArrayList<>();
    /**
     * Kept only so onDestroy can interrupt it.
     */
    private Thread thumbThread;
    private LocalVideoInfo videoInfo;

    private RecordModel recordModel;
    private ProgressDialog progressDialog;

    /**
     * Length of the selected range in milliseconds, used as the delay before the loop jumps back
     * to the start.
     */
    private long totalDurationMills = 0;
    /**
     * Milliseconds of video covered by one thumbnail cell; the 3000 default is replaced in
     * onCreate before any thumbnail is made.
     */
    private int thumbCellTime = 3000;
    /**
     * 20dp converted to pixels in onCreate, then subtracted from the scroll-derived time in
     * getStartTime and getEndTime.
     */
    private int scrollPadding = 0;
    /**
     * Raw frame size taken from the decoded thumbnails; resizeVideo uses it to plan the crop and
     * finishEncoding copies it into recordModel.
     */
    private int videoWidth, videoHeight;

    // 影片播放管理器。
    private com.volokh.danylo.video_player_manager.manager.VideoPlayerManager<com.volokh.danylo.video_player_manager.meta.MetaData> playerManager = new com.volokh.danylo.video_player_manager.manager.SingleVideoPlayerManager(new com.volokh.danylo.video_player_manager.manager.PlayerItemChangeListener() {
        @Override
        public void onPlayerItemChanged(com.volokh.danylo.video_player_manager.meta.MetaData currentItemMetaData) {

        }
    });

    // 循環播放選取的區段。
    final Runnable progressRunnable = new Runnable() {

        // Each run seeks to the range start and reschedules itself after the range length, so
        // playback keeps looping over the selection. Removing pending callbacks first leaves at
        // most one scheduled copy.
        @Override
        public void run() {
            // finishEncoding sets the view to null, so a tick that is still pending after trimming
            // does nothing.
            if (videoPlayerView != null) {
                videoPlayerView.seekTo(getStartTime());
                handler.removeCallbacks(progressRunnable);
                handler.postDelayed(progressRunnable, getEndTime() - getStartTime());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trimmer);

        // 隱藏ActionBar。
        getSupportActionBar().hide();
        // Keeps the display on during playback and the FFmpeg work.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DeviceInfo.setFullScreen(this, true);

        videoInfo = getIntent().getParcelableExtra(TAG_VIDEO_PATH);
        // The duration from the extra is replaced by the one RecordModel reads from the file;
        // later code treats it as milliseconds.
        videoInfo.durationMills = RecordModel.getTimestamp("video", videoInfo.videoPath);
        LogHelper.writeLog(TAG, "durationMills " + videoInfo.durationMills);

        // 設定拖桿尺寸。
        trimmerSeekbar = findViewById(R.id.sbVideoTrimmer);
        // Hidden until initTrimmerViews sizes it, which happens only after the thumbnail slots
        // exist.
        trimmerSeekbar.setVisibility(View.INVISIBLE);
        // 設定確認按鈕。
        confirmButton = findViewById(R.id.ivConfirm);
        confirmButton.setOnClickListener(this);
        // Stays hidden until initTrimmerViews; pressing it earlier would reach getStartTime while
        // thumbRecyclerView is still null.
        confirmButton.setVisibility(View.INVISIBLE);
        // 設定取消按鈕。
        ImageView closeButton = findViewById(R.id.ivClose);
        closeButton.setOnClickListener(this);

        recordModel = new RecordModel();
        recordModel.setContext(getApplicationContext());
        // Clears the library temp directory before getTempFile creates this session's output files
        // in it.
        recordModel.removeTempDir(RecordModel.Directory.library);
        // Marks the model as coming from the trimmer.
        recordModel.shotMode = RecordModel.ShotMode.trim;

        // 設定縮圖每格時間窗格。
        thumbCellTime = (int) (3000.0f * (RecordModel.MAX_NORMAL / 15000.0f));
        // Pixel value, computed once here and subtracted by both range getters.
        scrollPadding = DisplayUtils.DpToPixel(getApplicationContext(), 20);

        // 初始化縮放按鈕。
        ToggleButton tbScale = findViewById(R.id.tbScale);
        // Fill mode clears scaleCenter, so resizeVideo later crops the trimmed video to portrait.
        // Centre mode sets it, and the crop step is skipped. Before initTrimmerViews the player
        // view is null, so toggling then changes neither the view nor scaleCenter.
        tbScale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (videoPlayerView != null) {
                    // 如果開啟縮放，toggle為true，設定影片為適應長、寬的狀況。
                    // 如果關閉縮放，toggle為false，設定影片置中。
                    videoPlayerView.setScaleType(isChecked ? ScalableTextureView.ScaleType.ASPECT_FILL : ScalableTextureView.ScaleType.CENTER);

                    // Playback is stopped and started again from the current path after the scale
                    // type changes.
                    playerManager.stopAnyPlayback();
                    startVideo();
                    recordModel.scaleCenter = !isChecked;
                }
            }
        });
    }

    /** 當完成提取縮圖後，初始化後續的元件。
     *
     */
    private void initTrimmerViews() {
        // Runs on the UI thread, posted by extractThumbs once the placeholder slots exist and
        // before any frame is decoded.
        confirmButton.setVisibility(View.VISIBLE);

        // 設定影片播放元件。
        videoPlayerView = findViewById(R.id.videoPlayerView);
        videoPlayerView.setScaleType(ScalableTextureView.ScaleType.ASPECT_FILL);
        videoPlayerView.setLooping(true);
        videoPlayerView.addMediaPlayerListener(new MediaPlayerWrapper.MainThreadMediaPlayerListener() {
            @Override
            public void onVideoSizeChangedMainThread(int width, int height) {
                // The reported size is ignored and a fixed 486x864 (9:16) content size is set.
                // Playback then jumps to the range start and the loop timer is restarted. handler
                // already exists here because setVideoUrl is posted only after initTrimmerViews
                // has run.
                videoPlayerView.setContentWidth(486);
                videoPlayerView.setContentHeight(864);
                videoPlayerView.seekTo(getStartTime());
                handler.removeCallbacks(progressRunnable);
                handler.postDelayed(progressRunnable, getEndTime() - getStartTime());
            }

            @Override
            public void onVideoPrepared() {
            }

            @Override
            public void onVideoCompletionMainThread() {
                LogHelper.writeLog(TAG, "onVideoCompletionMainThread");
            }

            @Override
            public void onErrorMainThread(int what, int extra) {
                LogHelper.writeLog(TAG, "onErrorMainThread");
            }

            @Override
            public void onBufferingUpdateMainThread(int percent) {
                LogHelper.writeLog(TAG, "onBufferingUpdateMainThread");
            }

            @Override
            public void onVideoStoppedMainThread() {
                LogHelper.writeLog(TAG, "onVideoStoppedMainThread");
            }

            @Override
            public void onVideoPreparedMainThread() {

            }
        });

        secondTextView = findViewById(R.id.tvSecond);

        // 動態調整拖桿尺寸。
        int sbVideoTrimmerWidth;
        float maxValue;
        // Longer videos get a full-width seekbar spanning MAX_NORMAL, since the width factor
        // MAX_NORMAL / MAX_NORMAL is 1, and scrolling the thumbnail strip reaches the rest.
        // Shorter ones get a proportional width: with 1050 usable pixels and a video half of
        // MAX_NORMAL long, the bar is 525 px wide and spans the whole duration.
        if (videoInfo.durationMills > RecordModel.MAX_NORMAL) {
            sbVideoTrimmerWidth = (int) ((DeviceInfo.getDeviceWidth() - StringUtils.DpToPixel(getApplicationContext(), 10)) * RecordModel.MAX_NORMAL / RecordModel.MAX_NORMAL);
            maxValue = RecordModel.MAX_NORMAL;
        } else {
            sbVideoTrimmerWidth = (int) ((DeviceInfo.getDeviceWidth() - StringUtils.DpToPixel(getApplicationContext(), 10)) * videoInfo.durationMills / RecordModel.MAX_NORMAL);
            maxValue = videoInfo.durationMills;
        }
        trimmerSeekbar.setVisibility(View.VISIBLE);
        trimmerSeekbar.getLayoutParams().width = sbVideoTrimmerWidth;
        trimmerSeekbar.setMinValue(0.0f);
        trimmerSeekbar.setMaxValue(maxValue);
        trimmerSeekbar.setMaxStartValue(maxValue);
        trimmerSeekbar.setSteps(1.0f);
        trimmerSeekbar.setGap(3000.0f);
        trimmerSeekbar.apply();
        trimmerSeekbar.setOnRangeSeekbarChangeListener(new ValueChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                // Whole seconds, truncated: handles at 0 and 7500 ms show 7.
                int second = (maxValue.intValue() - minValue.intValue()) / 1000;
                secondTextView.setText(String.format(getString(R.string.activity_video_trimmer_select_second), String.valueOf(second)));
            }
        });
        // The finished drag also moves playback to the new start and restarts the loop timer with
        // the new range length.
        trimmerSeekbar.setOnRangeSeekbarFinalValueListener(new FinalValueListener() {
            @Override
            public void finalValue(Number minValue, Number maxValue) {
                int second = (maxValue.intValue() - minValue.intValue()) / 1000;
                secondTextView.setText(String.format(getString(R.string.activity_video_trimmer_select_second), String.valueOf(second)));
                videoPlayerView.seekTo(getStartTime());

                // Recomputed from the view state rather than from the listener arguments, so the
                // scroll offset of the strip is included.
                totalDurationMills = getEndTime() - getStartTime();
                handler.removeCallbacks(progressRunnable);
                handler.postDelayed(progressRunnable, totalDurationMills);
                LogHelper.writeLogInfo(TAG, "finalValue(func) " + String.valueOf(getStartTime()) + ", " + String.valueOf(getEndTime()));
                LogHelper.writeLogInfo(TAG, "finalValue " + String.valueOf(minValue.floatValue()) + ", " + String.valueOf(maxValue.floatValue()));
            }
        });

        // 設定縮圖製作。
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbAdapter = new TrimmerThumbAdapter(getBaseContext(), thumbBitmaps, videoInfo);
        thumbAdapter.setThumbCellTime(thumbCellTime);

        thumbRecyclerView = findViewById(R.id.rvThumb);
        // The strip is one cell high. getStartTime and getEndTime divide the scroll offset by this
        // same size, treating each cell as that many pixels wide.
        thumbRecyclerView.getLayoutParams().height = TrimmerThumbAdapter.getThumbCellSize(getApplicationContext());
        thumbRecyclerView.setAdapter(thumbAdapter);
        thumbRecyclerView.setLayoutManager(linearLayoutManager);

        thumbAdapter.notifyDataSetChanged();

        // Scrolling the strip shifts both ends of the range by the same time, so playback is moved
        // to the new start and the loop timer restarted. API 23 and later use the View scroll
        // listener; older versions use RecyclerView's own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            thumbRecyclerView.setOnScrollChangeListener(new View.OnScrollChangeListener() {

                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    videoPlayerView.seekTo(getStartTime());
                    totalDurationMills = getEndTime() - getStartTime();
                    handler.removeCallbacks(progressRunnable);
                    handler.postDelayed(progressRunnable, totalDurationMills);
                }
            });
        else
            thumbRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    videoPlayerView.seekTo(getStartTime());
                    totalDurationMills = getEndTime() - getStartTime();
                    handler.removeCallbacks(progressRunnable);
                    handler.postDelayed(progressRunnable, totalDurationMills);

                    super.onScrolled(recyclerView, dx, dy);
                }
            });

        // Initial range length, computed now that both the seekbar and the strip exist.
        totalDurationMills = getEndTime() - getStartTime();
        LogHelper.writeLog(TAG, "totalDurationMills " + totalDurationMills + " getMax " + getEndTime() + " getMin " + getStartTime());
        // Created here on the UI thread, after the listeners that use it are registered; onPause
        // checks it for null because this method may not have run yet.
        handler = new Handler();
        handler.postDelayed(progressRunnable, totalDurationMills);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If an earlier FFmpeg job is still running, a dialog is shown and confirming it closes
        // the activity. The thumbnail logic below still runs either way.
        FFmpeg ffmpeg = FFmpeg.getInstance(getApplicationContext());
        if (ffmpeg.isFFmpegCommandRunning()) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.show(getString(R.string.dialog_ffmpeg_wait));
            dialog.setConfirmListener(new ConfirmListenerAdapter() {
                @Override
                public void confirm() {
                    finish();
                }
            });
        }

        //檢查縮圖是否執行緒導入完成。
        if (thumbsLoaded.get()) {
            // onPause reset the player, so playback is started again with the same path.
            setVideoUrl(videoInfo.videoPath);
        } else {
            thumbThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    extractThumbs(videoInfo.videoPath);
                }
            });
            thumbThread.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the player and stops the loop; onResume restarts both.
        playerManager.resetMediaPlayer();
        // handler在縮圖初始化後才建立。
        if (handler != null)
            handler.removeCallbacks(progressRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (thumbThread != null)
            thumbThread.interrupt();

        // Every slot that holds a decoded frame is recycled; slots that stayed null are skipped.
        if (thumbBitmaps != null && !thumbBitmaps.isEmpty()) {
            for (Bitmap thumb : thumbBitmaps) {
                if (thumb != null)
                    thumb.recycle();
            }
        }

        // Shuts down the player manager.
        playerManager.terminate();
    }

    public void setVideoUrl(String value) {
        // Stores the path and restarts playback; startVideo does nothing until initTrimmerViews
        // has assigned the player view.
        videoInfo.videoPath = value;
        startVideo();  // 重新播放。
    }

    /**
     * Does nothing until initTrimmerViews has found the player view.
     */
    public void startVideo() {
        if (videoPlayerView != null) {
            LogHelper.writeLog(TAG, "video url: " + videoInfo.videoPath);
            playerManager.playNewVideo(null, videoPlayerView, videoInfo.videoPath);
        }
    }

    /**
     * Runs on the worker thread started by onResume. Cell count is the duration divided by the
     * cell time, rounded up: 10000 ms with 3000 ms cells gives 3 remainder 1000, so 4 cells. The
     * null slots let the adapter show every cell at once. Frames are then decoded one by one and
     * each finished cell is refreshed on the UI thread.
     */
    private void extractThumbs(String videoPath) {
        try {
            if (!thumbsLoaded.get()) {
                // 製作縮圖。
                int thumbSize = (int) (videoInfo.durationMills / thumbCellTime);
                if (videoInfo.durationMills % thumbCellTime > 0)
                    thumbSize++;

                for (int i = 0; i < thumbSize; i++)
                    thumbBitmaps.add(null);

                // Set before the UI is built, so an onResume that arrives while frames are still
                // decoding does not start another thread.
                thumbsLoaded.set(true);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initTrimmerViews();
                        setVideoUrl(videoInfo.videoPath);
                    }
                });

                LogHelper.writeLogInfo(TAG, "getVideoThumbs " + thumbSize);
                int height = TrimmerThumbAdapter.getThumbCellSize(getApplicationContext());
                for (int i = 0; i < thumbSize; i++) {
                    MediaMetadataRetriever thumbStream = new MediaMetadataRetriever();
                    try {
                        thumbStream.setDataSource(videoPath);

                        // getFrameAtTime takes microseconds, so milliseconds are multiplied by
                        // 1000 in int arithmetic. With 3000 ms cells, i = 716 gives 2,148,000,000,
                        // past Integer.MAX_VALUE, and the value turns negative.
                        int time = i * thumbCellTime * 1000;
                        Bitmap thumb = thumbStream.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        // Overwritten on every cell with the unscaled frame size, so after the
                        // loop these fields hold the source frame dimensions.
                        videoHeight = thumb.getHeight();
                        videoWidth = thumb.getWidth();

                        // Frames taller than a cell are scaled to cell height with the aspect
                        // ratio kept: a 1920x1080 frame with 200 px cells becomes 1920 * 200 /
                        // 1080 = 355 px wide.
                        if (videoHeight > height) {
                            Bitmap newThumb = Bitmap.createScaledBitmap(thumb, videoWidth * height / videoHeight, height, true);
                            thumbBitmaps.set(i, newThumb);
                            thumb.recycle();
                        } else
                            thumbBitmaps.set(i, thumb);

                        LogHelper.writeLogInfo(TAG, "index: " + i + ", time: " + time + ", height:" + videoHeight + ", width: " + videoWidth);
                        if (time < 0)
                            // 時間溢位時停止。
                            return;
                    } catch (Exception e) {
                        LogHelper.writeLogError(TAG, e.getMessage());
                        e.printStackTrace();
                    }

                    // A new retriever is opened and released for each cell.
                    thumbStream.release();
                    final int index = i + 1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            thumbAdapter.notifyItemChanged(index);
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogHelper.writeLogError(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    // 取得開始位置。
    private int getStartTime() {
        // cell大小。
        int cellSize = TrimmerThumbAdapter.getThumbCellSize(getApplicationContext());
        // Scrolled pixels become milliseconds at thumbCellTime per cellSize pixels. For example, a
        // 300 px offset with 150 px cells and 3000 ms cells gives 6000; a 60 px padding makes it
        // 5940, and a left handle at 2000 gives 7940. The result is clamped to between 0 and the
        // duration.
        int scrollTime = thumbRecyclerView.computeHorizontalScrollOffset() * thumbCellTime / cellSize - scrollPadding;
        int seek = (int) trimmerSeekbar.getSelectedMinValue().floatValue() + scrollTime;

        if (seek > (int) videoInfo.durationMills)
            seek = (int) videoInfo.durationMills;

        if (seek < 0)
            seek = 0;
        return seek;
    }

    // 取得結束位置。
    private int getEndTime() {
        int cellSize = TrimmerThumbAdapter.getThumbCellSize(getApplicationContext());
        int scrollTime = thumbRecyclerView.computeHorizontalScrollOffset() * thumbCellTime / cellSize - scrollPadding;
        // Same conversion as getStartTime but with the right handle. Only the upper end is clamped
        // to the duration.
        int seek = (int) trimmerSeekbar.getSelectedMaxValue().floatValue() + scrollTime;

        if (seek > (int) videoInfo.durationMills)
            seek = (int) videoInfo.durationMills;
        return seek;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivClose:
                finish();
                break;
            case R.id.ivConfirm:
                LogHelper.writeLog(String.valueOf(getStartTime()), String.valueOf(getEndTime()));
                startTrimming();
                break;
        }
    }

    private void startTrimming() {
        // Modal, indeterminate progress dialog; it is dismissed by finishEncoding or by any
        // failure handler in the chain.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_Wait), true);

        // 執行緒開始執行。
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogHelper.writeLog(TAG, videoInfo.videoPath);
                    // Fresh temp output paths in the library directory; cutVideo writes the video
                    // file and cutAudio the audio file.
                    recordModel.videoPath = recordModel.getTempFile(RecordModel.Directory.library, ".mp4");
                    recordModel.audioPath = recordModel.getTempFile(RecordModel.Directory.library, ".aac");
                    cutVideo(videoInfo.videoPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 編碼完成。
    private void finishEncoding() {
        LogHelper.writeLogInfo(TAG, "finishEncoding");
        // Rebuilds the frame list from scratch for the trimmed clip.
        recordModel.getFrameInfoList().clear();
        long duration = RecordModel.getTimestamp("cutter", recordModel.videoPath);

        LogHelper.writeLog(TAG, "video path " + recordModel.videoPath);
        LogHelper.writeLog(TAG, "audio path " + recordModel.audioPath);
        LogHelper.writeLog(TAG, "duration " + duration);
        recordModel.totalSecond = duration;
        recordModel.videoSecond = duration;
        recordModel.videoWidth = videoWidth;
        recordModel.videoHeight = videoHeight;

        // Treating the duration as milliseconds, the *1000 gives microseconds and each frame lasts
        // 33333 µs, matching the -r 30 used in cutVideo. A 6000 ms clip gives 6,000,000 / 33333 =
        // 180 frames, stamped 0, 33333, 66666 and so on.
        int frameCnt = (int) (recordModel.videoSecond * 1000.0f / 33333.0f);

        for (int i = 0; i < frameCnt; i++) {
            RecordModel.FrameInfo frameInfo = recordModel.newFrameInfo();
            frameInfo.filter = RecordModel.VideoFilter.normal;
            frameInfo.timeStamp = 33333 * i;
            recordModel.setFrameInfo(frameInfo);
        }

        // Runs the rest on the UI thread, since finishEncoding is reached from a background thread
        // through onRecordReady. The player is released and nulled before the model is serialised
        // with Gson into the RecordModel extra and the activity finishes with RESULT_OK.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoPlayerView.stop();
                videoPlayerView.release();
                videoPlayerView = null;

                progressDialog.dismiss();
                Gson gson = StringUtils.CreateGsonBuilder();
                String json = gson.toJson(recordModel);

                // 回傳錄影資料。
                Intent intent = new Intent();
                intent.putExtra("RecordModel", json);
                setResult(Activity.RESULT_OK, intent);

                finish();
            }
        });
    }

    // 影片分割。
    private void cutVideo(final String path) {
        LogHelper.writeLogInfo(TAG, "videoCutter");
        // Start and end are read again from the views, in seconds, and split into whole seconds
        // plus milliseconds for the mm:ss.mmm format.
        float s = getStartTime() / 1000.0f;
        float e = getEndTime() / 1000.0f;
        long start_msec = (long) ((s - (int) s) * 1000.0f);
        long end_msec = (long) ((e - (int) e) * 1000.0f);
        LogHelper.writeLogInfo(TAG, "s " + s + ", e " + e + ", last " + end_msec);

        // There is no hour field, and s % 3600 keeps only the position within the hour. For
        // example, 75.25 s gives minutes 1, seconds 15 and milliseconds 250, so "01:15.250".
        String strStart = String.format("%02d:%02d.%03d", (long) (s % 3600.0f / 60.0f), (long) (s % 60.0f), start_msec);
        String strEnd = String.format("%02d:%02d.%03d", (long) (e % 3600.0f / 60.0f), (long) (e % 60.0f), end_msec);

        // Only used for logging; the command actually run is the array below.
        String cmd = "-i," + path + ",-ss," + strStart + ",-to," + strEnd + ",-vcodec,libx264,-preset,ultrafast,-refs,1,-r,30,-an," + recordModel.videoPath;
        LogHelper.writeLog(TAG, cmd);
        // 路徑不經分割，避免路徑中的逗號被當成參數。
        String[] cmds = {"-i", path, "-ss", strStart, "-to", strEnd, "-vcodec", "libx264", "-preset", "ultrafast",
                "-refs", "1", "-r", "30", "-an", recordModel.videoPath};

        try {
            FFmpeg ffmpeg = FFmpeg.getInstance(getApplicationContext());
            // onSuccess continues with the audio step. onFailure ends the chain with the "(1)"
            // message and leaves the dialog dismissed.
            ffmpeg.execute(cmds, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    LogHelper.writeLog(TAG, "FFmpeg.onStart");
                }

                @Override
                public void onProgress(String message) {

                }

                @Override
                public void onSuccess(String message) {
                    // 影片完成後再分割音訊。
                    cutAudio(path);
                }

                @Override
                public void onFailure(String message) {
                    LogHelper.writeLog(TAG, "FFmpeg.onFailure " + message);
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getString(R.string.activity_video_trimmer_unsupport_video) + "(1)", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFinish() {

                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
            // cutVideo runs on the worker thread started by startTrimming, so the dialog and toast
            // are handled through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getString(R.string.activity_video_trimmer_unsupport_video) + "(1)", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    // 音訊分割。
    private void cutAudio(final String path) {
        LogHelper.writeLogInfo(TAG, "audioCutter");
        // The range is recomputed from the current view state, in the same way as in cutVideo.
        float s = getStartTime() / 1000.0f;
        float e = getEndTime() / 1000.0f;
        long start_msec = (long) ((s - (int) s) * 1000.0f);
        long end_msec = (long) ((e - (int) e) * 1000.0f);
        LogHelper.writeLogInfo(TAG, "s " + s + ", e " + e + ", last " + end_msec);

        String strStart = String.format("%02d:%02d.%03d", (long) (s % 3600.0f / 60.0f), (long) (s % 60.0f), start_msec);
        String strEnd = String.format("%02d:%02d.%03d", (long) (e % 3600.0f / 60.0f), (long) (e % 60.0f), end_msec);

        String cmd = "-i," + path + ",-ss," + strStart + ",-to," + strEnd + ",-vn,-acodec,aac," + recordModel.audioPath;
        LogHelper.writeLog(TAG, cmd);
        // 路徑不經分割，避免路徑中的逗號被當成參數。
        String[] cmds = {"-i", path, "-ss", strStart, "-to", strEnd, "-vn", "-acodec", "aac", recordModel.audioPath};

        try {
            FFmpeg ffmpeg = FFmpeg.getInstance(getApplicationContext());
            ffmpeg.execute(cmds, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    LogHelper.writeLog(TAG, "FFmpeg.onStart");
                }

                @Override
                public void onProgress(String message) {

                }

                @Override
                public void onSuccess(String message) {
                }

                @Override
                public void onFailure(String message) {
                    // An audio failure deletes the partial file and blanks audioPath, so the
                    // result carries video only instead of stopping the trim.
                    Toast.makeText(getApplicationContext(), R.string.activity_video_trimmer_unsupport_audio, Toast.LENGTH_LONG).show();
                    File fdelete = new File(recordModel.audioPath);
                    fdelete.delete();
                    recordModel.audioPath = "";
                }

                @Override
                public void onFinish() {
                    // 後續作業。
                    if (recordModel.scaleCenter) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                onRecordReady(recordModel);
                            }
                        }).start();
                    } else {
                        resizeVideo();
                    }
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getString(R.string.activity_video_trimmer_unsupport_video) + "(1)", Toast.LENGTH_LONG).show();
        }
    }

    /** 轉換影片為直影。
     *
     */
    private void resizeVideo() {
        LogHelper.writeLogInfo(TAG, "videoResize");
        // The ratio is truncated to hundredths, so any frame whose width / height falls in [0.56,
        // 0.57) counts as portrait already. For example, 1080x1920 gives 0.5625, which becomes 56,
        // and the file is used as is.
        if ((int) ((double) videoWidth / videoHeight * 100) == 56) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onRecordReady(recordModel);
                }
            }).start();
        } else {
            final String resizePath = recordModel.getTempFile(RecordModel.Directory.library, ".mp4");

            // 將影像轉換成適合的長寬。
            int height = videoHeight;
            // The crop keeps the full height and a width of height * 0.56, starting a quarter of
            // the width in (or less, so it stays inside the frame). For 1920x1080 that is 604
            // wide, starting at x 480. Frames narrower than that keep the full width and a
            // centered height of width / 0.56 instead.
            int width = (int) (videoHeight * 0.56);
            int y = 0;
            if (width > videoWidth) {
                width = videoWidth;
                // Height is rounded down to an even number. For example, a 480x1080 frame gives
                // width 480, height 857 rounded to 856, y = (1080 - 856) / 2 = 112 and x =
                // min(120, 0) = 0.
                height = (int) (videoWidth / 0.56) & ~1;
                y = (videoHeight - height) / 2;
            }
            int x = Math.min(videoWidth / 4, videoWidth - width);
            String cmd = "-i " + recordModel.videoPath + " -vcodec libx264 -preset ultrafast -filter:v crop=" + width + ":" + height + ":" + x + ":" + y + " -an " + resizePath;
            LogHelper.writeLog(TAG, cmd);
            // Arguments come from splitting on single spaces, so recordModel.videoPath and
            // resizePath must each stay free of spaces to remain one argument.
            String[] cmds = cmd.split(" ");

            try {
                FFmpeg ffmpeg = FFmpeg.getInstance(getApplicationContext());
                ffmpeg.execute(cmds, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                        LogHelper.writeLog(TAG, "FFmpeg.onStart");
                    }

                    @Override
                    public void onProgress(String message) {

                    }

                    // The uncropped clip is deleted and recordModel.videoPath switched to the
                    // cropped file before the result is built.
                    @Override
                    public void onSuccess(String message) {
                        //delete original video file
                        File fdelete = new File(recordModel.videoPath);
                        fdelete.delete();

                        // Setup resize file.
                        recordModel.videoPath = resizePath;

                        // 後續作業。
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                onRecordReady(recordModel);
                            }
                        }).start();
                    }

                    @Override
                    public void onFailure(String message) {
                        LogHelper.writeLog(TAG, "FFmpeg.onFailure " + message);
                        progressDialog.dismiss();
                        // The "(2)" suffix marks a failure in the crop step, where "(1)" marks the
                        // cut.
                        Toast.makeText(getApplicationContext(), getString(R.string.activity_video_trimmer_unsupport_video) + "(2)", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFinish() {
                        LogHelper.writeLog(TAG, "FFmpeg.onFinish ");
                    }
                });
            } catch (Exception e2) {
                e2.printStackTrace();
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.activity_video_trimmer_unsupport_video) + "(2)", Toast.LENGTH_LONG).show();
            }
        }
    }

    /** 所有錄影程序完成後的回呼。
     *
     * @param recordModel 設定錄影的回傳資料。
     */
    private void onRecordReady(RecordModel recordModel) {
        // Every call shown comes from a newly started thread, so finishEncoding builds the frame
        // list off the UI thread.
        finishEncoding();
    }
}
