/*
 * Full-screen intro with three swipeable text pages over a muted, looping asset video. The page
 * indicators, the left or right logo and a start button follow the selected page. The start button
 * appears on the last page and opens login after a blur. Login and sign-up can hand off to each
 * other through custom result codes. A RESULT_OK from either is passed to this activity's caller,
 * which then closes. Page fragments read their text from static arrays that onCreate fills, so
 * onCreate must run before any page is created.
 */
package com.gartavio.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import gartavio.library.utility.DeviceInfo;
import gartavio.library.utility.blurbehind.BlurBehind;
import gartavio.library.utility.blurbehind.BlurCompleteListener;

import com.gartavio.core.enums.ActivityType;
import com.gartavio.lovely.R;
import com.bumptech.glide.RequestManager;
import com.volokh.danylo.video_player_manager.ui.ScalableTextureView;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

import java.io.IOException;

public class EntryActivity extends FragmentActivity
{
	/**
	 * Result codes the login and sign-up screens return to switch to the other. RESULT_SIGNUP from
	 * login opens sign-up, and RESULT_LOGIN from sign-up opens login.
	 */
	public static final int RESULT_LOGIN = 9898;
	public static final int RESULT_SIGNUP = 9899;

	/**
	 * Static so the nested static fragment can read them. They are indexed by page position 0 to 2
	 * and filled in onCreate.
	 */
	private static String[] titles = null;
	private static String[] contents = null;

	/**
	 * Starts at 0, so the first back press is always far past the threshold and only shows the
	 * toast.
	 */
	private long lastBackPressTime = 0;
	private RequestManager glideManager;
	/**
	 * Single-player manager for the intro video. Its item-change listener does nothing.
	 */
	private com.volokh.danylo.video_player_manager.manager.VideoPlayerManager<com.volokh.danylo.video_player_manager.meta.MetaData> videoPlayerManager = new com.volokh.danylo.video_player_manager.manager.SingleVideoPlayerManager(
			new com.volokh.danylo.video_player_manager.manager.PlayerItemChangeListener()
	{
		@Override
		public void onPlayerItemChanged(com.volokh.danylo.video_player_manager.meta.MetaData metaData)
		{
		}
	});

	private VideoPlayerView videoPlayer = null;
	private LinearLayout pageIndicatorGroup = null;
	private View[] pageIndicators = null;
	private Button startButton = null;
	private ImageView logoLeft = null;
	private ImageView logoRight = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the intro video plays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		DeviceInfo.setFullScreen(this, true);

		setContentView(R.layout.activity_entry);

		titles = new String[] {getString(R.string.activity_entry_title_01),
				getString(R.string.activity_entry_title_02),
				getString(R.string.activity_entry_tilte_03)};

		contents = new String[] {getString(R.string.activity_entry_content_01),
				getString(R.string.activity_entry_content_02),
				getString(R.string.activity_entry_content_03)};

