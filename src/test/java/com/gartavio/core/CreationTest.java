package com.gartavio.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.record.RecordFragment;
import com.gartavio.core.community.fragment.record.RecordUploadService;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Download;
import com.gartavio.core.models.HashTag;
import com.gartavio.core.models.LocalVideoInfo;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.RecordModel;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;
import com.gartavio.lovely.Recordings;
import com.gartavio.lovely.Replacements;
import com.gartavio.lovely.Screens;

import gartavio.library.utility.DeviceInfo;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J34-J38: making a video on the record screens, and its upload as a story. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {CreationTest.HostGpu.class, CreationTest.HostFrames.class})
public class CreationTest {
    private Application app;
    private Replacements replacements;
    private Login login;

    /** GPUImage without EGL (Robolectric has none): each filter answers the image unfiltered. */
    @Implements(GPUImage.class)
    public static class HostGpu {
        private Bitmap image;

        @Implementation
        protected void setImage(Bitmap bitmap) {
            image = bitmap;
        }

        @Implementation
        protected Bitmap getBitmapWithFilterApplied() {
            return image.copy(Bitmap.Config.ARGB_8888, true);
        }

        @Implementation
        protected static void getBitmapForMultipleFilters(Bitmap bitmap, List<GPUImageFilter> filters,
                                                          GPUImage.ResponseListener<Bitmap> listener) {
            for (int i = 0; i < filters.size(); i++) listener.response(bitmap.copy(bitmap.getConfig(), false));
        }
    }

    /** Robolectric's retriever reads no files: frames come from the video file through javacv. */
    @Implements(MediaMetadataRetriever.class)
    public static class HostFrames extends ShadowMediaMetadataRetriever {
        private String path;

        @Implementation
        protected void setDataSource(String path) {
            this.path = path;
            super.setDataSource(path);
        }

        @Implementation
        protected String extractMetadata(int key) {
            if (key != MediaMetadataRetriever.METADATA_KEY_DURATION) return super.extractMetadata(key);
            try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
                grabber.start();
                return String.valueOf(grabber.getLengthInTime() / 1000);
            } catch (Exception e) {
                return null;
            }
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
                grabber.start();
                grabber.setTimestamp(timeUs);
                Bitmap frame = new AndroidFrameConverter().convert(grabber.grabImage());
                return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ApiClient.clear();
        ConfigHelper.setToken(null);
        ConfigHelper.setStory(app, null);
        replacements = Replacements.start(app);
        login = replacements.signIn(app);
        DeviceInfo.setDeviceInfo(Robolectric.buildActivity(Activity.class).create().get());
        ImageLoader.init(app);
        // A phone with OpenGL ES 2.0, which GPUImage asks for.
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // Robolectric's player reads no media: every source plays 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void stop() {
        replacements.stop();
    }

