/*
 * Turns a recorded clip into a posted story as a foreground service. onStartCommand reads a JSON
 * RecordModel and intent extras, then a background thread re-renders each frame through its
 * filter, muxes the prepared audio in, re-encodes the result with FFmpeg, uploads the file to
 * Azure blob storage and posts the story with a thumbnail through the API client. Audio work runs
 * in parallel through AudioEditor callbacks started by cropMusic and mixAudio; they share
 * audioSourcePath and the audioProcessed flag with the render thread, and muxTracks waits on that
 * flag before reading the path. Control passes from the render thread to FFmpeg callbacks, then to
 * a new upload thread, then to the API callbacks, where temp directories are removed and
 * foreground ends.
 */
package com.gartavio.core.community.fragment.record;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import gartavio.library.media.AudioEditor;
import gartavio.library.media.callback.AudioFileCallback;
import gartavio.library.media.model.AudioFormat;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.backend.upload.ImageFileBody;
import com.gartavio.core.community.fragment.record.filter.FilterRenderer;
import com.gartavio.core.helper.AnalyticsHelper;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.FileHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.CustomerTag;
import com.gartavio.core.models.HashTag;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.RecordModel;
import com.gartavio.core.models.storyModel.Story;
import com.gartavio.lovely.R;
import com.gartavio.lovely.SplashActivity;
import com.coremedia.iso.boxes.Container;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.gson.Gson;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.BlobContainerPermissions;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

import retrofit.client.Response;

public class RecordUploadService extends Service {
    public static final String TAG = "RecordUploadService";
    /**
     * Channel for the progress notification on Android O and later, created at low importance in
     * onStartCommand before the first startForeground.
     */
    public static final String CHANNEL_02_ID = "channel_02";
    /**
     * Intent extra keys read by onStartCommand; the model itself travels as JSON under the key
     * "RecordModel".
     */
    public static final String HASHTAG = "hashtag";
    public static final String VENDOR_ID = "vendor_id";
    public static final String CATEGORY_ID = "category_id";
    /**
     * Notification id for the final success or failure message. It differs from the foreground id
     * 12, so the message stays after stopForeground(true) removes the progress notification.
     */
    public static final int ID = 100;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Polled by muxTracks, which blocks until it is true. It is set from audio editor callbacks,
     * so every exit of cropMusic and mixAudio must set it or the render thread waits forever.
     */
    private AtomicBoolean audioProcessed = new AtomicBoolean(false);
    /**
     * Built in onStartCommand from the shot mode and used as the last segment of both the blob
     * name and the story's video URL, so the two always match.
     */
    String videoFileName;
    /**
     * Sent with the story; chosen from the shot mode in onStartCommand.
     */
    String taxClassId;
    /**
     * Audio file that muxTracks lays under the video. mixAudio sets it, and an empty value yields
     * a video with no audio track. renderVideo resets it before each run.
     */
    private String audioSourcePath = "";
    String hashTag;
    String categoryId;
    /**
     * Parsed from the start intent. Its videoPath is replaced with the encoded file in
     * encodeVideo, so uploadVideo and uploadStory read the final file, not the recording.
     */
    RecordModel recordModel;
    String vendorId;

