/*
 * Shows a preview of a recorded clip. A RecordModel arrives as JSON in the launching intent, is
 * deserialized and handed to a RecordPreviewFragment. The fragment's listener callbacks open hash
 * tag, vendor and link pickers, and their results come back through onActivityResult into the same
 * fragment. While an FFmpeg command is running, or when no model was passed, only a dialog is
 * shown, and confirming it closes the screen. On stop, the fragment's current model is kept as the
 * temporary record unless an upload began, and finish can relaunch RecordActivity when the caller
 * asked for a reload.
 */
package com.gartavio.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import gartavio.library.utility.DeviceInfo;
import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.dialog.AddLinkDialog;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.community.fragment.record.RecordPreviewFragment;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.CustomerTag;
import com.gartavio.core.models.Download;
import com.gartavio.core.models.HashTag;
import com.gartavio.core.models.RecordModel;
import com.gartavio.lovely.R;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.gson.Gson;

public class RecordPreviewActivity extends AbstractBaseActivity {
	/**
	 * Result code from the RecordEdit screen that carries an edited model; onActivityResult
	 * reloads the fragment only on this code.
	 */
	public static final int RESULT_RELOAD = 13459;
	/**
	 * Result code from HashTagActivity; the tag is sent as JSON under HASH_TAG_DATA.
	 */
	public static final int RESULT_HASH_TAG = 13460;
	public static final String VIDEO_PATH = "video_path";
	public static final String AUDIO_PATH = "audio_path";
	public static final String HASH_TAG_DATA = "hashtag_data";
	public static final String MUSIC_DATA = "music_data";
	/**
	 * Boolean intent extra. When it is true, finish starts RecordActivity again and passes the
	 * same flag on.
	 */
	public static final String RELOAD = "reload";
	
	BottomSheetLayout bottomSheet;
	
	RecordPreviewFragment previewFragment;
	RecordModel recordModel;
	/**
	 * True when the deserialized model's shotMode is trim.
	 */
	boolean trimMode = false;
	
