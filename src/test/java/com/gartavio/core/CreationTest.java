/*
 * Robolectric tests for the record flow: choosing music, filming camera frames into a recording,
 * editing it on the preview, and the upload service that puts the video in blob storage and adds a
 * story to the profile. HostFrames and DeviceMedia stand in for media reading and the device's
 * media store, so the screens work on real files that the test makes with the ffmpeg command-line
 * tool. start signs in through Replacements before each test and stop ends it. Helpers such as
 * readyScreen, pick, pickSong, film and upload chain the screens together: an intent started by
 * one screen is caught through the shadows, checked, and used to build the next screen. Background
 * work is awaited by Screens.until, whose lambdas return null until the awaited thing exists.
 */
package com.gartavio.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.gartavio.core.adapter.MusicAdapter;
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
import com.gartavio.core.repository.BannerStore;
import com.gartavio.lovely.HostGl;
import com.gartavio.lovely.R;
import com.gartavio.lovely.Recordings;
import com.gartavio.lovely.Replacements;
import com.gartavio.lovely.Screens;
import com.gartavio.lovely.SplashActivity;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Making a video on the record screens, and its upload as a story. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostGl.class, CreationTest.HostFrames.class})
public class CreationTest {
    // Set again in start for each test and used as the context of every screen, service and
    // preference.
    private Application app;
    // Started in start and stopped in stop; its signIn gives the login, and its blobs and shop
    // stores are read and changed by the tests.
    private Replacements replacements;
    // Customer of the signed-in session; its customer_id keys the profile lookups and the
    // broadcaster property.
    private Login login;
    // Made on first use by deviceMedia, so only tests that add media rows register the provider.
    private DeviceMedia media;

    /** Robolectric's retriever reads no files: frames come from the video file through javacv. */
    @Implements(MediaMetadataRetriever.class)
    public static class HostFrames extends ShadowMediaMetadataRetriever {
        /**
         * Remembered from setDataSource because each extractMetadata and getFrameAtTime call opens
         * its own grabber on this path.
         */
        private String path;

        /**
         * super still runs so that the base shadow's handling of the source is kept.
         */
        @Implementation
        protected void setDataSource(String path) {
            this.path = path;
            super.setDataSource(path);
        }

        /**
         * Only duration, width and height are read from the file; any other key gets the base
         * shadow's answer.
         */
        @Implementation
        protected String extractMetadata(int key) {
            if (key != MediaMetadataRetriever.METADATA_KEY_DURATION && key != MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
                    && key != MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) return super.extractMetadata(key);
            // try-with-resources closes the grabber on each return. An unreadable or missing file
            // makes start throw, and the catch turns that into null metadata.
            try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
                grabber.start();
                if (key == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) return String.valueOf(grabber.getImageWidth());
                if (key == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) return String.valueOf(grabber.getImageHeight());
                // The grabber's length is in microseconds, so dividing by 1000 gives milliseconds:
                // the 16 s device video reports 16000000 and becomes "16000", which the upload
                // list shows as 00:16.
                return String.valueOf(grabber.getLengthInTime() / 1000);
            } catch (Exception e) {
                return null;
            }
        }