    /**
     * Sets up the foreground notification, reads the job's extras and model, then hands all work
     * to a background thread and returns at once, since this method runs on the main thread. A
     * null intent, which START_STICKY delivers on a restart, starts nothing, because there would
     * be no model to render.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        notificationManager = (NotificationManager) getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle(getString(R.string.record_service_title))
                .setContentText(getString(R.string.record_service_content_text))
                .setSmallIcon(R.mipmap.icn_noti);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_02_ID, getString(R.string.service_upload_title), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);

            notificationBuilder.setChannelId(CHANNEL_02_ID);
        }

        // Foreground starts before the long job so the process is kept while rendering and
        // uploading; every later progress update reuses id 12.
        startForeground(12, notificationBuilder.build());

        vendorId     = intent.getStringExtra(VENDOR_ID);
        hashTag      = intent.getStringExtra(HASHTAG);
        categoryId   = intent.getStringExtra(CATEGORY_ID);

        String modelJson = intent.getStringExtra("RecordModel");
        Gson gson = StringUtils.CreateGsonBuilder();
        this.recordModel = gson.fromJson(modelJson, RecordModel.class);
        this.recordModel.setContext(getApplicationContext());
        // For example, shot mode music gives story_music.mp4.
        videoFileName = "story_" + this.recordModel.shotMode.toString() + ".mp4";
        // Shot modes other than trim, moment and music keep 16; those three map to 22, 18 and 19.
        taxClassId = "16";
        switch(this.recordModel.shotMode){
            case trim: taxClassId = "22";
                break;
            case moment: taxClassId = "18";
                break;
            case music: taxClassId = "19";
                break;
        }

        new Thread(new Runnable() {
            public void run() {
                notificationBuilder.setProgress(100, 1, false);
                startForeground(12, notificationBuilder.build());

                renderVideo();
            }
        }).start();

        // START_STICKY lets the system restart the service, which then arrives with the null
        // intent handled above.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts audio preparation, which finishes through callbacks, then re-encodes the recorded
     * video frame by frame with each frame's filter and the optional overlay into a temp file.
     * Last, it waits for the audio in muxTracks and passes the result to encodeVideo. The flag and
     * path are reset first so a value left from a previous run cannot let muxTracks go ahead
     * early.
     */
    private void renderVideo(){
        audioProcessed.set(false);
        audioSourcePath = "";
        cropMusic();

        // Scale for the progress bar. With 150 frame infos it is 200, so progress reaches 75 when
        // all frames are written, leaving 80 to 95 for muxing, upload and the story.
        int progress_10_percent = (int)((recordModel.getFrameInfoSize() / 75f) * 100);

        FilterRenderer afterEffectsFilter = new FilterRenderer(getApplicationContext());
        String resizePath = recordModel.getTempFile(".mp4");
        GPUImage gpuImage = new GPUImage(getApplicationContext());

        final FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(recordModel.videoPath);
        try{
            grabber.start();

            LogHelper.writeLog(TAG, "grabber.getVideoBitrate " + grabber.getVideoBitrate());
            LogHelper.writeLog(TAG, "grabber.getFrameRate " + grabber.getFrameRate());
            LogHelper.writeLog(TAG, "grabber.getAudioBitrate " + grabber.getAudioBitrate());
            LogHelper.writeLog(TAG, "grabber.getSampleRate " + grabber.getSampleRate());
            LogHelper.writeLog(TAG, "grabber.getAudioChannels " + grabber.getAudioChannels());
            LogHelper.writeLog(TAG, "grabber.getLengthInFrames " + grabber.getLengthInFrames());
            LogHelper.writeLog(TAG, "grabber.getPixelFormat " + grabber.getPixelFormat());

            final FFmpegFrameRecorder recorder = RecordModel.initFrameRecorder(
                    resizePath,
                    grabber.getImageHeight(),
                    grabber.getImageWidth()
            );

            recorder.setVideoBitrate(grabber.getVideoBitrate());
            // H.264
            recorder.setVideoCodec(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264);
            recorder.setFrameRate(grabber.getFrameRate());
            recorder.setAudioBitrate(grabber.getAudioBitrate());
            recorder.setSampleRate(grabber.getSampleRate());
            recorder.setAudioChannels(grabber.getAudioChannels());
            // AAC
            recorder.setAudioCodec(86018);
            recorder.start();

            OpenCVFrameConverter.ToIplImage conv = new OpenCVFrameConverter.ToIplImage();
            // One reused 4-channel byte frame that receives each filtered bitmap's pixels. The
            // filtered bitmap must therefore match the grabber's width and height at 4 bytes per
            // pixel.
            Frame yuvImage = new Frame(grabber.getImageWidth(), grabber.getImageHeight(), Frame.DEPTH_UBYTE, 4);

            // Decoded once and laid over every frame when the model has an image path; recycled
            // when the loop ends.
            Bitmap slowOverlayBitmap = null;
            if(!StringUtils.IsNullOrWhiteSpace(recordModel.imagePath))
                slowOverlayBitmap = BitmapFactory.decodeFile(recordModel.imagePath);

            int frameRecordCount = 0;

            while (true) {
                Frame frame = grabber.grabFrame();

                // Stops at the end of input or after as many frames as the model has frame infos.
                // The counter grows by one per pass, so getFrameInfo is only asked for indexes
                // below getFrameInfoSize.
                if (frame == null || recordModel.getFrameInfoSize() == frameRecordCount) {
                    if (slowOverlayBitmap != null) {
                        slowOverlayBitmap.recycle();
                    }

                    grabber.stop();
                    grabber.release();
                    recorder.stop();
                    recorder.release();

                    break;
                }

                RecordModel.FrameInfo frameInfo = recordModel.getFrameInfo(frameRecordCount);
                float time = frameInfo.timeStamp;
                // The recorder's timestamp only moves forward: a frame info time below the current
                // timestamp is ignored and the recorder keeps its own timing.
                if (time > recorder.getTimestamp()) {
                    recorder.setTimestamp((long) time);
                }

                Bitmap bitmapFilter = null;
                Bitmap returnBitmap = null;
                // Frames with no image data, or whose filter matches no case, produce no bitmap
                // and are not recorded, but they still count toward frameRecordCount.
                IplImage image = conv.convert(frame);
                if (image != null) {
                    bitmapFilter = afterEffectsFilter.IplImageToBitmap(image);
                    if (bitmapFilter != null) {
                        switch (frameInfo.filter) {
                            case normal:
                                returnBitmap = afterEffectsFilter.drawingBitmapNormalFilter(gpuImage, bitmapFilter, recordModel.baseSelectFilter, true);
                                break;
                            case glitch:
                                returnBitmap = afterEffectsFilter.drawingBitmapGlitchFilter(gpuImage, bitmapFilter, recordModel.baseSelectFilter, true);
                                break;
                            case glitchShake:
                                returnBitmap = afterEffectsFilter.drawingBitmapGlitchShakeFilter(gpuImage, bitmapFilter, recordModel.baseSelectFilter, true);
                                break;
                            case soul:
                                returnBitmap = afterEffectsFilter.drawingBitmapSoulFilter(gpuImage, bitmapFilter, recordModel.baseSelectFilter, true);
                                break;
                            case shake:
                                returnBitmap = afterEffectsFilter.drawingBitmapShakeFilter(gpuImage, bitmapFilter, recordModel.baseSelectFilter, true);
                                break;
                        }
                    }
                }

                if (returnBitmap != null) {
                    if (slowOverlayBitmap == null) {
                        // position(0) rewinds the buffer so each frame's pixels are written from
                        // the start.
                        returnBitmap.copyPixelsToBuffer(yuvImage.image[0].position(0));
                    } else {
                        // The overlay result is a new bitmap, recycled right after its pixels are
                        // copied.
                        Bitmap slowOverlay = afterEffectsFilter.overlay(returnBitmap, slowOverlayBitmap);
                        slowOverlay.copyPixelsToBuffer(yuvImage.image[0].position(0));
                        slowOverlay.recycle();
                    }

                    recorder.record(yuvImage);
                }

                // Bitmaps are recycled every frame so their native pixel memory does not build up
                // over a long video.
                if (bitmapFilter != null) {
                    bitmapFilter.recycle();
                }

                if (returnBitmap != null) {
                    returnBitmap.recycle();
                }

                frameRecordCount++;
                int progress = (int) (((float) frameRecordCount / progress_10_percent) * 100f);
                LogHelper.writeLogWarn(TAG, "mBuilder.setProgress " + progress);

                // The notification is rebuilt only every fifth frame, which limits notification
                // updates.
                if(frameRecordCount % 5 == 0) {
                    notificationBuilder.setProgress(100, progress, false);
                    startForeground(12, notificationBuilder.build());
                }
            }
        }
        catch (FrameGrabber.Exception | FrameRecorder.Exception e){
            LogHelper.writeLog(TAG, e.getMessage());
            e.printStackTrace();
        }

        // muxTracks blocks until the audio callbacks finish, so the two parallel paths meet on
        // this thread.
        String mergePath = muxTracks(resizePath);
        encodeVideo(mergePath);

        afterEffectsFilter.release();
    }

