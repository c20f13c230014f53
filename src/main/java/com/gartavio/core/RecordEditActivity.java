/*
 * Plays back a recorded video so the user can paint per-frame effect filters onto it, then returns
 * the edited record to the caller. The record arrives as JSON in the "RecordModel" extra. A
 * background thread opens the video with FFmpegFrameGrabber and prepares up to two MediaPlayers,
 * then builds the seekbar on the UI thread. Playback (runPreviewLoop) and filter painting
 * (runFilterLoop) each run on their own thread, share frameIndex and the grabber, and draw through
 * GPUImage into the PreviewView. While paused, seekbar scrubbing queues seek-and-draw tasks that a
 * Handler ticker drains on the main thread. Save copies the edited frame list back into the record
 * and returns it as JSON with result code 13459.
 */
package com.gartavio.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gartavio.core.adapter.AfterFilterThumbAdapter;
import com.gartavio.core.community.fragment.record.filter.FilterRenderer;
import com.gartavio.core.dialog.LoadingDialog;
import com.gartavio.core.helper.GuideHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.layout.PreviewView;
import com.gartavio.core.layout.video.AfterFilterSeekbar;
import com.gartavio.core.models.RecordModel;
import com.gartavio.lovely.R;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import gartavio.library.utility.DeviceInfo;
import gartavio.library.utility.DisplayUtils;
import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class RecordEditActivity extends AbstractBaseActivity implements View.OnClickListener, OnSeekbarChangeListener, OnSeekbarFinalValueListener, AfterFilterThumbAdapter.AfterFilterListener{

    /**
     * Deserialized from the "RecordModel" extra in onCreate and used unconditionally afterwards;
     * on save its frame list is overwritten with frameInfos.
     */
    private RecordModel record;
    private PreviewView previewView;
    private GPUImage gpuImage;
    private FilterRenderer recordFilter;
    private Thread previewThread;
    private FFmpegFrameGrabber frameGrabber;
    /**
     * Cleared to stop playback: runPreviewLoop checks it once per frame, so clearing it ends the
     * loop after the current frame and sleep.
     */
    private AtomicBoolean previewRunning = new AtomicBoolean(false);
    /**
     * Held by the preview thread for the whole of runPreviewLoop; finish takes it before stopping
     * the grabber, so it waits for a running preview loop to leave first.
     */
    private final Object previewLock = new Object();
    /**
     * True while a filter thread is painting; while set, taps on the preview and seekbar scrubbing
     * are ignored and setFilter will not start a second thread.
     */
    private AtomicBoolean filterRunning = new AtomicBoolean(false);
    private AfterFilterSeekbar seekBar;
    /**
     * Set between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on the seekbar; valueChanged acts
     * only while it is set, so value changes that do not come from a finger are ignored.
     */
    private AtomicBoolean touching = new AtomicBoolean(false);
    /**
     * Current position in frameInfos, advanced by both loops, set by finalValue and read on the UI
     * thread to move the seekbar thumb.
     */
    private AtomicInteger frameIndex = new AtomicInteger(0);
    private OpenCVFrameConverter.ToIplImage frameConverter = new OpenCVFrameConverter.ToIplImage();
    private MediaPlayer previewAudioPlayer;
    private MediaPlayer audioPlayer;
    private LoadingDialog loadingDialog;
    private ImageView playIcon;
    /**
     * Copy of the record's frame list, assigned in the runnable that initPreview posts to the
     * seekbar. The loops read its timestamps, runFilterLoop writes filter and scale into its
     * entries, and save copies it back into record.
     */
    private ArrayList<RecordModel.FrameInfo> frameInfos;
    private Thread filterThread;
    /**
     * Seek-and-draw tasks queued by scrubbing; all access is synchronized on the queue itself, and
     * finalValue empties it.
     */
    private final Queue<Runnable> pendingTasks = new LinkedList<Runnable>();
    private Handler handler = new Handler();
    /**
     * Self-reposting ticker: drainPendingTasks either runs one task and reposts immediately, or
     * reposts after 100 ms, so once started it keeps running until finish removes it.
     */
    final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            drainPendingTasks();
        }
    };

    /**
     * Clamps negatives to 0 but has no upper bound, so callers compare against frameInfos.size()
     * themselves; setFrameIndex(-3) stores 0.
     */
    private void setFrameIndex(int index) {
        if(index < 0) index = 0;
        frameIndex.set(index);
    }

    private int getFrameIndex(){
        return frameIndex.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_edit);
        getSupportActionBar().hide();
        DeviceInfo.setFullScreen(this, true);

        GuideHelper.showGuide(getApplicationContext(), (LinearLayout)findViewById(R.id.llGuide01), R.drawable.guide_record_edit_01, "record_edit_01", null);

        // The intent extra is parsed into record, which every later step dereferences.
        if(getIntent() != null){
            String data = getIntent().getStringExtra("RecordModel");
            Gson gson = StringUtils.CreateGsonBuilder();
            record = gson.fromJson(data, RecordModel.class);
            record.setContext(getApplicationContext());
        }

        Button cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        Button editButton = (Button) findViewById(R.id.btnSave);
        editButton.setOnClickListener(this);



        // Horizontal list of filter thumbnails; the adapter reports presses back through setFilter
        // and stopFilter.
        LinearLayoutManager llFilterManager = new LinearLayoutManager(getBaseContext());
        llFilterManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        AfterFilterThumbAdapter cardAdapter = new AfterFilterThumbAdapter(getBaseContext());
        cardAdapter.setAfterFilterListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvFilterPreview);
        recyclerView.setAdapter(cardAdapter);
        recyclerView.setLayoutManager(llFilterManager);


        playIcon = (ImageView) findViewById(R.id.ivPlay);
        // RENDERMODE_WHEN_DIRTY is set below, so the view redraws only when gpuImage is given a
        // new bitmap by one of the draw paths.
        previewView = new PreviewView(getApplicationContext(), false);
        previewView.setTextureNumber(3);
        previewView.setFlipHorizontal(false);
        previewView.setFlipVertical(false);

        recordFilter = new FilterRenderer(getApplicationContext());
        gpuImage = new GPUImage(getApplicationContext());
        gpuImage.setGLSurfaceView(previewView);
        previewView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        FrameLayout flPreview = (FrameLayout) findViewById(R.id.flPreview);
        ViewGroup.LayoutParams params = flPreview.getLayoutParams();
        // The preview height is the screen height less 265 dp, and the width keeps the screen's
        // aspect ratio. On a 1080x1920 screen at density 3, 265 dp is 795 px, so the height is
        // 1125 and the width is 1080*1125/1920, which gives 632.
        int viewHeight = DeviceInfo.getDeviceHeight() - DisplayUtils.DpToPixel(getApplicationContext(), 265);
        int viewWidth = (int) (DeviceInfo.getDeviceWidth() * viewHeight / DeviceInfo.getDeviceHeight());

        params.height = viewHeight;
        params.width = viewWidth;

        // Trimmed clips with scaleCenter get a height that follows the video's aspect ratio at the
        // computed width. For example, a 720x1280 video at width 632 gives 1280*(632/720) = 1123.
        if(record.shotMode == RecordModel.ShotMode.trim && record.scaleCenter){
            previewView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
            params.height = (int) (record.videoHeight * ((double) viewWidth / record.videoWidth));
            LogHelper.writeLogInfo("RecordEditActivity", "viewHeight " + viewHeight + ", viewWidth " + viewWidth);
            LogHelper.writeLogInfo("RecordEditActivity", "videoHeight " + record.videoHeight + ", videoWidth " + record.videoWidth);
            LogHelper.writeLogInfo("RecordEditActivity", "flPreview.height " + params.height);
        }

        flPreview.setLayoutParams(params);

        // -1 is MATCH_PARENT for both width and height, so the GL view fills the resized frame.
        flPreview.addView(previewView, -1, -1);
        flPreview.setOnClickListener(this);

        seekBar = (AfterFilterSeekbar) findViewById(R.id.seekBar);
        // The dialog stays up until the runnable posted at the end of initPreview dismisses it.
        // initPreview runs on its own thread because MediaPlayer.prepare and grabber start block.
        loadingDialog = LoadingDialog.newInstance();
        loadingDialog.show(getFragmentManager(), "RecordEditActivity");
        new Thread(new Runnable() {
            @Override
            public void run() {
                initPreview();
            }
        }).start();
    }

    /**
     * Runs off the main thread. Exceptions from the players or the grabber are only printed, so
     * the activity continues with whatever opened.
     */
    private void initPreview() {
        if(previewAudioPlayer == null && !StringUtils.IsNullOrWhiteSpace(record.previewAudioPath)){
            LogHelper.writeLog("RecordEditActivity", "playPreviewAudio audio url: " + record.previewAudioPath);
            LogHelper.writeLog("RecordEditActivity", "playPreviewAudio audio seek: " + record.previewAudioSeek);
            try {
                previewAudioPlayer = new MediaPlayer();
                previewAudioPlayer.setDataSource(record.previewAudioPath);
                previewAudioPlayer.prepare();
                // MediaPlayer.seekTo takes milliseconds, and previewAudioSeek is the offset into
                // the preview audio at which playback of frame 0 begins.
                previewAudioPlayer.seekTo((int) record.previewAudioSeek);
                previewAudioPlayer.setVolume(record.previewAudioVolume, record.previewAudioVolume);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if(audioPlayer == null && !StringUtils.IsNullOrWhiteSpace(record.audioPath)){
            LogHelper.writeLog("RecordEditActivity", "audio audio url: " + record.audioPath);
            try {
                audioPlayer = new MediaPlayer();
                audioPlayer.setDataSource(record.audioPath);
                audioPlayer.prepare();
                audioPlayer.seekTo(0);
                audioPlayer.setVolume(record.audioVolume, record.audioVolume);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        frameGrabber = new FFmpegFrameGrabber(record.videoPath);
        try {
            frameGrabber.start();

            Frame frame = frameGrabber.grabFrame(); // draw the first frame as soon as the video is opened
            IplImage grabbedImage = frameConverter.convert(frame);
            Bitmap bitmap = recordFilter.IplImageToBitmap(grabbedImage);
            recordFilter.drawingBitmapNormalFilter(gpuImage, bitmap, record.baseSelectFilter, false);
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        // The handler was created with the activity on the main thread, so posting from this
        // worker thread still runs the drain ticker on the main thread.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
        // Posting to the seekbar moves this block onto the UI thread, where views may be touched.
        seekBar.post(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                // The seekbar range runs over frame indices, so a record with 90 frames gives a
                // range of 0 to 89.
                frameInfos = record.copyFrameInfoList();
                seekBar.setMaxValue(frameInfos.size()-1);
                seekBar.setBackgroundBar(frameInfos);
                seekBar.setOnClickListener(RecordEditActivity.this);
                seekBar.setOnSeekbarChangeListener(RecordEditActivity.this);
                seekBar.setOnSeekbarFinalValueListener(RecordEditActivity.this);
                // A finger down pauses playback and enables scrubbing. Returning false lets the
                // seekbar still handle the touch itself.
                seekBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                                pausePreview();
                                touching.set(true);
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                touching.set(false);
                                break;
                        }
                        return false;
                    }
                });
                seekBar.invalidate();
            }
        });
    }

    /**
     * Clearing both flags makes each loop exit at its next check. The threads are not joined here,
     * and the play icon is shown so a tap restarts playback.
     */
    @Override
    protected void onPause() {
        filterRunning.set(false);
        previewRunning.set(false);
        playIcon.setVisibility(View.VISIBLE);
        super.onPause();
    }

    /**
     * The order of steps matters. The ticker is stopped and the flags cleared first. The filter
     * thread is joined so it cannot grab after the grabber stops. The grabber is stopped under
     * previewLock so a running preview loop finishes first. Only then are the GL view and players
     * released.
     */
    @Override
    public void finish() {
        handler.removeCallbacks(refreshTask);
        filterRunning.set(false);
        previewRunning.set(false);

        if(filterThread != null){
            filterThread.interrupt();
            try {
                filterThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            filterThread = null;
        }
        if(previewThread != null){
            previewThread.interrupt();
            previewThread = null;
        }

        if(previewAudioPlayer != null) {
            try {
                previewAudioPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                previewAudioPlayer.release();
                previewAudioPlayer = null;
            }
        }
        if(audioPlayer != null) {
            try {
                audioPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                audioPlayer.release();
                audioPlayer = null;
            }
        }
        if(frameGrabber != null){
            synchronized (previewLock) {
                try {
                    frameGrabber.stop();
                    frameGrabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if(previewView != null){
            previewView.destroy();
        }
        super.finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnCancel:
                finish();
                break;
            // Replaces the record's frame list in place with the edited copy, then returns the
            // whole record as JSON under result code 13459.
            case R.id.btnSave:
                LogHelper.writeLog("RecordEditActivity", "onClick.ivConfirm");
                pausePreview();
                record.getFrameInfoList().clear();
                record.getFrameInfoList().addAll(frameInfos);
                Gson gson = StringUtils.CreateGsonBuilder();
                String recordJson = gson.toJson(record);
                Intent i = new Intent(getApplicationContext(), RecordEditActivity.class);
                i.putExtra("RecordModel", recordJson);
                setResult(13459, i);
                finish();
                break;
            // The play icon's visibility doubles as the play state: visible means paused, so a tap
            // starts playback, and invisible means playing, so a tap pauses.
            case R.id.flPreview:
                if(!filterRunning.get()) {
                    if (playIcon.getVisibility() == View.VISIBLE) {
                        startPreview();
                    } else if (playIcon.getVisibility() == View.INVISIBLE) {
                        pausePreview();
                    }
                }
                break;
            case R.id.seekBar:
                if(previewRunning.get()){
                    pausePreview();
                }
                break;
        }
    }

    /**
     * Scrubbing seeks only when both loops are stopped and a finger is down. The work is queued
     * instead of run here, and the drain runs at most one task per tick on the main thread. Each
     * task captures its own value.
     */
    @Override
    public void valueChanged(final Number value) {
        if(!filterRunning.get() && !previewRunning.get() && touching.get()) {
            LogHelper.writeLogInfo("RecordEditActivity","seek valueChanged " + value);
            if (frameGrabber != null) {
                postTask(new Runnable() {
                    @Override
                    public void run() {
                        seekToFrame(frameInfos.get(value.intValue()));
                        drawFrame(frameInfos.get(value.intValue()));
                    }
                });
            }
        }
    }

    /**
     * Queued intermediate seeks are dropped so none of them runs after the final position. The
     * index is then set and the frame seeked and drawn directly on the calling thread.
     */
    @Override
    public void finalValue(final Number value) {
        if(!filterRunning.get() && !previewRunning.get()) {
            LogHelper.writeLogInfo("RecordEditActivity","seek finalValue " + value);
            synchronized (pendingTasks) {
                pendingTasks.clear();
            }
            setFrameIndex(value.intValue());
            seekToFrame(frameInfos.get(getFrameIndex()));
            drawFrame(frameInfos.get(getFrameIndex()));
        }
    }

    /**
     * The new thread sets previewRunning to true itself, after any older preview loop has left
     * previewLock. The old thread was interrupted and its flag cleared before this.
     */
    private void startPreview() {
        // Hiding the icon marks the state as playing for the next tap in onClick.
        playIcon.setVisibility(View.INVISIBLE);
        if(previewThread != null){
            previewThread.interrupt();
            previewThread = null;
            previewRunning.set(false);
        }
        previewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (previewLock) {
                    previewRunning.set(true);
                    runPreviewLoop();
                }
            }
        });
        previewThread.start();
    }
    /**
     * Interrupting the thread cuts short its sleep between frames, so the loop sees the cleared
     * flag at once instead of after the frame gap.
     */
    private void pausePreview() {
        playIcon.setVisibility(View.VISIBLE);
        if(previewAudioPlayer != null && previewAudioPlayer.isPlaying()){
            previewAudioPlayer.pause();
        }
        if(audioPlayer != null && audioPlayer.isPlaying()){
            audioPlayer.pause();
        }
        previewRunning.set(false);
        if(previewThread != null){
            previewThread.interrupt();
            previewThread = null;
            previewRunning.set(false);
        }
    }

    /**
     * Runs on the preview thread while holding previewLock. Each pass draws the grabber's next
     * frame, advances frameIndex, moves the seekbar thumb, then sleeps for the gap to the next
     * frame's timestamp. At the end of the list it wraps to frame 0 and rewinds the grabber and
     * audio.
     */
    private void runPreviewLoop() {
        if(previewAudioPlayer != null){
            // getSeekSeconds returns the frame timestamp divided by 1000, which is milliseconds
            // for the grabber's microsecond timestamps, matching seekTo.
            previewAudioPlayer.seekTo((int) (record.previewAudioSeek + getSeekSeconds()));
            previewAudioPlayer.start();
        }
        if(audioPlayer != null){
            audioPlayer.seekTo(getSeekSeconds());
            audioPlayer.start();
        }

        // A stale index past the end, for example after the filter loop finished, restarts
        // playback at frame 0.
        if(frameInfos.size() <= getFrameIndex()){
            setFrameIndex(0);
        }
        RecordModel.FrameInfo selectFrameInfo = frameInfos.get(getFrameIndex());
        try {
            seekToFrame(selectFrameInfo);

            while (previewRunning.get()) {
                long start = System.currentTimeMillis();

                // drawFrame reads sequentially from wherever the grabber stands. Only the initial
                // seekToFrame above, and the rewind on wrap, line the grabber up with frameIndex.
                drawFrame(selectFrameInfo);
                setFrameIndex(getFrameIndex() + 1);

                if(frameInfos.size() <= getFrameIndex()){
                    LogHelper.writeLogError("RecordEditActivity", "playPreview Reset "+ frameIndex + ", " + String.valueOf(frameInfos.size()));
                    setFrameIndex(0);
                    // Rewinds the decoder so the next grab after the wrap is frame 0 again.
                    frameGrabber.setTimestamp(0);
                    if(previewAudioPlayer != null) {
                        try {
                            previewAudioPlayer.seekTo((int) (record.previewAudioSeek + getSeekSeconds()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if(audioPlayer != null) {
                        try {
                            audioPlayer.seekTo(getSeekSeconds());
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Skips the thumb update and the sleep, so the frame after a wrap is drawn
                    // without delay.
                    continue;
                }

                long end = System.currentTimeMillis();
                long adjust = end - start;
                long prev = 0;
                if(getFrameIndex() > 0){
                    prev = frameInfos.get(getFrameIndex() - 1).timeStamp;
                }
                // The gap in ms between consecutive frames. At timestamps of 33333 and 66666 µs
                // the gap is 33 ms, and if drawing took 20 ms the thread sleeps 13 ms.
                long diff = (frameInfos.get(getFrameIndex()).timeStamp - prev) / 1000;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setMinStartValue(getFrameIndex()).apply();
                    }
                });

                selectFrameInfo = frameInfos.get(getFrameIndex());
                // When drawing took longer than the frame gap, the next frame is drawn immediately
                // with no sleep.
                if(diff > adjust) {
                    try {
                        Thread.sleep(diff - adjust);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        // Audio is paused on every exit from the loop, whether from a cleared flag or a grabber
        // exception.
        if(previewAudioPlayer != null) {
            try {
                previewAudioPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(audioPlayer != null) {
            try {
                audioPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the grabber's next frame with the effect stored in selectFrameInfo; soul and glitch
     * reuse the scale recorded by runFilterLoop. Returns false only when there is no grabber or
     * the stream has ended. Conversion failures and grabber exceptions still return true.
     */
    private boolean drawFrame(RecordModel.FrameInfo selectFrameInfo) {
        if(frameGrabber != null){
            try {
                Frame frame = frameGrabber.grabFrame();
                if(frame == null) return false;
                IplImage grabbedImage = frameConverter.convert(frame);
                if(grabbedImage != null){
                    Bitmap bitmap = recordFilter.IplImageToBitmap(grabbedImage);
                    switch (selectFrameInfo.filter){
                        case normal:
                            recordFilter.drawingBitmapNormalFilter(gpuImage, bitmap, record.baseSelectFilter, false);
                            break;
                        case soul:
                            recordFilter.drawingBitmapSoulFilter(gpuImage, bitmap, record.baseSelectFilter, selectFrameInfo.scale, false);
                            break;
                        case shake:
                            recordFilter.drawingBitmapShakeFilter(gpuImage, bitmap, record.baseSelectFilter, false);
                            break;
                        case glitch:
                            recordFilter.drawingBitmapGlitchFilter(gpuImage, bitmap, record.baseSelectFilter, selectFrameInfo.scale, false);
                            break;
                        case glitchShake:
                            recordFilter.drawingBitmapGlitchShakeFilter(gpuImage, bitmap, record.baseSelectFilter, false);
                            break;
                    }
                }
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            return true;
        }else {
            return false;
        }
    }



    /**
     * Called by the thumbnail adapter when a filter is pressed. Playback is paused, then a
     * painting thread starts at the current frame with audio seeked to match. A press while
     * painting is already running is ignored.
     */
    @Override
    public void setFilter(final RecordModel.VideoFilter filter) {
        LogHelper.writeLogDebug("RecordEditActivity", "setFilter " + filter);
        if(previewRunning.get()){
            pausePreview();
        }
        if(!filterRunning.get()){
            filterRunning.set(true);
            filterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runFilterLoop(filter);
                }
            });
            filterThread.start();
            if(previewAudioPlayer != null) {
                previewAudioPlayer.seekTo((int) (record.previewAudioSeek + getSeekSeconds()));
                previewAudioPlayer.start();
            }
            if(audioPlayer != null) {
                audioPlayer.seekTo(getSeekSeconds());
                audioPlayer.start();
            }
        }
    }

    /**
     * Clearing the flag ends the painting loop at its next check, and the interrupt cuts its sleep
     * short. The thread field is left set and replaced by the next setFilter.
     */
    @Override
    public void stopFilter() {
        LogHelper.writeLogDebug("RecordEditActivity", "stopFilter");
        recordFilter.clearScale();
        if(previewAudioPlayer != null) {
            previewAudioPlayer.pause();
        }
        if(audioPlayer != null) {
            audioPlayer.pause();
        }
        filterRunning.set(false);
        if(filterThread != null) {
            filterThread.interrupt();
        }
    }

    /**
     * Stamps the chosen filter onto each frame from the current index onward, drawing as it goes,
     * until stopFilter clears the flag. Painting does not wrap: it stops at the last frame and
     * pauses audio on the UI thread. It also returns when the grabber runs out of frames.
     */
    private void runFilterLoop(RecordModel.VideoFilter filter) {
        if(frameInfos.size() <= getFrameIndex())return;
        RecordModel.FrameInfo selectFrameInfo = frameInfos.get(getFrameIndex());
        selectFrameInfo.filter = filter;

        try {
            seekToFrame(selectFrameInfo);

            while (filterRunning.get()) {
                long start = System.currentTimeMillis();

                Frame frame = frameGrabber.grabFrame();
                if(frame == null) return;
                IplImage grabbedImage = frameConverter.convert(frame);
                if(grabbedImage != null){
                    Bitmap bitmap = recordFilter.IplImageToBitmap(grabbedImage);
                    switch (selectFrameInfo.filter){
                        case normal:
                            recordFilter.drawingBitmapNormalFilter(gpuImage, bitmap, record.baseSelectFilter, false);
                            break;
                        case glitch:
                            recordFilter.drawingBitmapGlitchFilter(gpuImage, bitmap, record.baseSelectFilter, false);
                            // The renderer's current glitch scale is saved into the frame so
                            // drawFrame can later replay the same intensity.
                            selectFrameInfo.scale = recordFilter.glitchScale;
                            break;
                        case glitchShake:
                            recordFilter.drawingBitmapGlitchShakeFilter(gpuImage, bitmap, record.baseSelectFilter, false);
                            break;
                        case soul:
                            recordFilter.drawingBitmapSoulFilter(gpuImage, bitmap, record.baseSelectFilter, false);
                            selectFrameInfo.scale = recordFilter.soulScale;
                            break;
                        case shake:
                            recordFilter.drawingBitmapShakeFilter(gpuImage, bitmap, record.baseSelectFilter, false);
                            break;
                    }
                }
                // Repaints the seekbar background so frames painted so far show their new filter.
                seekBar.setBackgroundBar(frameInfos);
                setFrameIndex(getFrameIndex() + 1);

                // This end-of-list check uses the record's frame count rather than
                // frameInfos.size().
                if(record.getFrameInfoSize() <= getFrameIndex()){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(previewAudioPlayer != null && previewAudioPlayer.isPlaying()) {
                                previewAudioPlayer.pause();
                            }
                            if(audioPlayer != null && audioPlayer.isPlaying()){
                                audioPlayer.pause();
                            }
                        }
                    });
                    return;
                }

                long end = System.currentTimeMillis();
                long adjust = end - start;
                long prev = 0;
                if(getFrameIndex() > 0){
                    prev = frameInfos.get(getFrameIndex() - 1).timeStamp;
                }
                long diff = (frameInfos.get(getFrameIndex()).timeStamp - prev) / 1000;
                LogHelper.writeLogInfo("RecordEditActivity",
                        Thread.currentThread().getId() + " " +
                                frameGrabber.getTimestamp() + " drawAfterFilter [" + getFrameIndex() + "]" +
                                selectFrameInfo.frameNumber + " " +
                                selectFrameInfo.timeStamp + " " +
                                selectFrameInfo.filter + " " +
                                selectFrameInfo.scale);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setMinStartValue(getFrameIndex()).apply();
                    }
                });

                // The next frame is tagged with the filter before it is drawn on the following
                // pass.
                selectFrameInfo = frameInfos.get(getFrameIndex());
                selectFrameInfo.filter = filter;
                if(diff > adjust){
                    try {
                        Thread.sleep(diff - adjust);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeks only when the requested timestamp differs from the grabber's, so a frame already at
     * the grabber position is not re-seeked. The before and after positions are logged for each
     * real seek.
     */
    private void seekToFrame(RecordModel.FrameInfo frameInfo) {
        try {
            long bf = frameGrabber.getTimestamp();
            long bfn = frameGrabber.getFrameNumber();
            if(frameInfo.timeStamp != frameGrabber.getTimestamp()){
                frameGrabber.setTimestamp(frameInfo.timeStamp);
                LogHelper.writeLogWarn("RecordEditActivity", "grabFrame before " + bf + "["+ bfn +"], after " + frameGrabber.getTimestamp()+ "["+ frameGrabber.getFrameNumber()+"], req " + frameInfo.timeStamp + "["+ frameInfo.frameNumber +"]");
            }
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the current frame's timestamp divided by 1000, for example 1500000 µs gives 1500 ms.
     * An index past the end gives 0.
     */
    private int getSeekSeconds() {
        long position = 0;
        if(frameInfos.size() > getFrameIndex()){
            position = frameInfos.get(getFrameIndex()).timeStamp / 1000;
        }
        return (int) (position);
    }

    /**
     * May be called from the UI thread while the drain runs; both sides lock the queue.
     */
    private void postTask(Runnable r) {
        synchronized (pendingTasks) {
            pendingTasks.add(r);
        }
    }

    // Runs one queued seek task per tick on the main thread; checks again after 100 ms when the queue is empty.
    private void drainPendingTasks() {
        synchronized (pendingTasks) {
            if (pendingTasks.isEmpty()) {
                handler.removeCallbacks(refreshTask);
                handler.postDelayed(refreshTask, 100L);
            }
            else {
                // The task runs while the queue lock is held, so postTask callers wait until the
                // seek and draw finish.
                pendingTasks.poll().run();
                handler.removeCallbacks(refreshTask);
                handler.post(refreshTask);
            }
        }
    }

}
