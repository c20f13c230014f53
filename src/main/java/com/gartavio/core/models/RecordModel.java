/*
 * Holds the state of one recording session (title and tags, final video and audio paths, an
 * ordered list of recorded segments and per-frame filter info) and saves it as JSON in a data.json
 * file under the app's cache temp directory. newSegment adds segments with fresh temp file paths,
 * deleteSegment removes the newest one, and clear wipes everything. setTemp saves the model, and
 * getTemp restores it and sets reload to say whether the saved segments can still be used. Static
 * helpers build cache or external directories, read media duration and set up an mp4 FFmpeg
 * recorder whose frame rate depends on the chosen Speed. segmentCnt and segments must stay in
 * step, because deleteSegment indexes the list by the counter.
 */
package com.gartavio.core.models;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.models.usersModel.Login;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.bytedeco.javacv.FFmpegFrameRecorder;

public class RecordModel {
    public static final String TAG = "RecordModel";
    public static final int BUFFER_SIZE = 419904;
    public static final int WIDTH = 486;
    public static final int HEIGHT = 864;
    public static final int FRAME_RATE = 30;
    public static final int MOMENT_REPEAT = 4;
    public static final float MAX_MOMENT = 2000f;
    public static final float MIN_RECORD = 3000f;
    public static final float _MAX_NORMAL = 15000f;
    public static final float _MAX_NORMAL_ADMIN = 60000f;
    /**
     * Shared by every instance. It starts at the non-admin limit until setConfig runs.
     */
    public static float MAX_NORMAL = _MAX_NORMAL;
    public static HashTag tempCrew;

    /**
     * An admin login gets the 60000 limit, and a null or non-admin login gets 15000. Each call
     * overwrites the choice made by the previous one.
     */
    public static void setConfig(Login login) {
        if (login != null && login.admin) {
            MAX_NORMAL = _MAX_NORMAL_ADMIN;
        } else {
            MAX_NORMAL = _MAX_NORMAL;
        }
    }

    /**
     * Returns a fresh model with reload false when data.json is missing, unreadable or blank,
     * since readFromFile then yields an empty string. Otherwise the saved model is used. reload
     * becomes true only when the mode is not trim, there is at least one segment, and every
     * segment marked video-synced still has its video file. For example, two segments where the
     * second is synced but its mp4 is gone give reload false. In trim mode, reload keeps whatever
     * value deserialization left.
     */
    public static RecordModel getTemp(Context context) {
        RecordModel tempModel = new RecordModel();
        tempModel.setContext(context);
        String datafileString = readFromFile(tempModel.getTempData());
        if (StringUtils.IsNullOrWhiteSpace(datafileString)) {
            tempModel.reload = false;
        } else {
            Gson gSon = StringUtils.CreateGsonBuilder();
            tempModel = gSon.fromJson(datafileString, RecordModel.class);
            // Gson builds a new object, so the context must be set again before any path method
            // runs.
            tempModel.setContext(context);
            if (tempModel.shotMode != ShotMode.trim) {
                tempModel.reload = true;
                if (tempModel.segments.isEmpty()) {
                    tempModel.reload = false;
                } else {
                    for (Segment s : tempModel.segments) {
                        if (s.isVideoSync.get() && !new File(s.videoPath).exists()) {
                            tempModel.reload = false;
                        }
                    }
                }
            }
        }
        return tempModel;
    }