    /**
     * Cuts the chosen music to the video's length, starting at the preview seek, converts an MP3
     * result to AAC, and passes the file to mixAudio. Without preview music it goes straight to
     * mixAudio with an empty path. Seek and length are in milliseconds.
     */
    private void cropMusic(){
        if(StringUtils.IsNullOrWhiteSpace(recordModel.previewAudioPath)) {
            mixAudio("");
            return;
        }

        String cropPath = recordModel.getTempFile(RecordModel.Directory.temp, recordModel.editMusic.getExtension());

        // Start and end in seconds: for a seek of 65250 and a length of 15000, s is 65.25 and e is
        // 80.25.
        final float s = (float)(recordModel.previewAudioSeek) / 1000;
        final float e = (float)(recordModel.previewAudioSeek + recordModel.videoSecond) / 1000;
        // Millisecond part of each bound, 250 for both in the example.
        long last = (long)((s - (int)s) * 1000);
        long lastEnd = (long)((e - (int)e) * 1000);

        LogHelper.writeLogInfo(TAG, "s " + s + ", e " + e + ", last " + lastEnd);

        // Formatted as minutes:seconds.milliseconds, with minutes taken within the hour; the
        // example gives 01:05.250 to 01:20.250.
        final String start = String.format("%02d:%02d.%03d",
                (long)((s % 3600) / 60),
                (long)(s % 60),
                last);

        final String end = String.format("%02d:%02d.%03d",
                (long)((e % 3600) / 60),
                (long)(e % 60),
                lastEnd);

        File aacFile = new File(recordModel.editMusic.music_path);
        File cropFile = new File(cropPath);
        AudioEditor.with(getApplicationContext())
                .setCallback(new AudioFileCallback() {
                    @Override public void onSuccess(final File convertedFile) {
                        // The crop keeps the source extension. MP3 is converted to AAC because
                        // muxTracks reads the audio as an AAC track.
                        if( recordModel.editMusic.getExtension().equals( ".mp3" )) {
                            AudioEditor.with(getApplicationContext())
                                    .setCallback(new AudioFileCallback() {
                                        @Override
                                        public void onSuccess(final File convertedFile) {
                                            mixAudio(convertedFile.getPath());
                                        }

                                        @Override
                                        public void onFailure(Exception error) {
                                            LogHelper.writeLogError(TAG, "onFailure " + error.getMessage());
                                            audioProcessed.set(true);
                                        }
                                    })
                                    .convert(convertedFile, AudioFormat.AAC, true);
                        }
                        else{
                            mixAudio(convertedFile.getPath());
                        }
                    }

                    @Override public void onFailure(Exception error) {
                        LogHelper.writeLogError(TAG, "onFailure " + error.getMessage());
                        audioProcessed.set(true);
                    }
                })
                .crop(start, end, aacFile, cropFile);
    }