		ViewPager vpEntry = (ViewPager) findViewById(R.id.vpEntry);
		vpEntry.setAdapter(new EntryPagerAdapter(getSupportFragmentManager()));
		vpEntry.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float offset, int offsetPx)
			{

			}

			@Override
			public void onPageSelected(int newPosition)
			{
				setPageIndicator(newPosition);
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});

		logoLeft = (ImageView) findViewById(R.id.ivLogo01);
		logoRight = (ImageView) findViewById(R.id.ivLogo02);

		videoPlayer = (VideoPlayerView) findViewById(R.id.videoPlayerView);
		videoPlayer.setScaleType(ScalableTextureView.ScaleType.ASPECT_FILL);
		videoPlayer.setLooping(true);
		videoPlayer.muteVideo();

		pageIndicatorGroup = (LinearLayout) findViewById(R.id.llPageIndicatorGroup);
		// Finds views named vPageIndicator1 to vPageIndicator3 by resource name. The count 3
		// matches the adapter's getCount and the text arrays.
		pageIndicators = new View[3];
		int vGroupId;
		for (int i = 0; i < 3; i++)
		{
			vGroupId = getResources().getIdentifier("vPageIndicator" + (i + 1),
					"id", getPackageName());
			pageIndicators[i] = (View) findViewById(vGroupId);
		}

		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/a_old_photograph_shop3.ttf");

		startButton = (Button) findViewById(R.id.btnStart);
		startButton.setTypeface(font);
		// Hidden until setPageIndicator reaches the last page.
		startButton.setVisibility(View.GONE);
		startButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The blur runs first, and its completion callback launches login with no
				// transition animation.
				BlurBehind.getInstance().execute(EntryActivity.this,
						new BlurCompleteListener()
				{
					@Override
					public void onBlurComplete()
					{
						Intent i = new Intent(getApplicationContext(),
								LoginNewActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivityForResult(i, ActivityType.Login.getValue());
					}
				});
			}
		});

		// Sets the indicators, logo and button for page 0, since onPageSelected is not called for
		// the initial page.
		setPageIndicator(0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		try
		{
			// The video is reopened on every resume because onStop stops playback. An IOException
			// is only printed and the video does not start.
			AssetFileDescriptor a = getAssets().openFd("intro_movie.mp4");
			videoPlayerManager.playNewVideo(null, videoPlayer, a);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		videoPlayerManager.stopAnyPlayback();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Maps the request code back to an ActivityType to tell which child screen returned.
		ActivityType type = ActivityType.ConvertInt(requestCode);

		if (type == ActivityType.Login)
		{
			// The user can bounce between login and sign-up as often as they like while this
			// activity stays underneath.
			if (resultCode == RESULT_SIGNUP)
			{
				BlurBehind.getInstance().execute(this, new BlurCompleteListener()
				{
					@Override
					public void onBlurComplete()
					{
						Intent i = new Intent(getApplicationContext(),
								SignUpNewActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivityForResult(i, ActivityType.SignUp.getValue());
					}
				});
			}

			if (resultCode == RESULT_OK)
			{
				// A successful login or sign-up is passed to this activity's caller, and the intro
				// closes.
				setResult(RESULT_OK);
				finish();
			}
		}

		if (type == ActivityType.SignUp)
		{
			if (resultCode == RESULT_LOGIN)
			{
				BlurBehind.getInstance().execute(this, new BlurCompleteListener()
				{
					@Override
					public void onBlurComplete()
					{
						Intent i = new Intent(getApplicationContext(),
								LoginNewActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivityForResult(i, ActivityType.Login.getValue());
					}
				});
			}

			if (resultCode == RESULT_OK)
			{
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// Any exception here is printed, so the player teardown below still runs.
			glideManager.onDestroy();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// The player is reset and terminated before super.onDestroy.
		videoPlayerManager.resetMediaPlayer();
		videoPlayerManager.terminate();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		long nowPressTime = System.currentTimeMillis();
		// Two presses within 3.5 s exit. For example, a press at time T shows the toast and stores
		// T. A second press at T+2000 exits, but one at T+4000 shows the toast again and restarts
		// the window.
		if (nowPressTime - lastBackPressTime > 3500)
		{
			Toast.makeText(getBaseContext(), R.string.exit_message, Toast.LENGTH_LONG).show();
			lastBackPressTime = nowPressTime;
		}
		else
		{
			// Returns 0, which equals RESULT_CANCELED, to the caller.
			setResult(0);
			super.onBackPressed();
		}
	}

	public void setPageIndicator(final int newPosition)
	{
		// The update is posted to the main looper, so it runs later on the UI thread, not inside
		// this call.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				for (int i = 0; i < pageIndicators.length; i++)
				{
					String drawableFileName = null;
					if (i == newPosition)
						drawableFileName = "circle_page_indicator_entry_on";
					else
						drawableFileName = "circle_page_indicator_entry_off";

					// Looks up the on or off indicator drawable by resource name for each dot.
					int drawableId = getResources().getIdentifier(drawableFileName,
							"drawable", getPackageName());

					pageIndicators[i].setBackgroundResource(drawableId);
				}

				// Even pages (0 and 2) show the left logo, and page 1 shows the right one.
				if (newPosition % 2 == 0)
				{
					logoLeft.setVisibility(View.VISIBLE);
					logoRight.setVisibility(View.INVISIBLE);
				}
				else
				{
					logoLeft.setVisibility(View.INVISIBLE);
					logoRight.setVisibility(View.VISIBLE);
				}

				// On the last page the button fades in from alpha 0, and the indicators hide as
				// soon as the fade starts.
				if (newPosition == 2)
				{
					startButton.setVisibility(View.VISIBLE);
					startButton.setAlpha(0f);
					startButton.animate().alpha(1.0f).setListener(
							new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationStart(Animator animation)
						{
							super.onAnimationStart(animation);
							pageIndicatorGroup.setVisibility(View.GONE);
						}
					});
				}
				else if (newPosition == 1 &&
						startButton.getVisibility() == View.VISIBLE)
				{
					// Going back from the last page hides the indicators while the button fades
					// out. They reappear when the fade ends, and the button stays VISIBLE at alpha
					// 0.
					pageIndicatorGroup.setVisibility(View.GONE);
					startButton.setAlpha(1f);
					startButton.animate().alpha(0.0f).setListener(
							new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							super.onAnimationEnd(animation);
							pageIndicatorGroup.setVisibility(View.VISIBLE);
						}
					});
				}
				else
				{
					// Page 0, or page 1 without a visible button, hides the button at once and
					// shows the indicators.
					startButton.setVisibility(View.GONE);
					pageIndicatorGroup.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private class EntryPagerAdapter extends FragmentPagerAdapter
	{
		EntryPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// FragmentPagerAdapter calls this only when no fragment exists yet for the position.
			return EntryPageFragment.newInstance(position);
		}

		@Override
		public int getCount()
		{
			return 3;
		}
	}

	public static class EntryPageFragment extends Fragment
	{
		private TextView titleView = null;
		private TextView contentView = null;

		private int pageIndex;

		/**
		 * pageIndex is also stored in the arguments so a fragment the system recreates can recover
		 * it.
		 */
		public static EntryPageFragment newInstance(int pageIndex)
		{
			EntryPageFragment fragment = new EntryPageFragment();
			fragment.pageIndex = pageIndex;
			Bundle args = new Bundle();
			args.putInt("pageIndex", pageIndex);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState)
		{
			// Re-read from the arguments because the field is not set on a recreated fragment. The
			// value must be 0 to 2 to index the static arrays.
			pageIndex = getArguments().getInt("pageIndex");
			View rootView = inflater.inflate(
					R.layout.fragment_entry, container, false);

			// The same asset font as the start button is loaded each time a page view is created.
			Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
					"fonts/a_old_photograph_shop3.ttf");

			titleView = (TextView) rootView.findViewById(R.id.tvTitle);
			titleView.setText(titles[pageIndex]);
			titleView.setTypeface(font);
			contentView = (TextView) rootView.findViewById(R.id.tvContent);
			contentView.setText(contents[pageIndex]);
			contentView.setTypeface(font);

			return rootView;
		}
	}
}