        /** The form ThumbnailUtils asks for (the upload list's thumbnails). */
        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
            // The params are ignored, so both forms give the same frame.
            return getFrameAtTime(timeUs, option);
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            // Opens a fresh grabber for every frame request, so thumbnails for many timestamps
            // each decode from the start of the file.
            try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
                grabber.start();
                // setTimestamp takes microseconds, the same unit as timeUs, so no conversion is
                // needed.
                grabber.setTimestamp(timeUs);
                // grabImage returns null past the last frame, and that null is passed back to the
                // caller. Otherwise the frame is copied into a new non-mutable ARGB_8888 bitmap.
                Bitmap frame = new AndroidFrameConverter().convert(grabber.grabImage());
                return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** The device's media store (Robolectric has none): rows inserted through the content resolver answer queries of their table. */
    public static class DeviceMedia extends ContentProvider {
        /**
         * Rows are keyed by the exact Uri they were inserted under, so a query on another Uri, for
         * example one with an id appended, finds no rows.
         */
        private final Map<Uri, List<ContentValues>> tables = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count from 1 in insert order: the first song inserted into the audio table gets
            // _ID 1 and the Uri ending in /1. The caller's ContentValues object is stored itself,
            // with _ID added to it.
            List<ContentValues> rows = tables.computeIfAbsent(uri, table -> new ArrayList<>());
            values.put(BaseColumns._ID, (long) rows.size() + 1);
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A table that has never had an insert answers with an empty cursor.
            List<ContentValues> rows = tables.getOrDefault(uri, new ArrayList<>());
            // With no projection, the columns are the keys of the first row. An empty table with
            // no projection gives a cursor with no columns.
            String[] columns = projection != null ? projection
                    : rows.isEmpty() ? new String[0] : rows.get(0).keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            // Selection, arguments and sort order are ignored: every row of the table comes back
            // in insert order. A projected column that a row lacks reads as null.
            for (ContentValues row : rows) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void start() throws Exception {
        // Order matters here: the client, token and saved story are reset before Replacements
        // starts and signs in. Each test therefore begins signed in with no story stored, which
        // uploadThatStorageFailsAddsNoStory checks for.
        app = RuntimeEnvironment.getApplication();
        ApiClient.clear();
        ConfigHelper.setToken(null);
        ConfigHelper.setStory(app, null);
        // The community main screen keeps the popup banners; an event banner would hold the upload.
        BannerStore.setBanners(new ArrayList<>());
        replacements = Replacements.start(app);
        login = replacements.signIn(app);
        // DeviceInfo is filled from a plain throwaway Activity built just for this call.
        DeviceInfo.setDeviceInfo(Robolectric.buildActivity(Activity.class).create().get());
        ImageLoader.init(app);
        Screens.openGlEs2(app);
        // Robolectric's player reads no media: every source plays 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void stop() {
        // savedDraftContinuesToTheLimit sets this property, and it is removed here so later tests
        // do not inherit it.
        System.clearProperty("lovely.mainType");
        replacements.stop();
    }

    /**
     * A clip recorded to a seeded track; on the preview the range slides along the 30 s track
     * (held at its end when dragged past it), and the upload crops the music from there into the
     * video, puts it in blob storage and adds the story, which the profile lists.
     */
    @Test
    public void uploadAddsStoryToProfile() throws Exception {
        // Row 1 of the ready screen's top music list is picked, and the recorder is built from the
        // intent that pick returns, so it records against that downloaded track.
        RecordActivity recorder = recordScreen(pick(readyScreen(), 1)).get();
        // 3500 ms of frames lies past the minimum length, so Next goes on to the preview, unlike
        // the 1000 ms case in recordingGoesToPreview.
        film(recorder, 3500);
        recorder.findViewById(R.id.ibRecordNext).performClick();
        Activity preview = Robolectric.buildActivity(RecordPreviewActivity.class, previewIntent()).setup().get();
        Screens.settle(preview);
        preview.findViewById(R.id.ibMusic).performClick();
        Screens.settle(preview);
        View bar = preview.findViewById(R.id.sbMusic);
        // Dragging from x = 10 to the middle of the bar moves the start to half of the 30 s track,
        // so the label reads 00:15.
        Screens.drag(bar, 10, bar.getWidth() / 2f);
        assertEquals("00:15", Screens.text(preview, R.id.tvMusicStart));
        // Dragging to twice the bar's width overshoots, and the start stops where the clip's
        // length still fits before the track's end.
        Screens.drag(bar, bar.getWidth() / 2f, bar.getWidth() * 2f);
        preview.findViewById(R.id.ibMusicConfirm).performClick();
        ((EditText) preview.findViewById(R.id.etTitle)).setText("#ootd");

        RecordModel sent = upload(preview);
        // The held start is the track length minus the clip length, within 1. For example, a 30000
        // track and a 3500 clip give a seek of 26500, which the next assertion expects shown as
        // 00:26.
        assertEquals(sent.editMusic.musicTotalSec - sent.videoSecond, sent.previewAudioSeek, 1);
        assertEquals(String.format("00:%02d", sent.previewAudioSeek / 1000), Screens.text(preview, R.id.tvMusicStart));
    }