    /**
     * Picks the single audio file for muxTracks. When both the recorded audio and the cropped
     * music exist, they are overlaid at their own volumes; otherwise whichever exists is used as
     * it is. Wherever audioSourcePath is set, it is set before audioProcessed, so muxTracks does
     * not read the path before it is final.
     */
    private void mixAudio(final String cropPreviewAudioPath){
        float volume1 = recordModel.audioVolume;
        float volume2 = recordModel.previewAudioVolume;

        // With neither source, the path stays empty and the video is muxed without audio.
        if(StringUtils.IsNullOrWhiteSpace(recordModel.audioPath) && StringUtils.IsNullOrWhiteSpace(cropPreviewAudioPath)) {
            audioProcessed.set(true);
            return;
        }

        File aacFile1 = new File(recordModel.audioPath);
        File aacFile2 = new File(cropPreviewAudioPath);

        // A missing recorded audio file means the cropped music is used alone. That path may
        // itself be empty, which again gives no audio.
        if(!aacFile1.exists()){
            audioSourcePath = cropPreviewAudioPath;
            audioProcessed.set(true);
            return;
        }

        // Only the recorded audio is used when the cropped music file is absent, including when no
        // music was chosen.
        if(!aacFile2.exists()){
            audioSourcePath = recordModel.audioPath;
            audioProcessed.set(true);
            return;
        }

        String outputFile = recordModel.getTempFile(RecordModel.Directory.temp, ".aac");
        File mixedFile = new File(outputFile);
        AudioEditor.with(getApplicationContext())
                .setCallback(new AudioFileCallback() {
                    @Override public void onSuccess(final File convertedFile) {
                        // The cropped music is deleted after mixing, whatever the outcome. On
                        // failure audioSourcePath stays empty and the video gets no audio.
                        new File(cropPreviewAudioPath).delete();
                        audioSourcePath = convertedFile.getPath();
                        audioProcessed.set(true);
                    }

                    @Override public void onFailure(Exception error) {
                        LogHelper.writeLogError(TAG, "onFailure " + error.getMessage());
                        new File(cropPreviewAudioPath).delete();
                        audioProcessed.set(true);
                    }
                })
                .overlay(aacFile1, volume1, aacFile2, volume2, mixedFile);
    }