    /**
     * The old data.json is always deleted first. If any video-synced segment has lost its file,
     * the method returns without writing, so a later getTemp finds no saved state. Write failures
     * are logged and swallowed.
     */
    public static void setTemp(RecordModel tempModel) {
        String outputFilePath = tempModel.getTempData();
        new File(outputFilePath).delete();
        for (Segment s : tempModel.segments) {
            if (s.isVideoSync.get() && !new File(s.videoPath).exists()) {
                return;
            }
        }
        Gson gSon = StringUtils.CreateGsonBuilder();
        String tempData = gSon.toJson(tempModel);
        try {
            File file = new File(outputFilePath);
            FileOutputStream stream = new FileOutputStream(file);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream);
            outputStreamWriter.write(tempData);
            outputStreamWriter.close();
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the source cannot be opened or the value is missing or not a number, because
     * every exception is caught. text only labels the log line.
     */
    public static long getTimestamp(String text, String filePath) {
        long timestamp = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            // metadata key 9 is the duration in milliseconds
            String sDate = retriever.extractMetadata(9);
            timestamp = Long.parseLong(sDate);
            retriever.release();
            LogHelper.writeLogInfo(TAG, text + " " + filePath + ", timestamp " + timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Joins the file's lines with their line breaks dropped. Any IOException, including a missing
     * file, yields an empty string rather than a partial one.
     */
    private static String readFromFile(String outputFilePath) {
        String ret = "";
        try {
            File file = new File(outputFilePath);
            InputStream inputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();
            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }
            inputStream.close();
            ret = stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static FFmpegFrameRecorder initFrameRecorder(String outputFile, int frameHeight, int frameWidth) {
        return initFrameRecorder(outputFile, frameHeight, frameWidth, Speed.normal);
    }

    /**
     * The frame rate is FRAME_RATE divided by the speed value, then truncated. slow (2.0) gives
     * 15, verySlow (2.75) gives 30 / 2.75 = 10.9, so 10, and veryFast (0.25) gives 120. The
     * parameters arrive height first, but the recorder constructor takes width first.
     */
    public static FFmpegFrameRecorder initFrameRecorder(String outputFile, int frameHeight, int frameWidth, Speed speed) {
        double videoQuality = 20;
        int frameRate = FRAME_RATE;
        double sampleRate = 44100;
        int framesPerSecond = (int) (frameRate / speed.getValue());
        int audioChannels = 1;
        LogHelper.writeLogInfo(TAG, "FrameRate " +  framesPerSecond);
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(outputFile, frameWidth, frameHeight, audioChannels);
        recorder.setFormat("mp4");
        recorder.setFrameRate(framesPerSecond);
        recorder.setVideoCodec(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264);
        recorder.setVideoQuality(videoQuality);
        // One key frame every MOMENT_REPEAT seconds' worth of frames; at normal speed that is 30 ×
        // 4 = 120 frames.
        int keyFrameInterval = framesPerSecond * MOMENT_REPEAT;
        recorder.setGopSize(keyFrameInterval);
        recorder.setVideoOption("profile", "baseline");
        recorder.setVideoOption("preset", "ultrafast");
        recorder.setVideoOption("r", "30");
        recorder.setSampleRate((int) sampleRate);
        recorder.setAudioCodec(86018);
        recorder.setAudioQuality(15);
        return recorder;
    }

    @Expose
    public java.lang.String title = "";
    @Expose
    public java.util.List<HashTag> hashTags = new ArrayList<>();
    @Expose
    public java.util.List<CustomerTag> customerTag = new ArrayList<>();
    @Expose
    public java.lang.String cardUrl;
    @Expose
    public java.lang.String cardTooltip;

    @Expose
    public java.lang.String videoPath = "";
    @Expose
    public java.lang.String audioPath = "";
    @Expose
    public float audioVolume = 1.0f;
    @Expose
    public float totalSecond;

    @Expose
    public int videoWidth;
    @Expose
    public int videoHeight;

    @Expose
    public java.lang.String imagePath = "";
    @Expose
    public java.lang.String previewAudioPath = "";
    @Expose
    public long previewAudioSeek = 0;
    @Expose
    public float previewAudioVolume = 1.0f;

    @Expose
    public AtomicLong lastSecond = new AtomicLong(0);
    @Expose
    public boolean isMinOver = false;
    @Expose
    public java.util.List<Segment> segments = new ArrayList<>();
    @Expose
    public int segmentCnt;
    @Expose
    public int baseSelectFilter = 0;
    @Expose
    public float videoSecond;
    @Expose
    public boolean scaleCenter = false;
    public boolean reload = false;
    public boolean upload = false;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The counter is raised before use, so the first segment is number 1. All four file names
     * share one millisecond timestamp and differ only by extension. createTempDir also makes sure
     * the temp directory exists.
     */
    public Segment newSegment() {
        segmentCnt++;
        Segment segment = new Segment();
        segment.segmentNo = segmentCnt;
        segment.fixName = String.valueOf(System.currentTimeMillis());
        segment.videoPath = createTempDir(context, Directory.temp) + segment.fixName + ".mp4";
        segment.audioPath = createTempDir(context, Directory.temp) + segment.fixName + ".aac";
        segment.audioPathRaw = createTempDir(context, Directory.temp) + segment.fixName + ".raw";
        segment.audioPathWav = createTempDir(context, Directory.temp) + segment.fixName + ".wav";
        segments.add(segment);
        return segment;
    }

    /**
     * Removes the newest segment and relies on segmentCnt equalling segments.size(): with 3
     * segments the counter drops to 2 and index 2 is removed. If the list is shorter than the
     * lowered counter, only the counter changes. isDelete is set before the files go, so other
     * holders of the same Segment object can see it. Files are deleted only for the sides whose
     * sync flag is set, and the segment's seconds are taken off totalSecond.
     */
    public void deleteSegment() {
        if (segmentCnt > 0) {
            segmentCnt--;
            if (segments.size() > segmentCnt) {
                Segment segment = segments.get(segmentCnt);
                segment.isDelete.set(true);
                if (segment.isVideoSync.get()) {
                    new File(segment.videoPath).delete();
                }
                if (segment.isAudioSync.get()) {
                    new File(segment.audioPath).delete();
                    new File(segment.audioPathRaw).delete();
                    new File(segment.audioPathWav).delete();
                }
                segments.remove(segmentCnt);
                totalSecond -= segment.second;
            }
        }
    }

    public void deleteFinalFile() {
        new File(videoPath).delete();
        videoPath = "";
    }

    /**
     * Deletes the final video and audio and every segment's files, and empties the frame info.
     * segmentCnt is reset to 0.
     */
    public void clear() {
        // Segment files are deleted only where the matching sync flag is set. Title, tags and
        // music fields are left untouched.
        isMinOver = false;
        totalSecond = 0;
        videoSecond = 0;
        lastSecond.set(0);
        getFrameInfoList().clear();
        new File(videoPath).delete();
        new File(audioPath).delete();
        for (Segment segment : segments) {
            segment.isDelete.set(true);
            if (segment.isVideoSync.get()) {
                new File(segment.videoPath).delete();
            }
            if (segment.isAudioSync.get()) {
                new File(segment.audioPath).delete();
                new File(segment.audioPathRaw).delete();
                new File(segment.audioPathWav).delete();
            }
        }
        segments.clear();
        segmentCnt = 0;
    }

    /**
     * True for an empty segment list. Stops at the first segment that lacks either its video or
     * its audio flag.
     */
    public boolean isSync() {
        boolean isSync = true;
        for (RecordModel.Segment segment : segments) {
            if (!(segment.isVideoSync.get() && segment.isAudioSync.get())) {
                isSync = false;
                break;
            }
        }
        return isSync;
    }

    public String getTempDir() {
        return createTempDir(context, Directory.temp);
    }

    public String getTempDir(Directory directory) {
        return createTempDir(context, directory);
    }

    public String getTempFile(String suffix) {
        return createTempDir(context, Directory.temp) + String.valueOf(System.currentTimeMillis()) + suffix;
    }

    public String getTempFile(Directory directory, String suffix) {
        return createTempDir(context, directory) + String.valueOf(System.currentTimeMillis()) + suffix;
    }

    /**
     * Deletes the files directly inside the temp directory, data.json included, so saved state is
     * lost too. File.delete does not remove non-empty subdirectories, so those stay.
     */
    public void removeTempDir() {
        File f = new File(getTempDir());
        if(f.isDirectory()) {
            for(File c : f.listFiles()) {
                c.delete();
            }
        }
    }

    public void removeTempDir(Directory directory) {
        File f = new File(createTempDir(context, directory));
        if(f.isDirectory()) {
            for(File c : f.listFiles()) {
                c.delete();
            }
        }
    }

    private String getTempData() {
        return createTempDir(context, Directory.temp) + "data.json";
    }

    /**
     * The share directory goes under the app's external files area. Every other value becomes a
     * subdirectory of the cache directory named after the enum constant. The returned path always
     * ends with a slash so callers can append a file name directly, and missing directories are
     * created.
     */
    public static String createTempDir(Context context, Directory directory) {
        String path;
        if (directory == Directory.share) {
            path = context.getExternalFilesDir(directory.toString()).getAbsolutePath() + "/";
        } else {
            path = context.getCacheDir().getAbsolutePath();
            path += "/" + directory.toString() + "/";
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    private Context context;

    public enum Directory {
        temp, cache, library, upload, download, share
    }

    public enum ShotMode {
        @SerializedName("0") normal(0), @SerializedName("1") moment(1), @SerializedName("2") music(2), @SerializedName("3") trim(3), @SerializedName("4") live(4);
        private final int value;
        public int getValue() { return value; }
        ShotMode(final int newValue) {
            value = newValue;
        }
    }

    /**
     * The value divides FRAME_RATE in initFrameRecorder, so values above 1 lower the recording
     * frame rate and values below 1 raise it.
     */
    public enum Speed {
        @SerializedName("2.75") verySlow(2.75F), @SerializedName("2.0") slow(2.0F), @SerializedName("1.0") normal(1.0F), @SerializedName("0.5") fast(0.5F), @SerializedName("0.25") veryFast(0.25F);
        private float value;
        Speed(float value) {
            this.value = value;
        }
        public float getValue() {
            return value;
        }
    }

    public enum VideoFilter {
        @SerializedName("0") normal(0),@SerializedName("1") glitch(1),@SerializedName("2") glitchShake(2), @SerializedName("3") soul(3), @SerializedName("4") shake(4);
        private final int value;
        public int getValue() { return value; }
        VideoFilter(final int newValue) {
            value = newValue;
        }
    }

    /**
     * An inner class, so each instance belongs to a RecordModel. The three flags are atomics, so
     * they can be read and set from other threads.
     */
    public class Segment {
        @Expose
        public int segmentNo;
        @Expose
        public String fixName;
        @Expose
        public String videoPath;
        @Expose
        public String audioPath;
        @Expose
        public String audioPathRaw;
        @Expose
        public String audioPathWav;
        @Expose
        public float videoSecond;
        @Expose
        public float second;
        @Expose
        public Speed speed;
        @Expose
        public AtomicBoolean isVideoSync = new AtomicBoolean(false);
        @Expose
        public AtomicBoolean isAudioSync = new AtomicBoolean(false);
        @Expose
        public AtomicBoolean isDelete = new AtomicBoolean(false);
    }

    @Expose
    public ShotMode shotMode = ShotMode.normal;

    /**
     * Copies each entry through FrameInfo.copy, so edits to the returned list's entries do not
     * touch the model's list.
     */
    public ArrayList<FrameInfo> copyFrameInfoList() {
        ArrayList<FrameInfo> newList = new ArrayList<>();
        for (FrameInfo f : frameInfoList) {
            newList.add(f.copy());
        }
        return newList;
    }

    public class FrameInfo {
        @Expose
        public VideoFilter filter;
        @Expose
        public long timeStamp;
        public int frameNumber = 0;
        @Expose
        public float scale = 1.0f;

        public FrameInfo copy() {
            FrameInfo newInfo = new FrameInfo();
            newInfo.filter = this.filter;
            newInfo.timeStamp = this.timeStamp;
            newInfo.scale = this.scale;
            return newInfo;
        }
    }

    @Expose
    private ArrayList<FrameInfo> frameInfoList = new ArrayList<>();

    @Expose
    public Download currentMusic = new Download();

    @Expose
    public Download editMusic = new Download();

    /**
     * Returns the live list, not a copy; clear empties it through this getter.
     */
    public ArrayList<FrameInfo> getFrameInfoList() {
        return frameInfoList;
    }

    /**
     * FrameInfo is an inner class, so this supplies the enclosing model that an outside caller
     * would otherwise have to provide.
     */
    public FrameInfo newFrameInfo() {
        return new FrameInfo();
    }

    public int getFrameInfoSize() {
        return frameInfoList.size();
    }

    /**
     * An empty list gives null. An index at or past the end falls back to the last entry, so with
     * size 3, index 5 returns entry 2. A negative index still throws IndexOutOfBoundsException.
     */
    public FrameInfo getFrameInfo(int index) {
        return frameInfoList.isEmpty()?null:(frameInfoList.size() <= index)?frameInfoList.get(frameInfoList.size() - 1):frameInfoList.get(index);
    }

    /**
     * Appends rather than replaces, so the list grows in call order.
     */
    public void setFrameInfo(FrameInfo frameInfo) {
        frameInfoList.add(frameInfo);
    }
}
