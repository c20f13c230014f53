/*
 * Encodes real MP4 and AAC files with javacv's FFmpeg recorder and fills a RecordModel that points
 * at them. model does all the encoding. startPreview turns the model into JSON for the RecordModel
 * extra and sets up RecordPreviewActivity on it. openPreview also settles that activity.
 */
package com.gartavio.lovely;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.gartavio.core.RecordPreviewActivity;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.RecordModel;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/** Recordings for the creation screens, made with javacv as RecordModel's recorder makes them. */
public final class Recordings {
    private Recordings() {
    }

    /** The preview screen, settled, on a 2 s recording as the recorder hands it on. */
    public static Activity openPreview(Application app) throws Exception {
        Activity preview = startPreview(app).get();
        Screens.settle(preview);
        return preview;
    }

    /** The preview screen started on a 2 s recording, before it settles. */
    public static ActivityController<RecordPreviewActivity> startPreview(Application app) throws Exception {
        String recording = StringUtils.CreateGsonBuilder().toJson(model(app, 2));
        return Robolectric.buildActivity(RecordPreviewActivity.class,
                new Intent(app, RecordPreviewActivity.class).putExtra("RecordModel", recording)).setup();
    }

    /** A recording as RecordFragment hands it to the preview: H.264 video, AAC audio, a frame info a frame. */
    public static RecordModel model(Context app, int seconds) throws Exception {
        RecordModel model = new RecordModel();
        model.setContext(app);
        model.videoPath = model.getTempFile(".mp4");
        model.audioPath = model.getTempFile(".aac");
        // The last argument is 0 audio channels: the MP4 is video only and the audio goes to its
        // own file.
        FFmpegFrameRecorder video = new FFmpegFrameRecorder(model.videoPath, RecordModel.WIDTH, RecordModel.HEIGHT, 0);
        video.setFormat("mp4");
        video.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        video.setFrameRate(RecordModel.FRAME_RATE);
        video.start();
        // One 3-channel 8-bit frame is reused; its byte buffer is rewritten before every record
        // call.
        Frame frame = new Frame(RecordModel.WIDTH, RecordModel.HEIGHT, Frame.DEPTH_UBYTE, 3);
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        // Writes seconds × FRAME_RATE frames, so 3 s gives three times FRAME_RATE frames.
        for (int i = 0; i < seconds * RecordModel.FRAME_RATE; i++) {
            // Each byte holds its pixel's column, (p / 3) % WIDTH, plus 4 per frame, wrapped to 8
            // bits. For byte 15 (pixel 5) in frame 2 that is 5 + 8 = 13, so the gradient shifts
            // every frame.
            for (int p = 0; p < pixels.capacity(); p++) pixels.put(p, (byte) ((p / 3 % RecordModel.WIDTH + i * 4) & 0xff));
            video.record(frame);
            RecordModel.FrameInfo info = model.newFrameInfo();
            info.filter = RecordModel.VideoFilter.normal;
            // One FrameInfo per recorded frame, stamped with the recorder's timestamp read just
            // after that frame was written.
            info.timeStamp = video.getTimestamp();
            model.setFrameInfo(info);
        }
        video.stop();
        video.release();
        // One audio channel in ADTS AAC at 44.1 kHz and 128 kbps.
        FFmpegFrameRecorder audio = new FFmpegFrameRecorder(model.audioPath, 1);
        audio.setFormat("adts");
        audio.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
        audio.setSampleRate(44100);
        audio.setAudioBitrate(128000);
        audio.start();
        // seconds × 44100 zero samples give silence of exactly the video's length; 3 s is 132300
        // samples.
        audio.recordSamples(44100, 1, ShortBuffer.wrap(new short[seconds * 44100]));
        audio.stop();
        audio.release();
        // Both durations are in milliseconds, so 3 s gives 3000, the same value the test shadows
        // report for the files.
        model.totalSecond = seconds * 1000;
        model.videoSecond = seconds * 1000;
        model.videoWidth = RecordModel.WIDTH;
        model.videoHeight = RecordModel.HEIGHT;
        return model;
    }
}