    /** J38: the preview's upload renders, mixes and muxes the video, puts it in blob storage and adds the story, which the profile lists. */
    @Test
    public void uploadAddsStoryToProfile() throws Exception {
        Activity preview = openPreview();
        ((EditText) preview.findViewById(R.id.etTitle)).setText("#ootd");
        preview.findViewById(R.id.btnUpload).performClick();
        Intent upload = until(() -> shadowOf(app).getNextStartedService());
        assertEquals(RecordUploadService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(RecordUploadService.class, upload).create().startCommand(0, 1);
        Product story = until(() -> ConfigHelper.getStory(app));

        List<Product> videos = customerVideos();
        assertEquals(story.id, videos.get(0).id);
        String url = videos.get(0).video_url;
        assertTrue(url, url.startsWith(replacements.blobs.address() + "/media/"));
        byte[] blob = replacements.blobs.blob(url.substring(replacements.blobs.address().length() + 1));
        assertNotNull(blob);
        assertEquals("ftyp", new String(blob, 4, 4, "ISO-8859-1"));
    }

    /** J37: a crew picked on the hashtag screen (one at most) and the changed volume go with the recording to the upload. */
    @Test
    public void editChoicesGoToUpload() throws Exception {
        Activity preview = openPreview();
        preview.findViewById(R.id.tvHashTag).performClick();
        Intent pick = shadowOf(preview).getNextStartedActivity();
        assertEquals(HashTagActivity.class.getName(), pick.getComponent().getClassName());
        HashTag crew = new HashTag();
        crew.filter_id = "1";
        crew.name = "ootd";
        shadowOf(preview).receiveResult(pick, RecordPreviewActivity.RESULT_HASH_TAG, new Intent()
                .putExtra(RecordPreviewActivity.HASH_TAG_DATA, StringUtils.CreateGsonBuilder().toJson(crew)));
        preview.findViewById(R.id.tvHashTag).performClick();
        assertEquals(app.getString(R.string.fragment_record_preview_crew_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(preview).getNextStartedActivity());

        preview.findViewById(R.id.ibAudioVolume).performClick();
        ((SeekBar) preview.findViewById(R.id.seekBarAudio)).setProgress(3);
        preview.findViewById(R.id.ibAudioVolumeConfirm).performClick();
        preview.findViewById(R.id.btnUpload).performClick();
        Intent upload = until(() -> shadowOf(app).getNextStartedService());
        RecordModel sent = StringUtils.CreateGsonBuilder().fromJson(upload.getStringExtra("RecordModel"), RecordModel.class);
        assertEquals(1, sent.hashTags.size());
        assertEquals("ootd", sent.hashTags.get(0).name);
        assertEquals(0.3f, sent.audioVolume, 0.001f);
    }

    private Activity openPreview() throws Exception {
        Activity preview = Robolectric.buildActivity(RecordPreviewActivity.class,
                new Intent(app, RecordPreviewActivity.class).putExtra("RecordModel", recording())).setup().get();
        Screens.settle(preview);
        return preview;
    }

    /** J34: a top track picked on the record-ready screen is downloaded from the replacement and handed to the recorder. */
    @Test
    public void pickedMusicGoesToRecorder() throws Exception {
        Activity ready = Robolectric.buildActivity(RecordReadyActivity.class,
                new Intent(app, RecordReadyActivity.class)).setup().get();
        Screens.settle(ready);
        RecyclerView list = (RecyclerView) ready.findViewById(R.id.rvMusic);
        View row = until(() -> list.findViewHolderForAdapterPosition(1)).itemView;
        row.findViewById(R.id.llRoot).performClick();
        row.findViewById(R.id.btnConfirm).performClick();
        Intent record = until(() -> shadowOf(ready).getNextStartedActivity());
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        Download music = StringUtils.CreateGsonBuilder().fromJson(record.getStringExtra("music_data"), Download.class);
        assertEquals("Summer Breeze", music.name);
        assertEquals(music.music_path, record.getStringExtra("audio_path"));
        assertTrue(new File(music.music_path).length() > 0);
    }

    /** J36: a device video longer than the limit is cut to the chosen range by ffmpeg, and the trimmer hands the clip on. */
    @Test
    public void trimmerCutsWithinLimit() throws Exception {
        LocalVideoInfo video = new LocalVideoInfo();
        video.videoPath = new File(app.getCacheDir(), "device.mp4").getPath();
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x90:rate=30:duration=16", "-f", "lavfi", "-i", "sine=duration=16",
                "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", "-shortest", video.videoPath);
        Activity trimmer = Robolectric.buildActivity(VideoTrimmerActivity.class,
                new Intent(app, VideoTrimmerActivity.class).putExtra("video_path", video)).setup().get();
        Screens.settle(trimmer);
        trimmer.findViewById(R.id.ivConfirm).performClick();
        until(() -> trimmer.isFinishing() ? Boolean.TRUE : null);
        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
        RecordModel clip = StringUtils.CreateGsonBuilder().fromJson(
                shadowOf(trimmer).getResultIntent().getStringExtra("RecordModel"), RecordModel.class);
        assertTrue(String.valueOf(clip.videoSecond), clip.videoSecond > 14000 && clip.videoSecond <= 15100);
        assertTrue(new File(clip.videoPath).length() > 0);
        assertTrue(new File(clip.audioPath).length() > 0);
        assertTrue(clip.getFrameInfoSize() > 400);
    }

    /** J35: camera frames recorded into a segment through the frame recorder, past the minimum length, go on to the preview. */
    @Test
    public void recordingGoesToPreview() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        RecordActivity screen = Robolectric.buildActivity(RecordActivity.class,
                new Intent(app, RecordActivity.class).putExtra("audio_path", "")).setup().get();
        Screens.settle(screen);
        java.lang.reflect.Field field = RecordFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(screen.recordFragment);
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        screen.findViewById(R.id.ibRecordShot).performClick();
        long end = System.currentTimeMillis() + 3500;
        while (System.currentTimeMillis() < end) {
            java.util.Arrays.fill(nv21, (byte) (System.currentTimeMillis() & 0xff));
            shadowOf(camera).invokePreviewCallback(nv21.clone());
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
            Thread.sleep(30);
        }
        screen.findViewById(R.id.ibRecordNext).performClick();
        Intent preview = until(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(RecordPreviewActivity.class.getName(), preview.getComponent().getClassName());
        RecordModel model = StringUtils.CreateGsonBuilder().fromJson(preview.getStringExtra("RecordModel"), RecordModel.class);
        assertTrue(String.valueOf(model.totalSecond), model.totalSecond >= RecordModel.MIN_RECORD);
        assertTrue(RecordModel.getTimestamp("video", model.videoPath) > 2000);
        assertTrue(String.valueOf(model.getFrameInfoSize()), model.getFrameInfoSize() > 20);
    }

    private static void ffmpeg(String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList("/usr/bin/ffmpeg", "-y", "-loglevel", "error"));
        cmd.addAll(java.util.Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    private List<Product> customerVideos() throws InterruptedException {
        final Object[] answer = new Object[1];
        ApiClient.instance().getCustomerVideo(login.customer_id, 18, 1, new ApiCallback<List<Product>>() {
            @Override public void Success(List<Product> list, retrofit.client.Response response) { answer[0] = list; }
            @Override public void Failure(ApiError error) { answer[0] = error.message; }
        });
        @SuppressWarnings("unchecked") List<Product> list = (List<Product>) until(() -> answer[0]);
        return list;
    }

    interface Probe<T> {
        T get();
    }

    /** Runs the main looper until the probe answers (the app's worker threads post back to it). */
    private static <T> T until(Probe<T> probe) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            // The clock moves too, so the frames the paused choreographer holds are drawn.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            T value = probe.get();
            if (value != null) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** A 2 s recording as RecordFragment hands it to the preview. */
    private String recording() throws Exception {
        return StringUtils.CreateGsonBuilder().toJson(Recordings.model(app, 2));
    }
}
