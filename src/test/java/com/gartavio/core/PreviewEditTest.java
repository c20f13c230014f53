/*
 * Robolectric tests of the recording preview and edit screens that check what reaches
 * RecordUploadService or the gallery. start signs in, sets DeviceInfo from a bare activity,
 * initialises ImageLoader and GL ES 2, and makes every media player report 2000 ms.
 * Recordings.openPreview opens the preview with a recording. pickMusic writes a real 6 s mp3 with
 * ffmpeg and returns it as the record-ready screen's result. upload presses the upload button and
 * decodes the RecordModel JSON from the started service intent. Each test changes the recording by
 * clicks, drags and text input, then asserts on that decoded model or on the saved file.
 */
package com.gartavio.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.community.fragment.record.RecordUploadService;
import com.gartavio.core.dialog.AddLinkDialog;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Download;
import com.gartavio.core.models.RecordModel;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.HostGl;
import com.gartavio.lovely.R;
import com.gartavio.lovely.Recordings;
import com.gartavio.lovely.Replacements;
import com.gartavio.lovely.Screens;

import gartavio.library.utility.DeviceInfo;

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
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing a recording on the preview and edit screens, and saving it to the gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostGl.class, CreationTest.HostFrames.class})
public class PreviewEditTest {
    // Application used for resources, the cache directory and the started service.
    private Application app;
    // Replacement servers, started and signed in before every test and stopped after it.
    private Replacements replacements;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // ApiClient and the token are cleared before the servers start, so no earlier client or
        // login carries over.
        ApiClient.clear();
        ConfigHelper.setToken(null);
        replacements = Replacements.start(app);
        replacements.signIn(app);
        // DeviceInfo is filled from a bare created activity before any screen reads it.
        DeviceInfo.setDeviceInfo(Robolectric.buildActivity(Activity.class).create().get());
        ImageLoader.init(app);
        Screens.openGlEs2(app);
        // Every data source is given a 2000 ms duration and no preparation delay. This is the clip
        // length that the saved video's 2,000,000 µs check relies on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void stop() {
        // Stops the servers started in start.
        replacements.stop();
    }

    /**
     * Base filter, a sticker and a text sticker, a music range and volume, a friend tag and a
     * link (after a bad one) set on the preview go with the recording to the upload.
     */
    @Test
    public void previewEditsGoToUpload() throws Exception {
        // The link button shows for sellers only.
        Login seller = ConfigHelper.getLogin(app);
        // The changed login is written back with setLogin before the preview opens.
        seller.seller_use = true;
        ConfigHelper.setLogin(app, seller);
        Activity preview = Recordings.openPreview(app);
        pickMusic(preview);

        // The range keeps the clip's length and slides along the 6 s track.
        preview.findViewById(R.id.ibMusic).performClick();
        // Settling lets the music panel lay out, so sbMusic has a width to drag across.
        Screens.settle(preview);
        View bar = preview.findViewById(R.id.sbMusic);
        Screens.drag(bar, 10, bar.getWidth() / 2f);
        preview.findViewById(R.id.ibMusicConfirm).performClick();
        preview.findViewById(R.id.ibAudioVolume).performClick();
        ((SeekBar) preview.findViewById(R.id.seekBarMusic)).setProgress(5);
        preview.findViewById(R.id.ibAudioVolumeConfirm).performClick();

        preview.findViewById(R.id.ibFilter).performClick();
        Screens.settle(preview);
        RecyclerView filters = preview.findViewById(R.id.rvFilter);
        // Filter position 2, which must come back as baseSelectFilter 2.
        filters.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rlFilterItem).performClick();
        preview.findViewById(R.id.ibFilterConfirm).performClick();

        preview.findViewById(R.id.ibSticker).performClick();
        Screens.settle(preview);
        RecyclerView stickers = preview.findViewById(R.id.rvItem);
        // The sticker at position 3 plus the text sticker below make the two children of
        // drawingLayout.
        stickers.findViewHolderForAdapterPosition(3).itemView.performClick();
        preview.findViewById(R.id.ibText).performClick();
        Screens.settle(preview);
        ((EditText) preview.findViewById(R.id.etTextSticker)).setText("sale");
        preview.findViewById(R.id.btnComplete).performClick();
        Screens.settle(preview);
        assertEquals(2, ((ViewGroup) preview.findViewById(R.id.drawingLayout)).getChildCount());

        // A friend picked in the vendor search is tagged in the title.
        preview.findViewById(R.id.tvFriend).performClick();
        // settle returns the VendorSearchActivity intent that the friend button started.
        Intent search = Screens.settle(preview);
        VendorSearchActivity picker = Robolectric.buildActivity(VendorSearchActivity.class, search).setup().get();
        Screens.settle(picker);
        RecyclerView people = picker.findViewById(R.id.rvVendor);
        // Measured and laid out at 720 by 1280 so that a view holder exists at position 0.
        people.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        people.layout(0, 0, 720, 1280);
        people.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The picker's result code and intent are delivered to the preview against the intent that
        // opened the picker.
        shadowOf(preview).receiveResult(search, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Screens.settle(preview);

        // A bad link is cleared with a warning; a link without a tooltip is refused.
        preview.findViewById(R.id.tvLink).performClick();
        Screens.settle(preview);
        AddLinkDialog link = (AddLinkDialog) ((RecordPreviewActivity) preview).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AddLinkDialog).findFirst().get();
        EditText url = link.getView().findViewById(R.id.etUrl);
        EditText tooltip = link.getView().findViewById(R.id.etTooltip);
        url.setText("shop lovely");
        // IME_ACTION_NEXT runs the URL check. "shop lovely" fails it, which shows the validation
        // toast and empties the field.
        url.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(app.getString(R.string.dialog_add_link_validation_url), ShadowToast.getTextOfLatestToast());
        assertEquals("", url.getText().toString());
        url.setText("https://lovely.test/sale");
        // A valid URL with an empty tooltip is refused with the empty-description toast.
        link.getView().findViewById(R.id.btnConfirm).performClick();
        assertEquals(app.getString(R.string.dialog_add_link_empty_description), ShadowToast.getTextOfLatestToast());
        tooltip.setText("Sale");
        link.getView().findViewById(R.id.btnConfirm).performClick();
        Screens.settle(preview);

        RecordModel sent = upload(preview);
        assertEquals(2, sent.baseSelectFilter);
        // imagePath must point at a non-empty file written before the upload.
        assertTrue(new File(sent.imagePath).length() > 0);
        assertEquals("7", sent.editMusic.download_id);
        // A 2000 ms clip on a 6000 ms track can start at most 4000 ms in. Dragging to half the bar
        // from x 10 must land past 1000 ms.
        assertTrue(String.valueOf(sent.editMusic.musicSeek), sent.editMusic.musicSeek > 1000 && sent.editMusic.musicSeek <= 4000);
        assertEquals(0.5f, sent.previewAudioVolume, 0.001f);
        assertEquals(1, sent.customerTag.size());
        // The tagged customer's name appears in the title behind "@".
        assertTrue(sent.title, sent.title.contains("@" + sent.customerTag.get(0).name));
        assertEquals("https://lovely.test/sale", sent.cardUrl);
        assertEquals("Sale", sent.cardTooltip);
    }

    /**
     * On the edit screen a held glitch thumb marks the frames it plays from the bar's position on;
     * Save hands them back to the preview, which uploads them with the title typed before.
     */
    @Test
    public void afterFilterMarksFramesFromSeekPoint() throws Exception {
        Activity preview = Recordings.openPreview(app);
        EditText title = preview.findViewById(R.id.etTitle);
        // A first title is typed before the edit screen is opened and left with Cancel.
        title.setText("#ootd");
        preview.findViewById(R.id.ibEdit).performClick();
        // Left with Cancel, the edit screen hands nothing back.
        shadowOf(preview).receiveResult(shadowOf(preview).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // The title typed after the cancelled edit must be the one that reaches the upload.
        title.setText("#ootd #sale");
        preview.findViewById(R.id.ibEdit).performClick();
        Intent open = shadowOf(preview).getNextStartedActivity();
        assertEquals(RecordEditActivity.class.getName(), open.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(RecordEditActivity.class, open).setup().get();
        View bar = edit.findViewById(R.id.seekBar);
        // until is given the touch listener, which is null until the edit screen has installed it
        // on the bar.
        Screens.until(() -> shadowOf(bar).getOnTouchListener());
        Screens.settle(edit);
        // Dragging from 0 to half the width puts the play position in the middle of the clip.
        Screens.drag(bar, 0, bar.getWidth() / 2f);

        RecyclerView thumbs = edit.findViewById(R.id.rvFilterPreview);
        View glitch = thumbs.findViewHolderForAdapterPosition(1).itemView;
        // Both events share down time t, so they form one gesture held for 550 ms.
        long t = SystemClock.uptimeMillis();
        glitch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // 150 ms of main-looper time plus 400 ms of real time let the held thumb mark frames while
        // playback runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        Thread.sleep(400);
        glitch.dispatchTouchEvent(MotionEvent.obtain(t, t + 550, MotionEvent.ACTION_UP, 5, 5, 0));
        Screens.settle(edit);
        edit.findViewById(R.id.btnSave).performClick();
        shadowOf(preview).receiveResult(open, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Screens.settle(preview);

        RecordModel sent = upload(preview);
        assertEquals("#ootd #sale", sent.title);
        int first = -1;
        int marked = 0;
        // Counts the glitch frames and remembers the index of the first one.
        for (int i = 0; i < sent.getFrameInfoSize(); i++) {
            if (sent.getFrameInfo(i).filter == RecordModel.VideoFilter.glitch) {
                marked++;
                if (first < 0) first = i;
            }
        }
        assertTrue(String.valueOf(marked), marked > 2);
        // The first marked frame must lie within two frames of the middle; with 60 frames, that is
        // between 28 and 32.
        assertTrue(String.valueOf(first), first >= sent.getFrameInfoSize() / 2 - 2 && first <= sent.getFrameInfoSize() / 2 + 2);
    }

    /**
     * Save renders the clip, mixes its audio with the chosen part of the music, muxes both and
     * puts the file in the gallery's Movies folder, which the media scanner is told of.
     */
    @Test
    public void saveMixesMusicIntoGallery() throws Exception {
        Activity preview = Recordings.openPreview(app);
        pickMusic(preview);
        // Saving renders and mixes the file, then reports the result with a toast.
        preview.findViewById(R.id.btnSave).performClick();
        // The expected toast names the public Movies directory.
        String saved = String.format(app.getString(R.string.fragment_record_preview_save_video),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getName());
        // until also takes suppliers of objects; here a matching toast gives TRUE and anything
        // else gives null.
        Screens.until(() -> saved.equals(ShadowToast.getTextOfLatestToast()) ? Boolean.TRUE : null);

        // Exactly one path was handed to the media scanner.
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        File video = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), video.getParentFile());
        // FFmpegFrameGrabber reads the real file, and try-with-resources releases it.
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
            grabber.start();
            // Stereo: the mono recording and the mono music were mixed (each alone stays mono).
            assertEquals(2, grabber.getAudioChannels());
            assertTrue(grabber.hasVideo());
            // Lengths are in microseconds: 2,000,000 is the 2000 ms the media players report, with
            // 200,000 of tolerance.
            assertTrue(String.valueOf(grabber.getLengthInTime()), Math.abs(grabber.getLengthInTime() - 2_000_000) < 200_000);
        }
    }

    /** A 6 s mp3 picked on the record-ready screen comes back to the preview. */
    private void pickMusic(Activity preview) throws Exception {
        File mp3 = new File(app.getCacheDir(), "track.mp3");
        // ffmpeg's lavfi source writes a 440 Hz sine tone lasting 6 s. -y overwrites a file left
        // in the cache by an earlier test.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=6", mp3.getPath()).inheritIO().start();
        // A non-zero exit status means no mp3 was written, so the test stops here.
        assertEquals(0, ffmpeg.waitFor());
        // Robolectric's extractor reads no files: it is told the track's length.
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 1);
        format.setLong(MediaFormat.KEY_DURATION, 6_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp3.getPath()), format, new byte[0]);
        Download music = new Download();
        // download_id "7" is what the upload must carry as editMusic.download_id.
        music.download_id = "7";
        music.mask = "track.mp3";
        music.music_path = mp3.getPath();
        preview.findViewById(R.id.ivMusic).performClick();
        // The music button must start RecordReadyActivity; its result is sent back as if a track
        // had been picked there.
        Intent ready = shadowOf(preview).getNextStartedActivity();
        assertEquals(RecordReadyActivity.class.getName(), ready.getComponent().getClassName());
        // RESULT_OK with the Download as Gson JSON under MUSIC_DATA, the same builder the app
        // uses.
        shadowOf(preview).receiveResult(ready, Activity.RESULT_OK, new Intent()
                .putExtra(RecordPreviewActivity.MUSIC_DATA, StringUtils.CreateGsonBuilder().toJson(music)));
        Screens.settle(preview);
    }

    private RecordModel upload(Activity preview) throws Exception {
        preview.findViewById(R.id.btnUpload).performClick();
        // until returns the first service intent started after the upload click.
        Intent upload = Screens.until(() -> shadowOf(app).getNextStartedService());
        assertEquals(RecordUploadService.class.getName(), upload.getComponent().getClassName());
        // The RecordModel extra is JSON, decoded with the same Gson builder.
        return StringUtils.CreateGsonBuilder().fromJson(upload.getStringExtra("RecordModel"), RecordModel.class);
    }
}