    /** Upload on the preview, the service run as Android runs it: its story is on the profile, its video in blob storage; the recording sent. */
    private RecordModel upload(Activity preview) throws Exception {
        // Answers events logged earlier are cleared, so the later check sees only events from this
        // upload.
        Answers.getLoggedEvents().clear();
        preview.findViewById(R.id.btnUpload).performClick();
        // Robolectric only records a started service, so the service is caught here and then
        // created and run by hand.
        Intent upload = Screens.until(() -> shadowOf(app).getNextStartedService());
        assertEquals(RecordUploadService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(RecordUploadService.class, upload).create().startCommand(0, 1);
        // Waits until the service has stored the story locally; that story's id must match the
        // profile's first video.
        Product story = Screens.until(() -> ConfigHelper.getStory(app));

        List<Product> videos = customerVideos();
        assertEquals(story.id, videos.get(0).id);
        String url = videos.get(0).video_url;
        // The URL must point under /media/ on the replacement blob server, not somewhere else.
        assertTrue(url, url.startsWith(replacements.blobs.address() + "/media/"));
        // The blob key is the URL with the server address and the following slash removed.
        byte[] blob = replacements.blobs.blob(url.substring(replacements.blobs.address().length() + 1));
        assertNotNull(blob);
        // Bytes 4 to 7 of an MP4 file hold the ftyp box type, so the stored blob must be an MP4
        // video.
        assertEquals("ftyp", new String(blob, 4, 4, "ISO-8859-1"));
        assertTrue(Answers.getLoggedEvents().stream().anyMatch(e -> e.toString().startsWith("{eventName:\"Upload\"")));
        // Returns the recording as sent in the service intent, read from its Gson JSON, not as the
        // server stored it.
        return StringUtils.CreateGsonBuilder().fromJson(upload.getStringExtra("RecordModel"), RecordModel.class);
    }

    /**
     * A crew picked on the hashtag screen shows on the preview when it is back and a tap takes
     * it off; one at most goes with the recording and the changed volume to the upload.
     */
    @Test
    public void editChoicesGoToUpload() throws Exception {
        // The preview comes from Recordings, and its controller is kept so pickCrew can take it
        // through the lifecycle of being covered.
        ActivityController<RecordPreviewActivity> screen = Recordings.startPreview(app);
        Activity preview = screen.get();
        Screens.settle(preview);
        TextView tag = preview.findViewById(R.id.tvTag1);
        pickCrew(screen, "ootd");
        assertEquals(View.VISIBLE, tag.getVisibility());
        assertEquals("ootd", tag.getText().toString());
        // Tapping a shown crew tag removes it, so the next pick starts with no crew.
        tag.performClick();
        assertEquals(View.GONE, tag.getVisibility());
        pickCrew(screen, "glowskin");
        assertEquals("glowskin", tag.getText().toString());
        // With one crew already chosen, another tap on the hashtag button shows the crew-limit
        // toast and starts no screen.
        preview.findViewById(R.id.tvHashTag).performClick();
        assertEquals(app.getString(R.string.fragment_record_preview_crew_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(preview).getNextStartedActivity());

        preview.findViewById(R.id.ibAudioVolume).performClick();
        ((SeekBar) preview.findViewById(R.id.seekBarAudio)).setProgress(3);
        preview.findViewById(R.id.ibAudioVolumeConfirm).performClick();
        preview.findViewById(R.id.btnUpload).performClick();
        Intent upload = Screens.until(() -> shadowOf(app).getNextStartedService());
        RecordModel sent = StringUtils.CreateGsonBuilder().fromJson(upload.getStringExtra("RecordModel"), RecordModel.class);
        // Only the crew picked second is sent, because the first was removed by the tap.
        assertEquals(1, sent.hashTags.size());
        assertEquals("glowskin", sent.hashTags.get(0).name);
        assertEquals(0.3f, sent.audioVolume, 0.001f);
    }

    /** The hashtag screen covers the preview until it answers with the crew, as Android runs it. */
    private static void pickCrew(ActivityController<RecordPreviewActivity> screen, String name) throws Exception {
        Activity preview = screen.get();
        preview.findViewById(R.id.tvHashTag).performClick();
        // The hashtag button must start HashTagActivity; that intent is reused to deliver the
        // result.
        Intent pick = shadowOf(preview).getNextStartedActivity();
        assertEquals(HashTagActivity.class.getName(), pick.getComponent().getClassName());
        // The preview is paused and stopped before the result and restarted after it, as when
        // another screen covers it, so the result arrives while the preview is stopped.
        screen.pause().stop();
        HashTag crew = new HashTag();
        crew.name = name;
        // The crew is handed back as Gson JSON under HASH_TAG_DATA, with the RESULT_HASH_TAG
        // result code.
        shadowOf(preview).receiveResult(pick, RecordPreviewActivity.RESULT_HASH_TAG, new Intent()
                .putExtra(RecordPreviewActivity.HASH_TAG_DATA, StringUtils.CreateGsonBuilder().toJson(crew)));
        screen.restart().resume();
        Screens.settle(preview);
    }

    /** A top track picked on the record-ready screen is downloaded from the replacement and handed to the recorder. */
    @Test
    public void pickedMusicGoesToRecorder() throws Exception {
        Activity ready = readyScreen();
        // Row 1 of the top list is picked; pick waits until the download has finished and the
        // recorder is started.
        Intent record = pick(ready, 1);
        Download music = StringUtils.CreateGsonBuilder().fromJson(record.getStringExtra("music_data"), Download.class);
        assertEquals("Summer Breeze", music.title);
        // The recorder gets the path of the downloaded file twice, inside music_data and as
        // audio_path, and both must match.
        assertEquals(music.music_path, record.getStringExtra("audio_path"));
        assertTrue(new File(music.music_path).length() > 0);
    }

    /** A device file (media store), a category's track and a search result go to the recorder as files; a blank search is refused. */
    @Test
    public void localCategoryAndSearchedMusicGoToRecorder() throws Exception {
        String song = new File(app.getCacheDir(), "song.mp3").getPath();
        // A 2 s sine tone made by ffmpeg's lavfi source becomes the device song on file.
        ffmpeg("-f", "lavfi", "-i", "sine=duration=2", song);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.TITLE, "Home Tune");
        row.put(MediaStore.Audio.Media.ARTIST, "Me");
        row.put(MediaStore.Audio.Media.DURATION, 2000L);
        row.put(MediaStore.Audio.Media.DATA, song);
        // The row goes to the audio table that the local music list queries, through deviceMedia.
        deviceMedia().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        Activity ready = readyScreen();
        ready.findViewById(R.id.tvLocalMusic).performClick();
        Intent local = pick(ready, 1);
        assertEquals("Home Tune", music(local).title);
        // A byte size equal to the source's shows that the recorder got a full copy of the device
        // song.
        assertEquals(new File(song).length(), new File(local.getStringExtra("audio_path")).length());

        ready.findViewById(R.id.tvTopMusic).performClick();
        RecyclerView channels = (RecyclerView) ready.findViewById(R.id.rvMusicCategory);
        // Dance's two tracks are listed once (and the footer), though the list asks for more.
        Activity danceTracks = category(ready, channels, 0);
        // The adapter's count includes a footer, hence two tracks plus one.
        assertEquals(2 + 1, ((RecyclerView) danceTracks.findViewById(R.id.rvMusic)).getAdapter().getItemCount());
        Activity detail = category(ready, channels, 1);
        Intent chill = pick(detail, 0);
        assertEquals("Morning Coffee", music(chill).title);
        assertTrue(new File(chill.getStringExtra("audio_path")).length() > 0);

        ready.findViewById(R.id.flSearch).performClick();
        Screens.settle(ready);
        EditText field = (EditText) ready.findViewById(R.id.etSearch);
        // A field of spaces alone counts as blank and is refused with the empty-search toast.
        field.setText("  ");
        ready.findViewById(R.id.btnSearch).performClick();
        assertEquals(app.getString(R.string.fragment_record_search_music_search_empty), ShadowToast.getTextOfLatestToast());
        field.setText("night");
        ready.findViewById(R.id.btnSearch).performClick();
        Intent searched = pick(ready, 0);
        assertEquals("Night Drive", music(searched).title);
        assertTrue(new File(searched.getStringExtra("audio_path")).length() > 0);
    }

    /** Only a broadcaster's header takes the swipe to the live tab, which opens the broadcast setup. */
    @Test
    public void liveTabOnlyForBroadcaster() throws Exception {
        // A down event at x 100, y 10; the header returns false, so a non-broadcaster's header
        // does not take the gesture.
        MotionEvent swipe = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0);
        assertFalse(readyScreen().findViewById(R.id.vpHeader).onTouchEvent(swipe));

        // Setting the broadcast property to "1" on the replacement profile and signing in again
        // turns the same user into a broadcaster, and a fresh ready screen reads the new profile.
        replacements.shop.store().customer(login.customer_id).profile.addProperty("broadcast", "1");
        replacements.signIn(app);
        Activity ready = readyScreen();
        ViewPager header = (ViewPager) ready.findViewById(R.id.vpHeader);
        assertTrue(header.onTouchEvent(swipe));
        header.setCurrentItem(1);
        ready.findViewById(R.id.tvSelectLive).performClick();
        assertEquals(LiveCategoryActivity.class.getName(), shadowOf(ready).getNextStartedActivity().getComponent().getClassName());
    }

