/*
 * Runs the story video flow in one container, switching between a recording fragment and a preview
 * fragment. Each fragment is added once, then hidden or shown. onCreate reads the intent extras to
 * pick the start: a trim video path opens the preview directly in trim mode, a reload request
 * tries to resume a saved RecordModel draft, and otherwise the temp directory is cleared and
 * recording starts fresh. The RecordModel is the shared state. The record fragment hands over a
 * finished model through its listener, the preview edits it, and onStop saves it as a draft unless
 * it is a trim, has no segments, or is being uploaded. Results from the edit, vendor search and
 * hashtag screens are passed back into the preview fragment.
 */
package com.gartavio.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import gartavio.library.utility.DeviceInfo;
import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.community.fragment.record.RecordFragment;
import com.gartavio.core.community.fragment.record.RecordPreviewFragment;
import com.gartavio.core.dialog.AddLinkDialog;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.CustomerTag;
import com.gartavio.core.models.Download;
import com.gartavio.core.models.HashTag;
import com.gartavio.core.models.RecordModel;
import com.gartavio.lovely.R;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.gson.Gson;

public class StoryActivity extends AbstractBaseActivity
{
    /**
     * Each fragment is created on its first show and kept for the life of the activity, and later
     * switches only hide one and show the other. While recordFragment is null, back falls through
     * to the default handling.
     */
    RecordFragment recordFragment;
    RecordPreviewFragment previewFragment;
    RecordModel recordModel;
    BottomSheetLayout bottomSheet;
    /**
     * trimMode is set only in onCreate, when the intent carries a trim video path. In that mode,
     * leaving the preview finishes the activity instead of returning to recording.
     */
    boolean trimMode = false;
    /**
     * previewShowing records which fragment is visible, and onBackPressed uses it to decide whom
     * to ask.
     */
    boolean previewShowing = false;
    String audioPath = "";
    /**
     * saveOnStop is cleared only by the upload path, so onStop does not write an uploaded model
     * back as a draft.
     */
    boolean saveOnStop = true;
    /**
     * reload is consumed by the first creation of the record fragment, which receives the draft
     * through setReload and then clears the flag.
     */
    boolean reload = false;
    /**
     * music is parsed from the music_data JSON extra and handed to the record fragment together
     * with audioPath.
     */
    Download music = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.activity_hold, R.anim.activity_hold);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().hide();
        DeviceInfo.setFullScreen(this, true);
        setContentView(R.layout.activity_story);

        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        // The peek height is 300dp converted to pixels for the device density, for example 900
        // pixels on a 3x density screen.
        bottomSheet.setPeekSheetTranslation(DisplayUtils.DpToPixel(getBaseContext(), 300));
        bottomSheet.setShouldDimContentView(false);

        String trimVideoPath = "";
        String trimAudioPath = "";
        long trimDuration = 0;

        Intent intent = getIntent();
        if (intent != null)
        {
            // getStringExtra returns null when the extra is absent, so audioPath can become null
            // here instead of keeping its empty default.
            audioPath = intent.getStringExtra("audio_path");
            reload = intent.getBooleanExtra("reload", false);

            trimVideoPath = intent.getStringExtra("trim_video_path");
            trimAudioPath = intent.getStringExtra("trim_audio_path");
            trimDuration = intent.getLongExtra("duration", 0);

            String music_data = intent.getStringExtra("music_data");
            if (StringUtils.IsNullOrWhiteSpace(music_data) == false)
            {
                Gson gson = StringUtils.CreateGsonBuilder();
                music = gson.fromJson(music_data, Download.class);
            }
        }

        // While an FFmpeg command is still running, no model is built and confirming the message
        // closes the activity. recordModel then stays null, which the null check in onStop allows
        // for.
        if (FFmpeg.getInstance(getApplicationContext()).isFFmpegCommandRunning()) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.show("잠시후에 시도해주세요.");
            dialog.setConfirmListener(new ConfirmListenerAdapter() {
                @Override
                public void confirm() {
                    StoryActivity.this.finish();
                }
            });
        } else {
            recordModel = new RecordModel();
            recordModel.setContext(getApplicationContext());
            if (StringUtils.IsNullOrWhiteSpace(trimVideoPath) == false) {
                trimMode = true;
                recordModel.shotMode = RecordModel.ShotMode.trim;
                recordModel.videoPath = trimVideoPath;
                recordModel.audioPath = trimAudioPath;
                // A trim uses the passed duration, or 0 when the extra is missing, as both its
                // total length and its video length.
                recordModel.totalSecond = trimDuration;
                recordModel.videoSecond = trimDuration;
                showPreviewFragment();
            } else {
                if (reload) {
                    //이전에 종료되었던 동영상 불러오기
                    recordModel = RecordModel.getTemp(getApplicationContext());
                    // The fresh model is replaced by the stored one, and the stored model's own
                    // reload flag decides whether it is resumed.
                    if (recordModel.reload) {
                        // A saved model without a video path goes back to recording, otherwise straight to preview
                        if (StringUtils.IsNullOrWhiteSpace(recordModel.videoPath)) {
                            showRecordFragment();
                        } else {
                            showPreviewFragment();
                        }
                    } else {
                        reload = false; //시작 될때는 reload 꺼주고..
                        // With no resumable draft, the activity flag is cleared first, so
                        // showRecordFragment does not pass this model to setReload.
                        showRecordFragment();
                    }
                } else {
                    // A fresh start discards the temp directory left by an earlier session before
                    // recording begins.
                    recordModel.removeTempDir();

                    showRecordFragment();
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A draft is saved only for a non-trim model with at least one recorded segment. For
        // example, leaving after two segments calls setTemp, while leaving with zero segments
        // saves nothing.
        if(saveOnStop && recordModel!=null && recordModel.shotMode != RecordModel.ShotMode.trim && recordModel.segmentCnt > 0)
            RecordModel.setTemp(recordModel);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // These three requests are started only from the preview listener, so previewFragment
        // already exists when their results arrive.
        ActivityType type = ActivityType.ConvertInt(requestCode);
        switch(type){
            case RecordEdit:
                // Each branch accepts only the result code its screen returns on success. Any
                // other code, including a cancel whose data may be null, leaves the model
                // unchanged.
                if(resultCode == 13459) {
                    recordModel.videoPath = data.getStringExtra("video_path");
                    // The edited video path replaces the model's path, and the model is sent to
                    // the preview again so the preview uses the edited file.
                    previewFragment.setRecordModel(recordModel);
                }

                break;
            case VendorSearch:
                if(resultCode == 1000) {
                    String strVendor = data.getStringExtra("vendor_data");
                    if (!StringUtils.IsNullOrWhiteSpace(strVendor)) {
                        Gson gson = StringUtils.CreateGsonBuilder();
                        // The vendor arrives as JSON and is read with the shared Gson builder
                        // before it is added to the preview as a customer tag.
                        CustomerTag customerTag = gson.fromJson(strVendor, CustomerTag.class);

                        previewFragment.addVendor(customerTag);
                    }
                }

                break;

            case HashTag:
                if(resultCode == 13460) {
                    String strHashTag = data.getStringExtra("hashtag_data");
                    if (!StringUtils.IsNullOrWhiteSpace(strHashTag)) {
                        Gson gson = StringUtils.CreateGsonBuilder();
                        // The hashtag is read from JSON the same way and added to the preview.
                        HashTag hashTag = gson.fromJson(strHashTag, HashTag.class);
                        previewFragment.addHashTag(hashTag);
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In trim mode, back leaves the activity. Otherwise, if the fragment lets go, the preview
        // is marked hidden, its video is stopped and the record fragment is shown again.
        if(previewShowing)
        {
            if(trimMode)
                super.onBackPressed();
            else
            {
                // The preview's onBackPressed returns true when it has handled back itself. Only a
                // false return switches the screen back to recording.
                if(!previewFragment.onBackPressed())
                {
                    previewShowing = false;
                    //preview에서 record 로 되돌아가면서 다시 videoview 재생을 해야함..
                    previewFragment.stopVideo();
                    // showRecordFragment finds the existing record fragment here and hides the
                    // preview rather than creating anything new.
                    showRecordFragment();
                }
            }
        }
        else
        {
            // On the recording screen, the activity closes only when the fragment allows it, or
            // when no record fragment was created.
            if( recordFragment == null || recordFragment.onBackPressed()==true )
                super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applying the hold animation after finish makes the closing transition match the one set
        // at the start of onCreate.
        overridePendingTransition(R.anim.activity_hold, R.anim.activity_hold);
    }

    //#region Private Method
    private void showRecordFragment()
    {
        // The transaction is begun before the branch, and each branch commits it exactly once.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (recordFragment == null) {
            recordFragment = new RecordFragment();
            // The audio path and music are given to the fragment only when it is created, so later
            // returns to recording keep the first values.
            recordFragment.setAudioPath(audioPath, music);
            recordFragment.setCommunityFragmentListener(new CommunityBaseFragment.CommunityFragmentListener(){
                @Override
                public void onBackEvent() {
                    StoryActivity.this.finish();
                }
            });
            recordFragment.setRecordListener(new RecordFragment.RecordListener(){
                @Override
                public void finish(RecordModel recordModel) {
                    //current process is complete, go to next process
                    StoryActivity.this.recordModel = recordModel;
                    // The model returned by the record fragment replaces the activity's model
                    // before the preview is built or updated with it.
                    showPreviewFragment();
                }
            });

            if(reload)
            {
                // The draft model reaches the record fragment only on this first creation, and
                // only when a reload is still pending.
                recordFragment.setReload(recordModel);
                reload = false;
            }

            fragmentTransaction.add(R.id.flRoot, recordFragment);
            fragmentTransaction.commit();
        }
        else
        {
            // When the record fragment is shown again, its video is reset through restVideo before
            // the preview is hidden.
            recordFragment.restVideo();
            fragmentTransaction.hide(previewFragment);
            fragmentTransaction.show(recordFragment);
            fragmentTransaction.commit();
        }
    }

    private void showPreviewFragment()
    {
        // The flag is set before the transaction, so back handling treats the preview as visible
        // from this call on.
        previewShowing = true;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (previewFragment == null) {
            // The model is passed through newInstance only on first creation. Later calls pass the
            // current model through setRecordModel instead.
            previewFragment = RecordPreviewFragment.newInstance(recordModel);
            previewFragment.setCommunityFragmentListener(new CommunityBaseFragment.CommunityFragmentListener(){
                @Override
                public void onBackEvent() {
                    previewFragment.stopVideo(); //Stop the preview video before going back.
                    if (trimMode) {
                        StoryActivity.this.finish(); // If you trim video, you will have to finish the story activity which you started
                    } else {
                        previewShowing = false;
                        showRecordFragment(); //Initialize record fragment (Prepare video recording.)
                    }
                }
            });
            previewFragment.setPreviewListener(new RecordPreviewFragment.PreviewListener(){
                @Override
                public void upload() {
                    // Uploading turns off draft saving and finishes with result code 13456 for the
                    // caller.
                    saveOnStop = false;
                    StoryActivity.this.setResult(13456);
                    StoryActivity.this.finish();
                }

                @Override
                public void getHashTag() {
                    Intent intent = new Intent(getApplicationContext(), HashTagActivity.class);
                    startActivityForResult(intent, ActivityType.HashTag.getValue());
                }

                @Override
                public void getCustomer() {
                    Intent intent = new Intent(getApplicationContext(), VendorSearchActivity.class);
                    startActivityForResult(intent, ActivityType.VendorSearch.getValue());
                }

                @Override
                public void getLink() {
                    AddLinkDialog dialog = new AddLinkDialog();
                    // The link dialog is pre-filled with the model's card URL and tooltip, and
                    // confirmed values go to the preview's addLink.
                    dialog.setUrl(recordModel.cardUrl);
                    dialog.setTooltip(recordModel.cardTooltip);
                    dialog.setListener(new AddLinkDialog.OnLinkAddedListener() {
                        @Override
                        public void success(String url, String tooltip) {
                            previewFragment.addLink(url, tooltip);
                        }
                    });
                    dialog.show(getSupportFragmentManager(), null);

                }
            });

            fragmentTransaction.add(R.id.flRoot, previewFragment);
            fragmentTransaction.commit();
        } else {
            previewFragment.setRecordModel(recordModel);
            fragmentTransaction.hide(recordFragment);
            fragmentTransaction.show(previewFragment);
            fragmentTransaction.commit();
        }

        // Add a pending crew hashtag, if one is held
        if(RecordModel.tempCrew != null) {
            // tempCrew is static and shared across instances. A copy is added to the preview and
            // the field is cleared, so the same crew tag is added only once, on the first preview
            // shown after it was set.
            previewFragment.addHashTag(RecordModel.tempCrew.copy());
            RecordModel.tempCrew = null;
        }
    }

    //#endregion
}
