/*
 * Shows the screen before recording. A header pager holds a tab page and a live page, and flRoot
 * switches between the video upload list, the music selection list and music search through
 * changeFragment. Header tabs open those lists, start a new recording, or open the live category
 * screen. Results come back to onActivityResult, which may open RecordPreviewActivity, refresh the
 * music list, pass a picked track back to the caller, or close the screen. With the select_music
 * flag, paging stays locked and the upload and record tabs are hidden. Pulling the layout down
 * fades the background and dismisses the screen.
 */
package com.gartavio.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import gartavio.library.layout.GartavioViewPager;
import gartavio.library.utility.DeviceInfo;

import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.community.fragment.record.RecordSearchMusicFragment;
import com.gartavio.core.community.fragment.record.RecordSelectMusicFragment;
import com.gartavio.core.community.fragment.record.VideoUploadListFragment;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.GuideHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.layout.PullToDismissLayout;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;

public class RecordReadyActivity extends AbstractBaseActivity implements View.OnClickListener {
	/**
	 * Intent extra key. When true, the screen is used only to choose background music, and the
	 * flag is passed on to both music fragments.
	 */
	public static final String TAG_SELECT_MUSIC = "select_music";
	/**
	 * The fragment last placed in flRoot by changeFragment. Back handling and the select-music tab
	 * compare against it.
	 */
	private Fragment currentFragment;
	private VideoUploadListFragment videoUploadFragment;
	private RecordSelectMusicFragment musicSelectFragment;
	private RecordSearchMusicFragment musicSearchFragment;
	
	private GartavioViewPager headerPager;
	/**
	 * The tab views are assigned by HeaderPagerAdapter when it inflates its pages, so they stay
	 * null until the page holding them has been built.
	 */
	private TextView videoUploadTab;
	private TextView selectMusicTab;
	private TextView startRecordTab;
	private TextView selectLiveTab;
	private FrameLayout rootLayout;
	
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private final int permissionRequestCode = 127;
	