    private Activity readyScreen() throws InterruptedException {
        // setup runs create, start and resume, and the settle lets the lists load before the test
        // touches them.
        Activity ready = Robolectric.buildActivity(RecordReadyActivity.class,
                new Intent(app, RecordReadyActivity.class)).setup().get();
        Screens.settle(ready);
        return ready;
    }

    /** Taps a music row and its confirm button; returns what the screen then starts: the recorder, the track on file. */
    private static Intent pick(Activity screen, int position) throws Exception {
        tap(screen, position);
        // Waits because the track is fetched or copied before the recorder starts; the intent must
        // name RecordActivity.
        Intent record = Screens.until(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        return record;
    }

    /** Taps a music row (its track is fetched or copied) and its confirm button. */
    private static void tap(Activity screen, int position) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rvMusic);
        // Waits until the row at that position is bound, then selects it through llRoot before
        // pressing its confirm button, in that order.
        View row = Screens.until(() -> list.findViewHolderForAdapterPosition(position)).itemView;
        row.findViewById(R.id.llRoot).performClick();
        row.findViewById(R.id.btnConfirm).performClick();
    }

    /** The music category at a position of the record-ready screen, opened and settled. */
    private static Activity category(Activity ready, RecyclerView channels, int position) throws Exception {
        // Opens the category at that position, then builds the detail screen from the intent the
        // ready screen started.
        Screens.until(() -> channels.findViewHolderForAdapterPosition(position)).itemView.findViewById(R.id.rlMusicCategory).performClick();
        Intent category = shadowOf(ready).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(RecordMusicCategoryDetailActivity.class, category).setup().get();
        Screens.settle(detail);
        return detail;
    }