    /**
     * Waits for the audio path, takes only the video tracks from the rendered file, and adds the
     * audio cut to the video's length. It writes a new MP4 in the upload directory and deletes the
     * rendered file. Returns the path for the next step: the muxed file, or the unmuxed one after
     * an I/O error.
     */
    private String muxTracks(String videoPath){
        // Polls every half second; an interrupt is logged and the wait goes on.
        while (!audioProcessed.get()){
            try
            {
                Thread.sleep(500);
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        Movie audioVideo;
        String savePath = "";
        savePath = recordModel.getTempFile(RecordModel.Directory.upload, ".mp4");

        List<Track> videoTracks = new LinkedList<>();
        List<Track> audioTracks = new LinkedList<>();
        try{
            audioVideo = MovieCreator.build(videoPath);

            for (Track track : audioVideo.getTracks()){
                // Audio tracks written by the renderer are skipped, so the only audio in the
                // result comes from audioSourcePath.
                if (track.getHandler().equals("vide")){
                    videoTracks.add(track);
                }
            }

            if(!StringUtils.IsNullOrWhiteSpace(audioSourcePath)){
                AACTrackImpl aacTrack = new AACTrackImpl(new FileDataSourceImpl(audioSourcePath));
                // Milliseconds per AAC sample, from the first sample's duration and the timescale:
                // 1024 units at 44100 per second give 23.2, truncated to 23.
                final long musicFramePerSec = (long)(( 1000.0 / ((double) aacTrack.getTrackMetaData().getTimescale()))
                        * (double) (aacTrack.getSampleDurations()[0]));

                long from = 0;
                // Samples covering the video length in milliseconds: 15000 / 23 gives 652, capped
                // at the track's sample count when the audio is shorter.
                long to = (long) (recordModel.videoSecond / musicFramePerSec);
                if(to > aacTrack.getSamples().size()){
                    to = aacTrack.getSamples().size();
                }

                CroppedTrack audioTrack = new CroppedTrack(aacTrack, from, to);
                audioTracks.add(audioTrack);

                LogHelper.writeLog(TAG, "start: " + from + ", end: " + to + ", audioTrack " + audioTrack.getSamples().size());
            }

            LogHelper.writeLog(TAG, "videoTracks " + videoTracks.size());
            LogHelper.writeLog(TAG, "audioTracks " + audioTracks.size());

            Movie resultMovie = new Movie();
            // AppendTrack joins the video tracks into one; the audio track is added only when
            // there is one.
            resultMovie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));

            if (!audioTracks.isEmpty()){
                resultMovie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }

            Container out = new DefaultMp4Builder().build(resultMovie);
            FileChannel fc = new FileOutputStream(new File(savePath)).getChannel();
            out.writeContainer(fc);
            fc.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The rendered file goes on unmuxed, so the upload still has the video.
            new File(savePath).delete();
            return videoPath;
        }

        // The rendered intermediate is deleted once it is muxed.
        new File(videoPath).delete();

        // Only the builder changes here; the startForeground at the top of uploadVideo is what
        // shows 80.
        notificationBuilder.setProgress(100, 80, false);

        return savePath;
    }