	private PullToDismissLayout pullLayout;
	/**
	 * Set when the pull gesture reaches its end, so that finish skips the slide-down exit
	 * animation.
	 */
	private boolean dismissed = false;
	private boolean selectMusic = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.activity_up_in, R.anim.activity_hold);
		setContentView(R.layout.activity_record_ready);
		
		getSupportActionBar().hide();
		
		DeviceInfo.setFullScreen(this, true);
		
		// get intent data
		if(getIntent() != null){
			selectMusic = getIntent().getBooleanExtra(TAG_SELECT_MUSIC, false);
		}
		
		pullLayout = (PullToDismissLayout)findViewById(R.id.plRecordReady);
		pullLayout.setCallback(new PullToDismissLayout.PullCallback(){
			@Override
			public void onPull(float percent) {
				// The background fades twice as fast as the pull. Percent 0 gives alpha 255, 0.25
				// gives 127, and 0.5 gives 0; at 0.75 the value is -127, which is clamped to 0.
				int alpha = (int) ((1F - (percent * 2F)) * 255);
				if(alpha < 0)
					alpha = 0;
				getWindow().getDecorView().setBackgroundColor(Color.argb(alpha, 0, 0, 0));
				
				// Only a pull of exactly 1 dismisses the screen; partial pulls only change the
				// fade.
				if(percent == 1F){
					dismissed = true;
					supportFinishAfterTransition();
				}
			}

			@Override public void onPullStart() {}
			@Override public void onPullCancel() {}
			@Override public void onPullComplete() {}
		});
		
		rootLayout = (FrameLayout)findViewById(R.id.flRoot);
		
		headerPager = (GartavioViewPager)findViewById(R.id.vpHeader);
		HeaderPagerAdapter headerAdapter = new HeaderPagerAdapter();
		headerPager.setAdapter(headerAdapter);
		// The limit covers both pages, so neither page is destroyed while the other is shown.
		headerPager.setOffscreenPageLimit(2);
		headerPager.setCurrentItem(0);
		// Swiping starts disabled. It is enabled below only for broadcasting logins and is
		// disabled again in music-only mode.
		headerPager.setPagingDisabled();
		headerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// The content area is enabled only while the tab page is shown and disabled on the
				// live page.
				if(position == 0){
					rootLayout.setEnabled(true);
				}else{
					rootLayout.setEnabled(false);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}});
		
		// the live page can only be reached when broadcasting is enabled for the login
		Login login = ConfigHelper.getLogin(getApplicationContext());
		LogHelper.writeLogWarn("RecordReadyActivity", "broadcast " + login.broadcast);
		// The value is compared with the string "1"; any other value, including null, leaves
		// paging off.
		if("1".equals(login.broadcast))
			headerPager.setPagingEnabled();
		
		// 如果這個 Activity 為新增背景音樂再用到的時候
		if(selectMusic){
			// This runs after the broadcast check, so music-only mode keeps paging locked even for
			// broadcasting logins.
			headerPager.setPagingDisabled();
		}
		
		// All three fragments are created once, up front, and then swapped in and out of flRoot by
		// changeFragment.
		videoUploadFragment = VideoUploadListFragment.newInstance();
		videoUploadFragment.setCommunityFragmentListener(new CommunityBaseFragment.CommunityFragmentListener(){
			@Override
			public void onBackEvent() {
				finish();
			}});
		
		musicSelectFragment = RecordSelectMusicFragment.newInstance(selectMusic);
		musicSelectFragment.setCommunityFragmentListener(new CommunityBaseFragment.CommunityFragmentListener(){
			@Override
			public void onBackEvent() {
				finish();
			}});
		
		musicSearchFragment = RecordSearchMusicFragment.newInstance(selectMusic);
		musicSearchFragment.setCommunityFragmentListener(new CommunityBaseFragment.CommunityFragmentListener(){
			@Override
			public void onBackEvent() {
				// Back from search returns to the select-music list instead of closing the screen.
				musicSearchFragment.changeToSelectMusicFragment();
			}});
		
		findViewById(R.id.btnRecordReadyCancel).setOnClickListener(this);
		
		// The screen opens on music selection, matching the tab the adapter draws as selected.
		changeFragment(FragmentKind.SELECT_MUSIC);
	}
	
	@Override
	public void finish() {
		super.finish();
		
		if(!dismissed)
			overridePendingTransition(R.anim.activity_hold, R.anim.activity_down_out);
		
		// Whichever path calls finish, the upload list's background loading is stopped and its
		// resources are released.
		if(videoUploadFragment != null){
			videoUploadFragment.stopVideoListAsyncTask();
			videoUploadFragment.recycleRecordReadyVideoListFragment();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Both guide callbacks request runtime permissions, but only on API 23 and above, where
		// those permissions exist.
		GuideHelper.showGuide(getApplicationContext(), 
				(LinearLayout)findViewById(R.id.llGuide01), 
				R.drawable.guide_record_ready_01, 
				"record_ready_01", new GuideHelper.GuideListener(){
					@Override public void click() {
						if (android.os.Build.VERSION.SDK_INT >= 23)
							requestMissingPermissions();
					}
					@Override public void next() {
						if (android.os.Build.VERSION.SDK_INT >= 23)
							requestMissingPermissions();
					}});
	}
	
	@Override
	public void onBackPressed() {
		// While search is showing, back is routed to it, which switches to the select list rather
		// than closing.
		if(currentFragment == musicSearchFragment){
			musicSearchFragment.onBackEvent();
		}else{
			super.onBackPressed();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void requestMissingPermissions(){
		if (checkSelfPermission(Manifest.permission.CAMERA) 
		!= PackageManager.PERMISSION_GRANTED
		|| checkSelfPermission(Manifest.permission.RECORD_AUDIO) 
		!= PackageManager.PERMISSION_GRANTED
		|| checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
		!= PackageManager.PERMISSION_GRANTED) {
			this.requestPermissions(
					new String[]{
						Manifest.permission.CAMERA,
						Manifest.permission.RECORD_AUDIO,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, permissionRequestCode);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String [] permissions, int[] grantResults) {
	    switch (requestCode) {
	    case permissionRequestCode: {
	        // The indices follow the request array order. Unless all three are granted, the screen
	        // closes.
	        if (grantResults.length >= 3 &&
	        	grantResults[0] == PackageManager.PERMISSION_GRANTED && 
	        	grantResults[1] == PackageManager.PERMISSION_GRANTED && 
	        	grantResults[2] == PackageManager.PERMISSION_GRANTED) {
			} else {
				LogHelper.writeLog("RecordReadyActivity", "Permission always deny");
			    finish();
		    }
	        break;
	    }
	    }
	}
	
	public enum FragmentKind{
		VIDEO_UPLOAD, 
		SELECT_MUSIC, 
		SEARCH_MUSIC
	}
	
	/**
	 * Switches without animation; changeFragment applies animations only when both ids are
	 * non-zero.
	 */
	public void changeFragment(FragmentKind fragmentKind){
		changeFragment(fragmentKind, 0, 0);
	}

	public void changeFragment(FragmentKind fragmentKind, int enterAnimation, int exitAnimation){
		switch(fragmentKind){
			case VIDEO_UPLOAD:{
				currentFragment = videoUploadFragment;
				break;
			}
			case SELECT_MUSIC:{
				currentFragment = musicSelectFragment;
				// When musicSearchFragment reports that it is not initial, asking for SELECT_MUSIC
				// shows the search fragment instead, and the favorite check below is skipped.
				if(!musicSearchFragment.isInitial()){
					currentFragment = musicSearchFragment;
					break;
				}
				// If favorites changed in search, the select list is reloaded before it is shown
				// again.
				if(musicSearchFragment.isFavoriteChanged()){
					musicSelectFragment.updateMusicList(true, true);
				}
				break;
			}
			case SEARCH_MUSIC:{
				currentFragment = musicSearchFragment;
				break;
			}
		}
		
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		if(enterAnimation != 0 && exitAnimation != 0)
			fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation);
		// replace drops whatever is in flRoot, so only currentFragment is attached afterwards.
		fragmentTransaction.replace(R.id.flRoot, currentFragment);
		fragmentTransaction.commit();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnRecordReadyCancel:{
				finish();
				break;
			}
			case R.id.tvVideoUpload:{
				// The selected tab is drawn black at 8pt and the other grey at 7pt. The adapter
				// applies the selected style to selectMusicTab when it creates it.
				selectMusicTab.setTextColor(Color.GRAY);
			    selectMusicTab.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
				videoUploadTab.setTextColor(Color.BLACK);
				videoUploadTab.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
				changeFragment(FragmentKind.VIDEO_UPLOAD, 
					R.anim.activity_right_in, R.anim.activity_right_out);
				break;
			}
			case R.id.tvSelectMusic:{
				// While search is on screen, this tab does nothing.
				if(currentFragment != musicSearchFragment){
					videoUploadTab.setTextColor(Color.GRAY);
					videoUploadTab.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
					selectMusicTab.setTextColor(Color.BLACK);
					selectMusicTab.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
					changeFragment(FragmentKind.SELECT_MUSIC, 
						R.anim.activity_left_in, R.anim.activity_left_out);
				}
				break;
			}
			case R.id.tvStartRecord:{
				// 進入錄影畫面的時候停止掉 VideoList 的相關動作
				if(currentFragment == videoUploadFragment)
					videoUploadFragment.stopVideoListAsyncTask();

				Intent intent = new Intent(getBaseContext(), RecordActivity.class);
				// An empty audio path starts a recording with no background track.
				intent.putExtra("audio_path", "");
				startActivityForResult(intent, ActivityType.Record.getValue());
				break;
			}
			case R.id.tvSelectLive:{
				Intent intent = new Intent(this, LiveCategoryActivity.class);
				startActivityForResult(intent, ActivityType.Live.getValue());
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		ActivityType activityType = ActivityType.ConvertInt(requestCode);
		// A track picked in the music category detail screen is forwarded unchanged to this
		// screen's caller, and then the screen closes.
		if(activityType == ActivityType.RecordMusicCategoryDetail){
			if(resultCode == RESULT_OK){
				// 回傳選取的音樂
				Intent intent = new Intent();
				intent.putExtra(RecordPreviewActivity.MUSIC_DATA, data.getStringExtra(RecordPreviewActivity.MUSIC_DATA));
				setResult(RESULT_OK, intent);
				finish();
			}
		}else{
			switch (resultCode) {
				// 13456 is the result RecordPreviewActivity sets on upload, so this screen closes
				// too.
				case 13456:{
					finish();
					break;
				}
				// 1000 asks for the music list to be refreshed.
				case 1000:{
					musicSelectFragment.updateMusicList(true, true);
					break;
				}
				// Any other request returning OK is expected to carry the recorded model as JSON,
				// which is forwarded to RecordPreviewActivity.
				case RESULT_OK:{
					// 預覽影片
					Intent intent = new Intent(getBaseContext(), RecordPreviewActivity.class);
					intent.putExtra("RecordModel", 
							data.getStringExtra("RecordModel"));
					startActivityForResult(intent, ActivityType.RecordPreview.getValue());
					break;
				}
			}
		}
	}
	
	/**
	 * Has two pages: page 0 holds the upload, music and record tabs, and page 1 holds the live
	 * tab. Each page is inflated when the pager asks for it and removed when it is destroyed.
	 */
	private class HeaderPagerAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view;
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(position == 0){
				view = inflater.inflate(R.layout.list_header_item_record_ready, null);
				videoUploadTab = (TextView)view.findViewById(R.id.tvVideoUpload);
				videoUploadTab.setOnClickListener(RecordReadyActivity.this);
				selectMusicTab = (TextView)view.findViewById(R.id.tvSelectMusic);
				selectMusicTab.setTextColor(Color.BLACK);
				selectMusicTab.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
				selectMusicTab.setOnClickListener(RecordReadyActivity.this);
				startRecordTab = (TextView)view.findViewById(R.id.tvStartRecord);
				startRecordTab.setOnClickListener(RecordReadyActivity.this);
				
				// 如果這個 Activity 為新增背景音樂再用到的時候
				if(selectMusic){
					videoUploadTab.setVisibility(View.INVISIBLE);
					startRecordTab.setVisibility(View.INVISIBLE);
				}
			}else{
				view = inflater.inflate(R.layout.list_header_item_record_live, null);
				selectLiveTab = (TextView)view.findViewById(R.id.tvSelectLive);
				selectLiveTab.setOnClickListener(RecordReadyActivity.this);
			}
			
			// The added view itself is returned as the page key, which is why isViewFromObject
			// compares by identity.
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}
		
		@Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	}
}
