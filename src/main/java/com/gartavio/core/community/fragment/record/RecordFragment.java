/*
 * Coordinates three threads around a segmented camera recording. The main thread owns the camera,
 * the buttons and the recording flag, and drives the progress bar through tick. A single
 * HandlerThread opens, feeds, closes and finally joins the segment recorders in the order their
 * work is posted. A separate audio thread pushes microphone samples into the same recorder.
 * recorderLock guards the shared recorder state, and the volatile recording flag is what ends the
 * audio loop. Because all recorder work goes through one looper, a segment's open, frames and
 * close always run in that order, and a join queued after stopRecording starts only once the last
 * segment is closed.
 */
package com.gartavio.core.community.fragment.record;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Download;
import com.gartavio.core.models.RecordModel;
import com.gartavio.lovely.R;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The camera screen. Each press of the shot button records one segment (camera frames and, unless
 * a track was chosen, the microphone) into its own file through the RecordModel's frame recorder.
 * Next joins the segments into the model's video (video only) and audio (AAC) files, one
 * FrameInfo per video frame, and hands the model to the RecordListener. With a track chosen
 * (setAudioPath) the track plays while recording and becomes the model's music instead of the
 * microphone.
 */
public class RecordFragment extends CommunityBaseFragment implements SurfaceHolder.Callback, Camera.PreviewCallback, View.OnClickListener {
    private static final String TAG = "RecordFragment";
    /**
     * Sample rate for the microphone and for the joined AAC file; also used to pace microphone
     * reads against the wall clock.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * Length of one frame in microseconds, used to space segments when joining; at a rate of 30 it
     * would be 33333.
     */
    private static final long FRAME_MICROS = 1000000L / RecordModel.FRAME_RATE;

    public interface RecordListener {
        void finish(RecordModel recordModel);
    }

    private RecordModel recordModel;
    private RecordListener recordListener;
    private String audioPath;
    /**
     * Track details; onAttach copies them into the model, so changes made afterwards do not reach
     * a recording that is already attached.
     */
    private Download music;

    private ProgressBar timeBar;
    private ImageButton shotButton;
    private ImageButton deleteButton;
    private ImageButton nextButton;
    private ImageButton flipButton;
    private SurfaceHolder surfaceHolder;
    private ProgressDialog progressDialog;

    private Camera camera;
    private int cameraId = 0;
    private int previewWidth;
    private int previewHeight;
    private String cameraFilter;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread workThread;
    private Handler workHandler;
    /**
     * Guards recorder, frameFilter and cameraFrame, which both the work thread and the audio
     * thread use.
     */
    private final Object recorderLock = new Object();
    private FFmpegFrameRecorder recorder;
    private FFmpegFrameFilter frameFilter;
    private Frame cameraFrame;
    /**
     * The segment being recorded; set only between startRecording and stopRecording, on the main
     * thread.
     */
    private RecordModel.Segment segment;
    /**
     * Wall-clock start of the current segment in ms; frame timestamps and microphone pacing are
     * both measured from it.
     */
    private long segmentStart;
    /**
     * Volatile because the audio thread polls it to know when to stop reading.
     */
    private volatile boolean recording = false;
    /**
     * Main thread only: true from finishRecording until the join's result is posted back, and
     * blocks starting, deleting and flipping in the meantime.
     */
    private boolean merging = false;
    /**
     * Lets at most one preview frame be queued or encoding at a time; later frames are dropped
     * rather than queued, so the work queue cannot grow behind a slow encoder.
     */
    private final AtomicBoolean frameBusy = new AtomicBoolean(false);
    private Thread audioThread;
    private MediaPlayer musicPlayer;

    /**
     * Repeats every 50 ms while recording: it refreshes the bar and, once the total reaches
     * MAX_NORMAL, ends the recording and starts the join itself; it stops re-posting as soon as
     * recording is false.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                updateControls();
                if (recordedMillis() >= RecordModel.MAX_NORMAL) {
                    finishRecording();
                } else {
                    mainHandler.postDelayed(this, 50);
                }
            }
        }
    };

    public RecordFragment() {
    }

    /**
     * A track to record with: audioPath is its file, music its details (may be null).
     */
    public void setAudioPath(String audioPath, Download music) {
        this.audioPath = audioPath;
        this.music = music;
    }

    public void setRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    /** Continues a saved recording. */
    public void setReload(RecordModel recordModel) {
        this.recordModel = recordModel;
    }

    public RecordModel getRecordModel() {
        return recordModel;
    }