    /**
     * Re-encodes the muxed file with the FFmpeg binary to H.264 high profile level 3.2, copying
     * the audio as it is, into a new upload file. In onFinish it switches the model's video path
     * to that file and starts uploadVideo on a new thread. The call returns before encoding ends,
     * and the render thread's work ends with it.
     */
    private void encodeVideo(final String videoPath){
        FFmpeg fFmpeg = FFmpeg.getInstance(getApplicationContext());
        try {
            // The load callbacks are empty; on a device without FFmpeg support the exception is
            // only logged.
            fFmpeg.loadBinary(new com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler() {
                @Override public void onStart() {}
                @Override public void onSuccess() {}
                @Override public void onFailure() {}
                @Override public void onFinish() {}
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }

        // Waits while another command runs on the shared FFmpeg instance, so execute is not called
        // while one is running.
        while (fFmpeg.isFFmpegCommandRunning()){
            LogHelper.writeLog(TAG, "isFFmpegCommandRunning " + fFmpeg.isFFmpegCommandRunning());
            try
            {
                Thread.sleep(500);
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        String encodingPath = recordModel.getTempFile(RecordModel.Directory.upload, ".mp4");

        String encode = "-i " + videoPath + " -c:v libx264 -profile:v high -level:v 3.2 -c:a copy -preset veryfast -threads 0 ";
        String cmd = encode + encodingPath;
        LogHelper.writeLog(TAG, cmd);

        final String finalEncodingPath = encodingPath;
        // Arguments are split on single spaces, so neither path may contain a space.
        final String[] cmds = cmd.split(" ");
        try {
            fFmpeg.execute(cmds, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                @Override public void onStart() {
                    LogHelper.writeLog(TAG, "onStart");
                }

                @Override public void onProgress(String message) {
                    LogHelper.writeLog(TAG, "onProgress " + message);
                }

                @Override public void onSuccess(String message) {
                    LogHelper.writeLog(TAG, "onSuccess " + message);
                }

                // The encode target is replaced with a copy of the unencoded input, so the upload
                // still has a file.
                @Override public void onFailure(String message) {
                    LogHelper.writeLog(TAG, "onFailure " + message);

                    new File(finalEncodingPath).delete();
                    FileHelper.getInstance().copy(videoPath, finalEncodingPath, true);
                }

                // Runs after either outcome, so the input is deleted only once the target holds
                // the encode or the copy.
                @Override public void onFinish() {
                    LogHelper.writeLog(TAG, "onFinish");
                    new File(videoPath).delete();

                    recordModel.videoPath = finalEncodingPath;

                    // The upload runs on its own thread, off the FFmpeg callback.
                    new Thread(new Runnable() {
                        public void run() {
                            uploadVideo();
                        }
                    }).start();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the final video as a block blob named vendor/story/requestId/file name, and builds a
     * Story whose video_url points at that same blob. It then writes a thumbnail from the first
     * frame and calls uploadStory. The requestId timestamp serves as both the blob folder and the
     * story name.
     */
    private void uploadVideo(){
        String requestId = getTimestamp();
        startForeground(12, notificationBuilder.build());

        String storageConnectionString;
        String containerName;
        String videoUrl;
        // Debug builds use a test container and a separate URL base. Each URL must keep the same
        // container and blob name as the upload below.
        if(ConfigHelper.getDebug(getApplicationContext())){
            storageConnectionString = "DefaultEndpointsProtocol=https;" +
                    "AccountName=YOUR_DEV_ACCOUNT_NAME;" +
                    "AccountKey=YOUR_DEV_ACCOUNT_KEY;" +
                    "EndpointSuffix=core.windows.net";

            containerName = "androidtest";
            videoUrl = "https://devstorage.example/" + containerName + "/" + vendorId + "/story/" + requestId + "/" + videoFileName;
        }
        else{
            storageConnectionString = "DefaultEndpointsProtocol=https;" +
                    "AccountName=YOUR_ACCOUNT_NAME;" +
                    "AccountKey=YOUR_ACCOUNT_KEY;" +
                    "EndpointSuffix=core.windows.net";

            containerName = "media";
            videoUrl = "http://media.example/" + containerName + "/" + vendorId + "/story/" + requestId + "/" + videoFileName;
        }
        // A storage address setting moves the upload, and the story's video, to another blob service.
        String storageAddress = ConfigHelper.getStorageAddress();
        if (!StringUtils.IsNullOrWhiteSpace(storageAddress)) {
            storageConnectionString = "DefaultEndpointsProtocol=http;AccountName=lovely;AccountKey=bG92ZWx5;BlobEndpoint=" + storageAddress;
            videoUrl = storageAddress + "/" + containerName + "/" + vendorId + "/story/" + requestId + "/" + videoFileName;
        }


        try
        {
            CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
            CloudBlobContainer container = blobClient.getContainerReference(containerName);
            // Public container access is set only when this call creates the container; an
            // existing container keeps its permissions.
            if (container.createIfNotExists()) {
                final BlobContainerPermissions containerPermissions = new BlobContainerPermissions();
                containerPermissions.setPublicAccess(BlobContainerPublicAccessType.CONTAINER);
                container.uploadPermissions(containerPermissions);
            }

            CloudBlockBlob blob = container.getBlockBlobReference(vendorId + "/story/" + requestId + "/" + videoFileName);
            blob.uploadFromFile(recordModel.videoPath);
        }
        catch (Exception e) {
            e.printStackTrace();

            // The progress notification is removed and the failure is posted under ID, which stays
            // after foreground ends.
            stopForeground(true);

            notificationBuilder.setContentText(getString(R.string.record_service_upload_failure))
                .setContentText(e.getLocalizedMessage())
                .setProgress(0, 0, false)
                .setVisibility(2);
            notificationManager.notify(ID, notificationBuilder.build());
            // Without the video in storage no story is added.
            return;
        }

        notificationBuilder.setProgress(100, 90, false);
        startForeground(12, notificationBuilder.build());

        Story story = new Story();
        story.name = requestId;
        story.site_link = recordModel.cardUrl;
        story.product_unit = recordModel.cardTooltip;
        story.description = "";
        story.location = "";
        story.video_type = "1";
        story.video_orientation = "1";
        // Orientation is 2 only for a trim shot with scaleCenter, else 1.
        if(recordModel.shotMode == RecordModel.ShotMode.trim) story.video_orientation = recordModel.scaleCenter ? "2" : "1";
        story.video_url = videoUrl;
        story.video_chat = "";
        story.tag = hashTag;
        story.taxClassId = taxClassId;
        story.image = "";
        // Local music has no download id to report.
        if(recordModel.editMusic.is_local){
            story.download_id = "";
        }
        else{
            story.download_id = recordModel.editMusic.download_id;
        }
        story.categories = Collections.singletonList(categoryId);

        if(!recordModel.hashTags.isEmpty()){
            for(HashTag hashTag: recordModel.hashTags){
                story.filters.add(hashTag.filter_id);
            }
        }

        if(!recordModel.customerTag.isEmpty()){
            for(CustomerTag customerTag: recordModel.customerTag){
                story.customers.add(customerTag);
            }
        }

        // The thumbnail is the first sync frame as a JPEG at full quality. A trim with scaleCenter
        // keeps the whole frame; all others are center-cropped to 486 by 864. If no frame comes
        // back, the file is still created and sent with no image written.
        String imagePath = createThumbnailPath();
        FileOutputStream fileOutputStream = null;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try
        {
            fileOutputStream = new FileOutputStream(imagePath);
            mediaMetadataRetriever.setDataSource(recordModel.videoPath);
            Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

            if(bitmap == null) {
                LogHelper.writeLogError(TAG, "getFrameAtTime returned no frame");
            }
            else if(recordModel.shotMode == RecordModel.ShotMode.trim && recordModel.scaleCenter) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            }
            else {
                Bitmap croppedBitmap = cropCenterBitmap(bitmap, 486, 864);
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            }

        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        finally {
            // The retriever and the stream are released on every path.
            try {
                mediaMetadataRetriever.release();
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        Map<String, ImageFileBody> files = new HashMap<>();
        files.put(imagePath, new ImageFileBody(imagePath));

        notificationBuilder.setProgress(100, 95, false);
        startForeground(12, notificationBuilder.build());

        uploadStory(story, files, imagePath);
    }

    /**
     * Posts the story with its thumbnail through the API client. Success shows a notification that
     * opens the app and stores the returned product, failure shows the API message, and Finish
     * clears the model's temp directories and ends foreground.
     */
    private void uploadStory(Story story, Map<String, ImageFileBody> files, final String imagePath) {
        ApiClient.instance().addStory(story, files, new ApiCallback<Product>() {
            @Override
            public void Success(Product product, Response response) {
                // Create an explicit intent for an Activity in your app
                Intent resultIntent;
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(RecordUploadService.this);

                // A tap opens the main screen when the app is already showing, or the splash
                // screen otherwise.
                if(isAppInForeground()){
                    resultIntent = new Intent(RecordUploadService.this, ConfigHelper.getMainType());
                    stackBuilder.addParentStack(ConfigHelper.getMainType());
                }
                else{
                    resultIntent = new Intent(RecordUploadService.this, SplashActivity.class);
                    stackBuilder.addParentStack(SplashActivity.class);
                }

                ConfigHelper.setStory(getApplicationContext(), product);

                stackBuilder.addNextIntent(resultIntent);
                // FLAG_UPDATE_CURRENT replaces the extras of any earlier pending intent with
                // request code 0.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                // The sound is a raw resource addressed through an android.resource URI.
                Uri defaultSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://" + getPackageName() + "/" + R.raw.upload_end);

                notificationBuilder.setContentIntent(resultPendingIntent)
                        .setContentText(getString(R.string.record_service_upload_success))
                        .setProgress(0, 0, false)
                        .setVisibility(2)
                        .setSound(defaultSoundUri);
                notificationManager.notify(ID, notificationBuilder.build());

                // The uploaded thumbnail and video are deleted only on success; Finish still
                // removes the temp directories.
                new File(imagePath).delete();
                new File(recordModel.videoPath).delete();

                AnalyticsHelper.upload(
                        product.id,
                        product.tax_class_id,
                        ConfigHelper.getLogin(getApplicationContext()).customer_id);
            }

            @Override
            public void Failure(ApiError apiError) {
                notificationBuilder.setContentText(getString(R.string.record_service_upload_failure))
                        .setContentText(apiError.message)
                        .setProgress(0, 0, false)
                        .setVisibility(2);
                notificationManager.notify(ID, notificationBuilder.build());
            }

            @Override
            public void Finish(boolean isSuccess) {
                // Cleanup and stopForeground sit here so both outcomes leave foreground and remove
                // temp files.
                recordModel.removeTempDir();
                recordModel.removeTempDir(RecordModel.Directory.cache);
                recordModel.removeTempDir(RecordModel.Directory.upload);
                recordModel.removeTempDir(RecordModel.Directory.library);

                stopForeground(true);
            }
        });
    }

    /**
     * Scans the top activities of up to five running tasks and returns true when any class name
     * contains this package name.
     */
    private boolean isAppInForeground(){
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(5);
        for(ActivityManager.RunningTaskInfo info : taskInfo){
            Log.e(TAG,info.topActivity.getClassName());
            if(info.topActivity.getClassName().contains(getPackageName())){
                return true;
            }
        }
        return false;
    }

    /**
     * Cuts a dstWidth by dstHeight region from the center, keeping the full extent of any side not
     * larger than the target. A 720 by 1280 frame with target 486 by 864 gives x 117 and y 208. A
     * bitmap smaller on both sides is returned unchanged, and null gives null.
     */
    public static Bitmap cropCenterBitmap(Bitmap srcBmp, int dstWidth, int dstHeight) {
        if (srcBmp == null)
            return null;

        int width = srcBmp.getWidth();
        int height = srcBmp.getHeight();

        if(width < dstWidth && height < dstHeight)
            return srcBmp;

        int w = dstWidth;
        int h = dstHeight;
        int x = 0;
        int y = 0;

        if (width > dstWidth) {
            x = (width - dstWidth) / 2;
        } else {
            w = width;
        }

        if (height > dstHeight) {
            y = (height - dstHeight) / 2;
        } else {
            h = height;
        }

        srcBmp = Bitmap.createBitmap(srcBmp, x, y, w, h);

        return srcBmp;
    }

    /**
     * Builds cacheDir/packageName/timestamp.jpg, creating the directory when needed; two calls in
     * the same second give the same name.
     */
    private String createThumbnailPath() {
        String thumbnailPath = null;

        File cacheDir = this.getApplicationContext().getCacheDir();

        thumbnailPath = cacheDir.getAbsolutePath() + "/" + this.getApplicationContext().getPackageName();
        File newDir = new File(thumbnailPath);
        if (!newDir.exists()) {
            newDir.mkdirs();
        }

        Date myDate = new Date();
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(myDate);
        Date utcDate = calendar.getTime();
        SimpleDateFormat outputFmt = new SimpleDateFormat("yyyyMMddhhmmss");
        String utcRequestAtString = outputFmt.format(utcDate);
        thumbnailPath = thumbnailPath + "/" + utcRequestAtString + ".jpg";

        return thumbnailPath;
    }

    /**
     * Returns a 14-digit string in the pattern yyyyMMddhhmmss, used as the blob folder and the
     * story name.
     */
    private String getTimestamp(){
        String timestamp = null;

        Date myDate = new Date();
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(myDate);
        Date utcDate = calendar.getTime();
        SimpleDateFormat outputFmt = new SimpleDateFormat("yyyyMMddhhmmss");
        String utcRequestAtString = outputFmt.format(utcDate);

        timestamp = utcRequestAtString;

        return timestamp;
    }
}