	String audioPath = "";
	/**
	 * Cleared by the upload callback, so that onStop does not store the model as the temporary
	 * record after it has been handed off.
	 */
	boolean saveOnStop = true;
	/**
	 * Taken from the RELOAD extra and cleared on upload. It decides whether finish relaunches
	 * RecordActivity.
	 */
	boolean reloadOnFinish = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_hold);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getSupportActionBar().hide();
		DeviceInfo.setFullScreen(this, true);
		setContentView(R.layout.activity_record_preview);
		
		bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
		// The sheet peeks 300dp up, converted to pixels for the current display density.
		bottomSheet.setPeekSheetTranslation(DisplayUtils.DpToPixel(getBaseContext(), 300));
		bottomSheet.setShouldDimContentView(false);
		
		String recordData = "";
		
		Intent intent = getIntent();
		if(intent != null){
			// If the extra is missing, audioPath becomes null rather than staying at its empty
			// default.
			audioPath = intent.getStringExtra(AUDIO_PATH);
			reloadOnFinish = intent.getBooleanExtra(RELOAD, false);
			recordData = intent.getStringExtra("RecordModel");
		}
		
		// FFmpeg is a shared instance. While any command is still running, the preview is never
		// set up, so recordModel stays null and onStop saves nothing.
		if(FFmpeg.getInstance(getApplicationContext()).isFFmpegCommandRunning()){
			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.show(getString(R.string.dialog_ffmpeg_wait));
			dialog.setConfirmListener(new ConfirmListenerAdapter(){
				@Override
				public void confirm() {
					finish();
				}});
		}else{
			if(!StringUtils.IsNullOrWhiteSpace(recordData)){
				Gson gson = StringUtils.CreateGsonBuilder();
				recordModel = gson.fromJson(recordData, RecordModel.class);
				// Gson builds the model without a context, so one is attached here before the
				// fragment uses it.
				recordModel.setContext(getApplicationContext());
				
				trimMode = recordModel.shotMode == RecordModel.ShotMode.trim;
				
				// add fragment
				setupPreviewFragment();
			}else{
				// Without model data there is nothing to preview. The same wait dialog is shown,
				// and confirming it closes the screen.
				ConfirmDialog dialog = new ConfirmDialog(this);
				dialog.show(getString(R.string.dialog_ffmpeg_wait));
				dialog.setConfirmListener(new ConfirmListenerAdapter(){
					@Override
					public void confirm() {
						finish();
					}});
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// recordModel is non-null only after setupPreviewFragment has run, so previewFragment
		// exists here. The model is read back from the fragment because edits are made there.
		if(saveOnStop && recordModel != null){
			recordModel = previewFragment.getRecordModel();
			// Trim sessions, and models with no recorded segments, are not kept as the temporary
			// record.
			if(recordModel.shotMode != RecordModel.ShotMode.trim && recordModel.segmentCnt > 0)
				RecordModel.setTemp(recordModel);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		ActivityType type = ActivityType.ConvertInt(requestCode);
		LogHelper.writeLogInfo("RecordPreviewActivity", "onActivityResult " + type);
		switch(type){
			case RecordEdit:{
				// An edited model replaces both this activity's copy and the fragment's copy, so
				// onStop and the link dialog see the edits.
				if(resultCode == RESULT_RELOAD){
					String recordData = data.getStringExtra("RecordModel");
					Gson gson = StringUtils.CreateGsonBuilder();
					recordModel = gson.fromJson(recordData, RecordModel.class);
					recordModel.setContext(getApplicationContext());
					
					previewFragment.setRecordModel(recordModel);
				}
				break;
			}
			case HashTag:{
				if(resultCode == RESULT_HASH_TAG){
					String strHashTag = data.getStringExtra(HASH_TAG_DATA);
					if(!StringUtils.IsNullOrWhiteSpace(strHashTag)){
						Gson gson = StringUtils.CreateGsonBuilder();
						HashTag hashTag = gson.fromJson(strHashTag, HashTag.class);
						previewFragment.addHashTag(hashTag);
					}
				}
				break;
			}
			case VendorSearch:{
				// The vendor search reports a pick with result code 1000 and sends the tag as JSON
				// under vendor_data.
				if(resultCode == 1000){
					String strVendor = data.getStringExtra("vendor_data");
					if(!StringUtils.IsNullOrWhiteSpace(strVendor)){
						Gson gson = StringUtils.CreateGsonBuilder();
						CustomerTag customerTag = gson.fromJson(strVendor, CustomerTag.class);
						previewFragment.addVendor(customerTag);
					}
				}
				break;
			}
			// The music screen returns the chosen track as Download JSON under MUSIC_DATA.
			case RecordReady:{
				if(resultCode == RESULT_OK){
					String strMusic = data.getStringExtra(RecordPreviewActivity.MUSIC_DATA);
					if(!StringUtils.IsNullOrWhiteSpace(strMusic)){
						Gson gson = StringUtils.CreateGsonBuilder();
						Download music = gson.fromJson(strMusic, Download.class);
						previewFragment.setMusic(music);
					}
				}
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// previewFragment is null when onCreate took a dialog path, so back simply closes the
		// screen.
		if(previewFragment == null){
			finish();
			return;
		}
		// The fragment gets the first chance to consume back. Only when it declines is playback
		// stopped and the screen closed.
		if(!previewFragment.onBackPressed()){
			previewFragment.stopVideo();
			finish();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		
		// The relaunch runs after super.finish. The new RecordActivity receives RELOAD set to
		// true.
		if(reloadOnFinish){
			Intent intent = new Intent(getApplicationContext(), RecordActivity.class);
			intent.putExtra(RELOAD, true);
			startActivityForResult(intent, ActivityType.Record.getValue());
		}
		
		overridePendingTransition(R.anim.activity_hold, R.anim.activity_right_out);
	}
	
	/**
	 * Reuses a RecordPreviewFragment already present in flRoot and creates one from recordModel
	 * only when none is there. A reused fragment is given the model through setRecordModel
	 * instead. Both listeners are set in either case, before the transaction is committed.
	 */
	private void setupPreviewFragment(){
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		
		Fragment existing = getSupportFragmentManager().findFragmentById(R.id.flRoot);
		previewFragment = existing instanceof RecordPreviewFragment ? (RecordPreviewFragment) existing : RecordPreviewFragment.newInstance(recordModel);
		previewFragment.setCommunityFragmentListener(new CommunityBaseFragment.CommunityFragmentListener(){
			@Override
			public void onBackEvent() {
				previewFragment.stopVideo();
				finish();
			}});
		previewFragment.setPreviewListener(new RecordPreviewFragment.PreviewListener(){
			@Override
			public void upload() {
				// Upload hands the clip off. Clearing both flags prevents the temporary save and
				// the RecordActivity relaunch, and result 13456 makes RecordReadyActivity finish
				// as well.
				saveOnStop = false;
				reloadOnFinish = false;
				setResult(13456);
				finish();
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
				// The link dialog is prefilled with the model's current card URL and tooltip.
				dialog.setUrl(recordModel.cardUrl);
				dialog.setTooltip(recordModel.cardTooltip);
				dialog.setListener(new AddLinkDialog.OnLinkAddedListener() {
					@Override public void success(String url, String tooltip) {
						previewFragment.addLink(url, tooltip);
					}
				});
				dialog.show(getSupportFragmentManager(), null);
			}
		});
		
		if(previewFragment != existing)
			fragmentTransaction.add(R.id.flRoot, previewFragment);
		else
			previewFragment.setRecordModel(recordModel);
		fragmentTransaction.commit();
		
		// A pending crew tag stored on RecordModel is added once as a copy. The static field is
		// then cleared so a later setup does not add it again.
		if(RecordModel.tempCrew != null){
			previewFragment.addHashTag(RecordModel.tempCrew.copy());
			RecordModel.tempCrew = null;
		}
	}
}