    /**
     * Drops the joined video and audio so the segments can be extended and joined again (coming
     * back from the preview).
     */
    public void restVideo() {
        // Segments are kept and only the joined output and per-frame records go, so Next joins
        // again from the same segments.
        if (recordModel != null) {
            recordModel.deleteFinalFile();
            if (!StringUtils.IsNullOrWhiteSpace(recordModel.audioPath)) {
                new File(recordModel.audioPath).delete();
                recordModel.audioPath = "";
            }
            recordModel.getFrameInfoList().clear();
        }
        updateControls();
    }

    /**
     * Back stops a running recording and is then used up; otherwise the host may close.
     */
    @Override
    public boolean onBackPressed() {
        if (recording) {
            stopRecording();
            return false;
        }
        // Back is also used up during a join, so the host cannot close while the work thread is
        // still writing the model's files.
        return !merging;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A model is created only when setReload supplied none; it holds the application context,
        // which outlives this fragment.
        if (recordModel == null) {
            recordModel = new RecordModel();
            recordModel.setContext(context.getApplicationContext());
        }
        // A track applies to a new recording only; a reloaded one keeps its own.
        if (recordModel.segments.isEmpty() && !StringUtils.IsNullOrWhiteSpace(audioPath) && new File(audioPath).exists()) {
            recordModel.shotMode = RecordModel.ShotMode.music;
            // The details are copied so that later changes to music do not reach the model; with
            // no details, an empty Download still carries the path.
            recordModel.currentMusic = music != null ? music.copy() : new Download();
            recordModel.currentMusic.music_path = audioPath;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One work thread for the fragment's lifetime; all recorder and join work is posted here
        // so it runs strictly in posting order.
        workThread = new HandlerThread(TAG);
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_record, container, false);
        SurfaceView cameraView = rootView.findViewById(R.id.svRecordCamera);
        cameraView.getHolder().addCallback(this);
        timeBar = rootView.findViewById(R.id.pbRecordTime);
        // The bar counts milliseconds, the unit recordedMillis returns.
        timeBar.setMax((int) RecordModel.MAX_NORMAL);
        shotButton = rootView.findViewById(R.id.ibRecordShot);
        deleteButton = rootView.findViewById(R.id.ibRecordDelete);
        nextButton = rootView.findViewById(R.id.ibRecordNext);
        flipButton = rootView.findViewById(R.id.ibRecordFlip);
        shotButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        flipButton.setOnClickListener(this);
        rootView.findViewById(R.id.ibRecordClose).setOnClickListener(this);
        // With a single camera the button is hidden but keeps its space in the layout.
        flipButton.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.INVISIBLE);
        updateControls();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is opened on every resume and released on every pause, so it is not held
        // while the fragment is paused.
        openCamera();
    }

    @Override
    public void onPause() {
        // Stopping first posts the close of any open segment, so that segment is counted before
        // the camera goes.
        stopRecording();
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        mainHandler.removeCallbacksAndMessages(null);
        // Quit after the queued work (a segment being closed, a join) is done.
        workThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ibRecordShot) {
            if (recording) {
                stopRecording();
            } else {
                startRecording();
            }
        } else if (id == R.id.ibRecordDelete) {
            // Deleting is refused while recording or joining, so the segment list does not change
            // while the work thread is using it.
            if (!recording && !merging) {
                recordModel.deleteSegment();
                updateControls();
            }
        } else if (id == R.id.ibRecordNext) {
            // Next also works while recording, because finishRecording stops the current segment
            // first.
            finishRecording();
        } else if (id == R.id.ibRecordFlip) {
            if (!recording && Camera.getNumberOfCameras() > 1) {
                releaseCamera();
                // Cycles through the cameras; with two, 0 → 1 → 0.
                cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
                openCamera();
            }
        } else if (id == R.id.ibRecordClose) {
            stopRecording();
            onBackEvent();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // The camera may already be open from onResume; startPreview needs both camera and
        // surface, so whichever of the two arrives last starts it.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Runs on the main thread; the frame is encoded on the work thread, and dropped while the
     * previous one is still being encoded.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // compareAndSet claims the single encoding slot; if the slot is taken the frame is
        // skipped.
        if (!recording || data == null || !frameBusy.compareAndSet(false, true)) {
            return;
        }
        // The timestamp is taken on arrival, in microseconds from the segment start, e.g. 1500000
        // for a frame 1.5 s in, so encoding delay does not shift it.
        final long timestamp = (System.currentTimeMillis() - segmentStart) * 1000L;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    recordFrame(data, timestamp);
                } finally {
                    // Released in finally so that an exception while encoding cannot leave every
                    // later frame dropped.
                    frameBusy.set(false);
                }
            }
        });
    }

    //#region Camera
    private void openCamera() {
        // Returns when the camera is already open or the device has none; the toast appears only
        // in the no-camera case and only while attached.
        if (camera != null || Camera.getNumberOfCameras() == 0) {
            if (Camera.getNumberOfCameras() == 0 && isAdded()) {
                Toast.makeText(getContext(), R.string.record_no_camera, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters params = camera.getParameters();
            Camera.Size size = pickPreviewSize(params.getSupportedPreviewSizes());
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
            }
            params.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            camera.setParameters(params);
            // Reads back the size actually applied, since the driver may adjust the requested one;
            // the filter and the frame buffer use these numbers.
            Camera.Size used = camera.getParameters().getPreviewSize();
            previewWidth = used.width;
            previewHeight = used.height;

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // The screen is portrait: the front camera's preview is mirrored by the system, so it
            // turns the other way.
            camera.setDisplayOrientation(front ? (360 - info.orientation) % 360 : info.orientation);
            // The filter is fixed per camera and copied into each segment when recording starts;
            // flipping is allowed between segments but not during one.
            cameraFilter = buildFilter(info.orientation, front);
            camera.setPreviewCallback(this);
            startPreview();
        } catch (Exception e) {
            LogHelper.writeLogError(TAG, "camera: " + e.getMessage());
            // Any failure leaves camera null, which startRecording checks before it records.
            releaseCamera();
        }
    }

    private void startPreview() {
        if (camera != null && surfaceHolder != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (Exception e) {
                LogHelper.writeLogError(TAG, "preview: " + e.getMessage());
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is removed first so that no frame arrives after release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** The landscape size nearest to 640x480, which is enough for the 486x864 output. */
    private static Camera.Size pickPreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Compares pixel areas: if 640x480 and 1280x720 are offered, |307200 - 307200| = 0
                // beats 614400, so 640x480 wins; on a tie the earlier size stays.
                if (best == null || Math.abs(size.width * size.height - 640 * 480) < Math.abs(best.width * best.height - 640 * 480)) {
                    best = size;
                }
            }
        }
        // Null when the camera lists no sizes, and the camera's default preview size then stays.
        return best;
    }

    /**
     * FFmpeg filter turning a camera frame upright (mirrored for the front camera, as previewed),
     * cut to 9:16 and scaled to the record size, in BGR for the recorder.
     */
    private static String buildFilter(int orientation, boolean front) {
        String rotate;
        switch (orientation) {
            // Any orientation other than 90, 180 or 270 leaves the frame unrotated.
            case 90:
                rotate = "transpose=clock,";
                break;
            case 180:
                rotate = "hflip,vflip,";
                break;
            case 270:
                rotate = "transpose=cclock,";
                break;
            default:
                rotate = "";
                break;
        }
        return rotate + (front ? "hflip," : "")
                + "crop=min(iw\\,ih*9/16):min(ih\\,iw*16/9),"
                + "scale=" + RecordModel.WIDTH + ":" + RecordModel.HEIGHT + ",format=bgr24";
    }
    //#endregion

    //#region Recording
    private boolean isMusicMode() {
        // Music mode needs both the mode and a track path; the mode without a path records the
        // microphone.
        return recordModel.shotMode == RecordModel.ShotMode.music
                && !StringUtils.IsNullOrWhiteSpace(recordModel.currentMusic.music_path);
    }

    /**
     * Closed segments' total plus the running one, in ms; stopRecording adds each segment's
     * milliseconds to totalSecond.
     */
    private long recordedMillis() {
        long current = recording ? System.currentTimeMillis() - segmentStart : 0;
        return (long) recordModel.totalSecond + current;
    }

    private void startRecording() {
        // Refuses to start once the limit is reached, so the bar cannot run past MAX_NORMAL.
        if (recording || merging || camera == null || recordedMillis() >= RecordModel.MAX_NORMAL) {
            return;
        }
        // Created here and handed to the work thread, so the segment field and the recorder refer
        // to the same object.
        final RecordModel.Segment newSegment = recordModel.newSegment();
        newSegment.speed = RecordModel.Speed.normal;
        final boolean withMicrophone = !isMusicMode();
        // Copied into finals so that the work thread uses the camera values of this moment, not
        // values from a later reopen.
        final int width = previewWidth;
        final int height = previewHeight;
        final String filter = cameraFilter;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                openSegment(newSegment, width, height, filter, withMicrophone);
            }
        });
        // Set after openSegment is posted; frames that arrive before the recorder is open find
        // recorder null and are skipped in recordFrame.
        segment = newSegment;
        segmentStart = System.currentTimeMillis();
        recording = true;
        if (withMicrophone) {
            // Microphone and track exclude each other: with a track, the segment's recorder has no
            // audio channels.
            startMicrophone();
        } else {
            playMusic();
        }
        shotButton.setImageResource(android.R.drawable.ic_media_pause);
        mainHandler.post(tick);
    }

    private void stopRecording() {
        if (!recording) {
            return;
        }
        // Cleared first so that the audio loop ends and tick stops before the segment is measured.
        recording = false;
        mainHandler.removeCallbacks(tick);
        long millis = System.currentTimeMillis() - segmentStart;
        final RecordModel.Segment closing = segment;
        // The length is wall-clock time, e.g. 3200 ms from start to stop, and it is added to
        // totalSecond at once, although the file is closed later on the work thread.
        closing.second = millis;
        closing.videoSecond = millis;
        recordModel.totalSecond += millis;
        segment = null;

        if (audioThread != null) {
            try {
                // Waiting for the audio thread ensures that no samples are written after
                // closeSegment is posted.
                audioThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            audioThread = null;
        }
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            // Paused, not stopped: the next segment seeks to the new total and resumes playback.
            musicPlayer.pause();
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted after any frames already queued, so the segment closes only after them.
                closeSegment(closing);
            }
        });
        if (shotButton != null) {
            shotButton.setImageResource(android.R.drawable.ic_media_play);
        }
        updateControls();
    }

    /** Stops recording, then joins the segments and hands the model on. */
    private void finishRecording() {
        stopRecording();
        // Nothing is joined below MIN_RECORD, and a second Next during a join is ignored.
        if (merging || recordModel.totalSecond < RecordModel.MIN_RECORD) {
            return;
        }
        merging = true;
        updateControls();
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);
        // Posted behind closeSegment for the last segment, so every segment is closed and flagged
        // before the join reads them.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean joined = joinSegments();
                // The result goes back to the main thread because the UI and merging belong to
                // that thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        merging = false;
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        updateControls();
                        if (!joined) {
                            // A fragment detached during the join skips only the toast; on success
                            // the listener is still called.
                            if (isAdded()) {
                                Toast.makeText(getContext(), R.string.record_failed, Toast.LENGTH_SHORT).show();
                            }
                        } else if (recordListener != null) {
                            recordListener.finish(recordModel);
                        }
                    }
                });
            }
        });
    }

    /** Work thread: opens the segment's recorder and the filter for the camera frames. */
    private void openSegment(RecordModel.Segment newSegment, int width, int height, String filter, boolean withMicrophone) {
        synchronized (recorderLock) {
            try {
                // The filter's input is the raw NV21 preview at the camera's size; its output is
                // set by the filter string.
                frameFilter = new FFmpegFrameFilter(filter, width, height);
                frameFilter.setPixelFormat(avutil.AV_PIX_FMT_NV21);
                frameFilter.start();
                // One frame reused for every preview of the segment; recordFrame copies each
                // incoming byte array into it.
                cameraFrame = new Frame(width, height, Frame.DEPTH_UBYTE, 2);

                recorder = RecordModel.initFrameRecorder(newSegment.videoPath, RecordModel.HEIGHT, RecordModel.WIDTH);
                if (!withMicrophone) {
                    // With a track the segment gets no audio stream, so the join finds only video
                    // frames in it.
                    recorder.setAudioChannels(0);
                }
                recorder.start();
            } catch (Exception e) {
                LogHelper.writeLogError(TAG, "open segment: " + e.getMessage());
                // On failure recorder stays null, so frames and samples are dropped and
                // closeSegment marks the segment as not written, which the join then skips.
                releaseRecorder();
            }
        }
    }

    /** Work thread: camera frame (NV21) → filter → recorder, at its time in the segment. */
    private void recordFrame(byte[] data, long timestamp) {
        synchronized (recorderLock) {
            if (recorder == null || frameFilter == null) {
                return;
            }
            try {
                ByteBuffer buffer = (ByteBuffer) cameraFrame.image[0];
                buffer.clear();
                // Copies at most the buffer's capacity, so a larger preview array is cut rather
                // than overflowing.
                buffer.put(data, 0, Math.min(data.length, buffer.capacity()));
                frameFilter.push(cameraFrame);
                Frame filtered;
                while ((filtered = frameFilter.pull()) != null) {
                    // Timestamps only move forward: a frame that is not ahead of the recorder's
                    // clock keeps the recorder's own timestamp.
                    if (timestamp > recorder.getTimestamp()) {
                        recorder.setTimestamp(timestamp);
                    }
                    recorder.record(filtered);
                }
            } catch (Exception e) {
                LogHelper.writeLogError(TAG, "record frame: " + e.getMessage());
            }
        }
    }

    /** Work thread: closes the segment's file; it counts once closed. */
    private void closeSegment(RecordModel.Segment closing) {
        synchronized (recorderLock) {
            // A segment whose recorder never opened is flagged false, so joinSegments leaves it
            // out.
            boolean written = recorder != null;
            releaseRecorder();
            // The flags are set after release, so a segment is flagged only once its file is
            // closed.
            closing.isVideoSync.set(written);
            closing.isAudioSync.set(written);
        }
    }

    private void releaseRecorder() {
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
            }
        } catch (Exception e) {
            LogHelper.writeLogError(TAG, "close recorder: " + e.getMessage());
        }
        try {
            if (frameFilter != null) {
                frameFilter.stop();
                frameFilter.release();
            }
        } catch (Exception e) {
            LogHelper.writeLogError(TAG, "close filter: " + e.getMessage());
        }
        // Nulled even when stop or release failed, so the next segment starts fresh.
        recorder = null;
        frameFilter = null;
    }

    /** Reads the microphone into the open recorder until recording stops. */
    private void startMicrophone() {
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // At least 4096 bytes, i.e. 2048 16-bit samples per read.
                int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
                AudioRecord audioRecord;
                try {
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    audioRecord.startRecording();
                } catch (Exception e) {
                    LogHelper.writeLogError(TAG, "microphone: " + e.getMessage());
                    return;
                }
                short[] samples = new short[bufferSize / 2];
                long written = 0;
                while (recording) {
                    int count = audioRecord.read(samples, 0, samples.length);
                    // Never ahead of the clock: a source that answers at once (an emulated one)
                    // would otherwise fill the segment with far more sound than picture.
                    long due = (System.currentTimeMillis() - segmentStart) * SAMPLE_RATE / 1000 - written;
                    // Example: 500 ms into the segment 22050 samples are due, so with 20000
                    // already written a read of 4096 is cut to 2050.
                    if (count > due) {
                        // Clamped to zero when the loop is ahead, and the thread sleeps 10 ms
                        // before reading again; the samples that were cut off are discarded.
                        count = (int) Math.max(0, due);
                        SystemClock.sleep(10);
                    }
                    if (count > 0) {
                        written += count;
                        synchronized (recorderLock) {
                            try {
                                // Null before openSegment has run or after it failed; samples read
                                // in that state are lost.
                                if (recorder != null) {
                                    recorder.recordSamples(SAMPLE_RATE, 1, ShortBuffer.wrap(samples, 0, count));
                                }
                            } catch (Exception e) {
                                LogHelper.writeLogError(TAG, "record samples: " + e.getMessage());
                            }
                        }
                    }
                }
                audioRecord.stop();
                audioRecord.release();
            }
        }, TAG + "-audio");
        audioThread.start();
    }

    /** Plays the track from where the recording has got to. */
    private void playMusic() {
        try {
            if (musicPlayer == null) {
                musicPlayer = new MediaPlayer();
                musicPlayer.setDataSource(recordModel.currentMusic.music_path);
                musicPlayer.prepare();
            }
            // Seeks by the recorded total, e.g. to 4000 ms after 4000 ms of earlier segments, so
            // track and picture line up.
            musicPlayer.seekTo((int) recordModel.totalSecond);
            musicPlayer.start();
        } catch (Exception e) {
            LogHelper.writeLogError(TAG, "music: " + e.getMessage());
        }
    }

    /**
     * Work thread: writes the segments one after another into a new video file (no audio track)
     * and, with the microphone, an AAC file, adding one FrameInfo per frame. Fills the model's
     * paths, lengths and, for a track, its music.
     */
    private boolean joinSegments() {
        String videoOut = recordModel.getTempFile(".mp4");
        // An empty audioOut marks music mode, in which no audio file is written.
        String audioOut = isMusicMode() ? "" : recordModel.getTempFile(".aac");
        FFmpegFrameRecorder video = null;
        FFmpegFrameRecorder audio = null;
        recordModel.getFrameInfoList().clear();
        long offset = 0;
        try {
            video = RecordModel.initFrameRecorder(videoOut, RecordModel.HEIGHT, RecordModel.WIDTH);
            // The joined video carries no audio; sound is either in the separate AAC file or comes
            // from the track.
            video.setAudioChannels(0);
            video.start();
            if (!audioOut.isEmpty()) {
                // Mono ADTS-framed AAC at SAMPLE_RATE.
                audio = new FFmpegFrameRecorder(audioOut, 1);
                audio.setFormat("adts");
                audio.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
                audio.setSampleRate(SAMPLE_RATE);
                audio.setAudioBitrate(128000);
                audio.start();
            }
            for (RecordModel.Segment part : recordModel.segments) {
                // Deleted segments and segments never written because their recorder failed to
                // open are skipped.
                if (part.isDelete.get() || !part.isVideoSync.get()) {
                    continue;
                }
                FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(part.videoPath);
                grabber.start();
                long end = 0;
                Frame frame;
                while ((frame = grabber.grab()) != null) {
                    if (frame.image != null) {
                        // Each frame's time is shifted by the lengths of the segments before it.
                        long timestamp = offset + grabber.getTimestamp();
                        if (timestamp > video.getTimestamp()) {
                            video.setTimestamp(timestamp);
                        }
                        video.record(frame);
                        RecordModel.FrameInfo info = recordModel.newFrameInfo();
                        info.filter = RecordModel.VideoFilter.normal;
                        info.timeStamp = timestamp;
                        recordModel.setFrameInfo(info);
                        // end holds the segment's last video frame time; with a 33333 µs frame, a
                        // segment ending at 2966667 moves offset from 0 to 3000000, so the next
                        // segment starts at 3 s.
                        end = Math.max(end, grabber.getTimestamp());
                    } else if (frame.samples != null && audio != null) {
                        audio.record(frame);
                    }
                }
                grabber.stop();
                grabber.release();
                // The next segment starts one frame after this one's last frame.
                offset += end + FRAME_MICROS;
            }
            video.stop();
            video.release();
            video = null;
            if (audio != null) {
                audio.stop();
                audio.release();
                audio = null;
            }
        } catch (Exception e) {
            // Any failure deletes both outputs and leaves the model's paths untouched, so a later
            // Next can try again.
            LogHelper.writeLogError(TAG, "join: " + e.getMessage());
            closeQuietly(video);
            closeQuietly(audio);
            new File(videoOut).delete();
            if (!audioOut.isEmpty()) {
                new File(audioOut).delete();
            }
            return false;
        }

        recordModel.videoPath = videoOut;
        recordModel.audioPath = audioOut;
        // offset is in microseconds, so videoSecond is in milliseconds: 3000000 gives 3000.
        recordModel.videoSecond = offset / 1000f;
        recordModel.videoWidth = RecordModel.WIDTH;
        recordModel.videoHeight = RecordModel.HEIGHT;
        // With a track, the model's music starts at 0 with its length read from the file, and the
        // preview plays the track instead of a recorded audio file.
        if (isMusicMode()) {
            recordModel.editMusic = recordModel.currentMusic.copy();
            recordModel.editMusic.musicSeek = 0;
            recordModel.editMusic.musicTotalSec = RecordModel.getTimestamp(TAG, recordModel.editMusic.music_path);
            recordModel.previewAudioPath = recordModel.editMusic.music_path;
            recordModel.previewAudioSeek = 0;
        }
        return true;
    }

    private static void closeQuietly(FFmpegFrameRecorder recorder) {
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception e) {
                LogHelper.writeLogError(TAG, "release: " + e.getMessage());
            }
        }
    }
    //#endregion

    private void updateControls() {
        if (timeBar == null) {
            return;
        }
        // The bar and button states follow recording, merging and the model, so this is called
        // after every change to any of them.
        timeBar.setProgress((int) recordedMillis());
        boolean idle = !recording && !merging;
        // Delete needs at least one segment counted by the model.
        deleteButton.setEnabled(idle && recordModel.segmentCnt > 0);
        nextButton.setEnabled(idle && recordModel.totalSecond >= RecordModel.MIN_RECORD);
        flipButton.setEnabled(idle);
        // The shot button stays usable while recording so that it can stop the recording.
        shotButton.setEnabled(!merging);
    }
}