    private static Download music(Intent record) {
        // Reads the music_data extra, the Gson JSON of the chosen track, as a Download.
        return StringUtils.CreateGsonBuilder().fromJson(record.getStringExtra("music_data"), Download.class);
    }

    /**
     * The upload tab lists the device's videos of 3 s or more; the trimmer shows their
     * frames, cuts the range (within the limit) with ffmpeg, and the clip goes to the preview, and
     * from there up with a song of the phone's.
     */
    @Test
    public void uploadTabTrimsDeviceVideoWhichGoesUpWithPhoneMusic() throws Exception {
        String device = new File(app.getCacheDir(), "device.mp4").getPath();
        // 16 s of 160x90 test video at 30 fps with an AAC sine track, which becomes the device
        // video on file.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x90:rate=30:duration=16", "-f", "lavfi", "-i", "sine=duration=16",
                "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", "-shortest", device);
        // Two rows go into the video table, but the list below must show only one of them. The
        // other is the recording file that Recordings.model(app, 2) gives.
        for (String path : new String[]{device, Recordings.model(app, 2).videoPath}) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Video.Media.DATA, path);
            row.put(MediaStore.Video.Media.DISPLAY_NAME, new File(path).getName());
            deviceMedia().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        }
        Activity ready = readyScreen();
        ready.findViewById(R.id.tvVideoUpload).performClick();
        // The list counts as loaded once the spinner is INVISIBLE; Boolean.TRUE ends the wait, and
        // null keeps it going.
        Screens.until(() -> ready.findViewById(R.id.spinner).getVisibility() == View.INVISIBLE ? Boolean.TRUE : null);
        RecyclerView videos = (RecyclerView) ready.findViewById(R.id.rvVideoList);
        assertEquals(1, videos.getAdapter().getItemCount());
        View cell = Screens.until(() -> videos.findViewHolderForAdapterPosition(0)).itemView;
        assertEquals("00:16", ((TextView) cell.findViewById(R.id.tvPlayTime)).getText().toString());
        // Waits for a real 160x90 frame, made through HostFrames, in the first row's thumbnail.
        Screens.until(() -> frame(videos, 0));
        cell.findViewById(R.id.ivThumb).performClick();
        Intent trim = shadowOf(ready).getNextStartedActivity();
        assertEquals(VideoTrimmerActivity.class.getName(), trim.getComponent().getClassName());

        Activity trimmer = Robolectric.buildActivity(VideoTrimmerActivity.class, trim).setup().get();
        Screens.settle(trimmer);
        RecyclerView thumbs = (RecyclerView) trimmer.findViewById(R.id.rvThumb);
        assertEquals(6 + 2, thumbs.getAdapter().getItemCount());
        // Waits for row 1 of the trimmer's thumbnail strip to show a real frame of the video.
        Screens.until(() -> frame(thumbs, 1));
        trimmer.findViewById(R.id.ivConfirm).performClick();
        // The trimmer finishes once the trimmed file is written, and its result is handed back to
        // the ready screen as Android would deliver it.
        Screens.until(() -> trimmer.isFinishing() ? Boolean.TRUE : null);
        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
        shadowOf(ready).receiveResult(trim, Activity.RESULT_OK, shadowOf(trimmer).getResultIntent());
        Intent preview = shadowOf(ready).getNextStartedActivity();
        assertEquals(RecordPreviewActivity.class.getName(), preview.getComponent().getClassName());
        RecordModel clip = StringUtils.CreateGsonBuilder().fromJson(preview.getStringExtra("RecordModel"), RecordModel.class);
        // The trimmed clip must last a little over 14000 and at most 15100 of the 16000 in the
        // file, the range taken within the limit.
        assertTrue(String.valueOf(clip.videoSecond), clip.videoSecond > 14000 && clip.videoSecond <= 15100);
        assertTrue(new File(clip.videoPath).length() > 0);
        assertTrue(new File(clip.audioPath).length() > 0);
        // The clip keeps its per-frame information; over 400 entries matches the trimmed clip's 30
        // fps video.
        assertTrue(clip.getFrameInfoSize() > 400);

        // On the preview a 2 s song of the phone's is told too short for the clip, a 30 s one
        // goes with it; the upload reaches blob storage and adds the story.
        Activity edit = Robolectric.buildActivity(RecordPreviewActivity.class, preview).setup().get();
        Screens.settle(edit);
        // The 2 s song must be refused for the clip, with the video-length toast.
        song("Short Tune", 2);
        pickSong(edit, 1);
        assertEquals(app.getString(R.string.fragment_record_preview_admin_video_length), ShadowToast.getTextOfLatestToast());
        // A second song row is added; the same row position is then picked again, and this time it
        // carries the 30 s Long Tune.
        song("Long Tune", 30);
        pickSong(edit, 1);
        assertEquals("Long Tune", upload(edit).editMusic.title);
    }

    /** Music that can't be cropped (its file gone by the upload) is left out, and the story is still added. */
    @Test
    public void uploadGoesOnWithoutMusicThatCantBeCropped() throws Exception {
        song("Long Tune", 30);
        Activity preview = Recordings.openPreview(app);
        // pickSong returns the music screen's result, whose music_path is the copy the preview
        // will use; deleting it leaves nothing to crop at upload time.
        assertTrue(new File(music(pickSong(preview, 1)).music_path).delete());
        upload(preview);
    }

    /** Storage that can't take the video: the upload tells it failed and adds no story. */
    @Test
    public void uploadThatStorageFailsAddsNoStory() throws Exception {
        Activity preview = Recordings.openPreview(app);
        // Set after the preview is open and before the upload, so only the service sees the bad
        // storage address.
        System.setProperty("lovely.storageAddress", "http://[");
        preview.findViewById(R.id.btnUpload).performClick();
        Intent upload = Screens.until(() -> shadowOf(app).getNextStartedService());
        Robolectric.buildService(RecordUploadService.class, upload).create().startCommand(0, 1);
        android.app.NotificationManager notices = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification under RecordUploadService.ID shows the upload has ended.
        Screens.until(() -> shadowOf(notices).getNotification(RecordUploadService.ID));
        Screens.settle(preview);
        // The story stays null, as start left it, so no story was added.
        assertEquals(null, ConfigHelper.getStory(app));
    }

    /** A song in the phone's music (an mp3 of this length, in the media store). */
    private void song(String title, int seconds) throws Exception {
        // The file name is the title with spaces replaced by underscores: "Long Tune" is stored as
        // Long_Tune.mp3.
        String path = new File(app.getCacheDir(), title.replace(' ', '_') + ".mp3").getPath();
        ffmpeg("-f", "lavfi", "-i", "sine=duration=" + seconds, path);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.TITLE, title);
        row.put(MediaStore.Audio.Media.ARTIST, "Me");
        // Stored in milliseconds, for example 30000 for a 30 s song.
        row.put(MediaStore.Audio.Media.DURATION, seconds * 1000L);
        row.put(MediaStore.Audio.Media.DATA, path);
        Uri id = deviceMedia().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        // Robolectric's extractor reads no files: it is told the length of the copy the music screen makes.
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 1);
        // KEY_DURATION is in microseconds: 30 s gives 30000000.
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L);
        // The copy is named after the media store id returned by the insert, so the first song
        // added in a test is registered at tempDir/1.mp3.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(MusicAdapter.createTempDir(app) + "/" + ContentUris.parseId(id) + ".mp3"), format, new byte[0]);
    }

    /** From the preview's music button, the phone's song at this row of the music screen, handed back to the preview. */
    private Intent pickSong(Activity preview, int position) throws Exception {
        preview.findViewById(R.id.ivMusic).performClick();
        // The music button opens a RecordReadyActivity, which is built from that intent and
        // switched to the phone's music.
        Intent select = shadowOf(preview).getNextStartedActivity();
        Activity ready = Robolectric.buildActivity(RecordReadyActivity.class, select).setup().get();
        Screens.settle(ready);
        ready.findViewById(R.id.tvLocalMusic).performClick();
        tap(ready, position);
        // The music screen finishes after the pick, and its result code and intent go back to the
        // preview.
        Screens.until(ready::isFinishing);
        shadowOf(preview).receiveResult(select, shadowOf(ready).getResultCode(), shadowOf(ready).getResultIntent());
        Screens.settle(preview);
        // Returns the music screen's result intent, from which callers read music_data.
        return shadowOf(ready).getResultIntent();
    }

    /** The picture of a row's ivThumb when it is a frame of the 160x90 device video, else null. */
    private static Bitmap frame(RecyclerView list, int position) {
        // Null while the row is unbound, while its thumbnail is not a bitmap, or while the bitmap
        // is not 160x90. A placeholder image therefore does not end a Screens.until wait.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        Drawable d = row == null ? null : ((ImageView) row.itemView.findViewById(R.id.ivThumb)).getDrawable();
        Bitmap picture = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        return picture != null && picture.getWidth() == 160 && picture.getHeight() == 90 ? picture : null;
    }

    private ContentResolver deviceMedia() {
        // Registers the provider under MediaStore.AUTHORITY once per test instance, so queries
        // through the application's resolver reach it.
        if (media == null) media = Robolectric.buildContentProvider(DeviceMedia.class).create(MediaStore.AUTHORITY).get();
        return app.getContentResolver();
    }

    /** Camera frames are recorded into segments through the frame recorder; under the minimum length Next is refused, past it the recording goes on to the preview. */
    @Test
    public void recordingGoesToPreview() throws Exception {
        // An empty audio_path gives a recording with no music.
        RecordActivity screen = recordScreen(new Intent(app, RecordActivity.class).putExtra("audio_path", "")).get();
        film(screen, 1000);
        // film pressed the shot button to start; this press stops the first segment after 1000 ms.
        screen.findViewById(R.id.ibRecordShot).performClick();
        screen.findViewById(R.id.ibRecordNext).performClick();
        // 1000 ms is under the minimum, so Next is disabled and no screen starts.
        assertFalse(screen.findViewById(R.id.ibRecordNext).isEnabled());
        assertNull(shadowOf(app).getNextStartedActivity());
        // film presses the shot button again, which starts the second segment.
        film(screen, 2500);
        screen.findViewById(R.id.ibRecordNext).performClick();
        RecordModel model = previewed();
        assertEquals(2, model.segments.size());
        assertTrue(String.valueOf(model.totalSecond), model.totalSecond >= RecordModel.MIN_RECORD);
        // The joined video file must run past 2000, more than either segment alone.
        assertTrue(RecordModel.getTimestamp("video", model.videoPath) > 2000);
        assertTrue(String.valueOf(model.getFrameInfoSize()), model.getFrameInfoSize() > 20);
    }

    /** The community main screen offers a saved draft; continued, the recording stops itself at the limit, goes to the preview and is saved as the draft again. */
    @Test
    public void savedDraftContinuesToTheLimit() throws Exception {
        RecordModel draft = new RecordModel();
        draft.setContext(app);
        // The draft's segment is written with ffmpeg as a real 13 s 486x864 file, and marked in
        // sync for both video and audio.
        RecordModel.Segment part = draft.newSegment();
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=486x864:rate=30:duration=13", "-f", "lavfi", "-i", "sine=duration=13",
                "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", "-shortest", part.videoPath);
        part.second = 13000;
        part.isVideoSync.set(true);
        part.isAudioSync.set(true);
        draft.totalSecond = 13000;
        // setTemp stores it as the saved draft that the main screen offers.
        RecordModel.setTemp(draft);

        // Makes the splash lead to MainType2Activity, whose intent Screens.settle(splash) returns
        // below.
        System.setProperty("lovely.mainType", "2");
        // Two flags in the guide preferences are set true before any screen opens.
        app.getSharedPreferences("guide", Context.MODE_PRIVATE).edit().putBoolean("main_01", true).putBoolean("main_gift", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup().get();
        Activity main = Robolectric.buildActivity(MainType2Activity.class, Screens.settle(splash)).setup().get();
        String question = app.getString(R.string.activity_main_type2_temp_file_edit);
        AlertDialog prompt = Screens.until(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Waits for the dialog whose message is the draft-edit question, skipping any other
            // dialog shown first.
            return d != null && question.equals(String.valueOf(shadowOf(d).getMessage())) ? d : null;
        });
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent reload = Screens.until(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(RecordActivity.class.getName(), reload.getComponent().getClassName());

        ActivityController<RecordActivity> record = recordScreen(reload);
        // No Next is pressed: after 3000 ms more the recorder stops at the limit itself and starts
        // the preview.
        film(record.get(), 3000);
        RecordModel whole = previewed();
        assertEquals(2, whole.segments.size());
        // The total must reach MAX_NORMAL but stay within 500 of it.
        assertTrue(String.valueOf(whole.totalSecond), whole.totalSecond >= RecordModel.MAX_NORMAL && whole.totalSecond < RecordModel.MAX_NORMAL + 500);
        assertTrue(RecordModel.getTimestamp("video", whole.videoPath) > 14500);
        // Pausing and stopping the recorder saves the draft again, now with both segments and
        // reload set.
        record.pause().stop();
        RecordModel saved = RecordModel.getTemp(app);
        assertTrue(saved.reload);
        assertEquals(2, saved.segments.size());
    }

    private ActivityController<RecordActivity> recordScreen(Intent intent) throws InterruptedException {
        // A back camera with orientation 90 is registered as camera 0 before the screen is built,
        // so the record fragment finds a camera when it opens.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ActivityController<RecordActivity> screen = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        Screens.settle(screen.get());
        return screen;
    }

    /** Presses the shot button and feeds the camera's preview frames for the given time. */
    private static void film(RecordActivity screen, long millis) throws Exception {
        // RecordFragment keeps its camera in a private field, read by reflection, to reach its
        // preview size and shadow.
        java.lang.reflect.Field field = RecordFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(screen.recordFragment);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame holds width × height bytes of luma and half as many of chroma, for example
        // 460800 bytes for 640x480.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // The same press starts recording or, when it is already recording, stops it.
        screen.findViewById(R.id.ibRecordShot).performClick();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each frame is filled with the low byte of the clock, so successive frames differ,
            // and a clone is handed over because the buffer is refilled.
            java.util.Arrays.fill(nv21, (byte) (System.currentTimeMillis() & 0xff));
            shadowOf(camera).invokePreviewCallback(nv21.clone());
            // Each step runs 30 ms of main-looper work and also sleeps 30 ms of real time, so the
            // loop runs until the wall clock passes the given time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
            Thread.sleep(30);
        }
    }

    /** The recording the recorder hands to the preview it starts. */
    private RecordModel previewed() throws Exception {
        return StringUtils.CreateGsonBuilder().fromJson(previewIntent().getStringExtra("RecordModel"), RecordModel.class);
    }

    /** The intent the recorder starts the preview with. */
    private Intent previewIntent() throws Exception {
        // getNextStartedActivity consumes the intents it returns, so any started screen that is
        // not the preview is dropped while waiting.
        return Screens.until(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && RecordPreviewActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
    }

    private static void ffmpeg(String... args) throws Exception {
        // -y overwrites existing output files, and errors alone are printed; inheritIO shows them
        // in the test output.
        List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList("/usr/bin/ffmpeg", "-y", "-loglevel", "error"));
        cmd.addAll(java.util.Arrays.asList(args));
        // A nonzero exit code from ffmpeg fails the test.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    private List<Product> customerVideos() throws Exception {
        // A one-slot array lets the anonymous callback hand back its answer, the list on success
        // or the error message on failure, to the polling below.
        final Object[] answer = new Object[1];
        ApiClient.instance().getCustomerVideo(login.customer_id, 18, 1, new ApiCallback<List<Product>>() {
            @Override public void Success(List<Product> list, retrofit.client.Response response) { answer[0] = list; }
            @Override public void Failure(ApiError error) { answer[0] = error.message; }
        });
        // Polls until the callback has filled the slot, then returns it as the profile's video
        // list.
        @SuppressWarnings("unchecked") List<Product> list = (List<Product>) Screens.until(() -> answer[0]);
        return list;
    }
}
