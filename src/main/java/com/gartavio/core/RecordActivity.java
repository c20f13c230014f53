/*
 * Runs the video recording screen, which keeps the display awake and full screen and hosts a
 * RecordFragment. It reads an optional audio path, a reload flag and music JSON from the intent,
 * and it will not start while an FFmpeg command is still running. Otherwise it either restores the
 * saved temporary RecordModel for a reload or clears the temp directory for a fresh start. When
 * the fragment finishes, the model goes as JSON to RecordPreviewActivity. onStop saves a temp copy
 * of the model, and an exit result from the preview closes this screen too.
 */
package com.gartavio.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import gartavio.library.utility.DeviceInfo;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.community.fragment.record.RecordFragment;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Download;
import com.gartavio.core.models.RecordModel;
import com.gartavio.lovely.R;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.gson.Gson;

public class RecordActivity extends AbstractBaseActivity {

    /**
     * Result code passed back from the preview and then on to this activity's caller, so one exit
     * closes each screen in the chain.
     */
    public static final int RESULT_EXIT = 13456;
    public static final String MUSIC_DATA = "music_data";
    public static final String AUDIO_PATH = "audio_path";
    public static final String RELOAD = "reload";
    RecordFragment recordFragment;
    RecordModel recordModel;

    /**
     * When true, onStop stores the fragment's current model as the temp copy that a later reload
     * reads.
     */
    boolean saveOnStop = true;
    /**
     * Set from the RELOAD extra; showRecordFragment clears it once the restored model has been
     * handed to the fragment.
     */
    boolean reloadPending = false;
    String audioPath = "";
    Download music = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_hold);

        final Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getSupportActionBar().hide();
        DeviceInfo.setFullScreen(this, true);

        this.setContentView(R.layout.activity_record);

        final Intent intent = getIntent();
        if (intent != null) {
            audioPath = intent.getStringExtra(AUDIO_PATH);
            reloadPending = intent.getBooleanExtra(RELOAD, false);
            final String music_data = intent.getStringExtra(MUSIC_DATA);

            if (!StringUtils.IsNullOrWhiteSpace(music_data)) {
                final Gson gson = StringUtils.CreateGsonBuilder();
                music = gson.fromJson(music_data, Download.class);
            }
        }

        // Recording cannot start while a previous FFmpeg job is still running
        final FFmpeg mFFmpegRunner = FFmpeg.getInstance(getApplicationContext());
        if (mFFmpegRunner.isFFmpegCommandRunning()) {
            final ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.show(getString(R.string.dialog_ffmpeg_wait));
            dialog.setConfirmListener(new ConfirmListenerAdapter() {
                @Override
                public void confirm() {
                    RecordActivity.this.finish();
                }
            });
        } else {

            // A fresh model is made first. For a reload it is replaced by the stored temp model;
            // otherwise its removeTempDir call discards earlier temp state before recording.
            recordModel = new RecordModel();
            recordModel.setContext(getApplicationContext());

            if (reloadPending) {
                recordModel = RecordModel.getTemp(getApplicationContext());
                showRecordFragment();
            } else {
                recordModel.removeTempDir();
                showRecordFragment();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // recordModel is assigned only in the branch that also builds recordFragment, so the null
        // check keeps onStop away from a fragment that was never created while FFmpeg was busy.
        if (saveOnStop) {
            if (recordModel != null) {
                recordModel = recordFragment.getRecordModel();
                // Only a model that has at least one segment and is not in trim mode is saved; an
                // empty recording or trim work leaves the earlier temp copy as it was.
                if (recordModel.shotMode != RecordModel.ShotMode.trim && recordModel.segmentCnt > 0) {
                    RecordModel.setTemp(recordModel);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes are mapped back to ActivityType, and only the preview's result is acted
        // on.
        final ActivityType type = ActivityType.ConvertInt(requestCode);
        switch (type) {

            case RecordPreview:
                if (resultCode == RecordActivity.RESULT_EXIT) {
                    setResult(RecordActivity.RESULT_EXIT);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first. Default handling runs only when it returns true
        // or when no fragment exists, as after the FFmpeg wait dialog.
        if (recordFragment == null || recordFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // The transition is overridden after super.finish, so the closing screen slides out to the
        // right instead of using the system default.
        super.finish();
        overridePendingTransition(R.anim.activity_hold, R.anim.activity_right_out);
    }

    private void showRecordFragment() {
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        recordFragment = new RecordFragment();
        recordFragment.setAudioPath(audioPath, music);
        recordFragment.setCommunityFragmentListener(new CommunityBaseFragment.CommunityFragmentListener() {

            @Override
            public void onBackEvent() {
                RecordActivity.this.finish();
            }
        });
        // On finish the model is serialized to JSON under the "RecordModel" extra. The preview is
        // started with the RecordPreview request code that onActivityResult checks.
        recordFragment.setRecordListener(new RecordFragment.RecordListener() {
            @Override
            public void finish(final RecordModel recordModel) {
                RecordActivity.this.recordModel = recordModel;
                final Gson gson = StringUtils.CreateGsonBuilder();
                final String record = gson.toJson(recordModel);
                final Intent intent = new Intent(RecordActivity.this.getApplicationContext(), RecordPreviewActivity.class);
                intent.putExtra("RecordModel", record);
                RecordActivity.this.startActivityForResult(intent, ActivityType.RecordPreview.getValue());
            }

        });

        // Clearing the flag after setReload means any later fragment from this activity starts
        // fresh instead of restoring again.
        if (reloadPending) {
            recordFragment.setReload(recordModel);
            reloadPending = false;
        }

        // replace rather than add, so any fragment already in flRoot is swapped out.
        fragmentTransaction.replace(R.id.flRoot, recordFragment);
        fragmentTransaction.commit();
    }
}
