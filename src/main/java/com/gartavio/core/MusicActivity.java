/*
 * Shows one music track: it reads a Download from the JSON "music" extra and closes at once if
 * there is none. Otherwise it fills the header, fetches the like state, and pages two product
 * thumbnail lists, hot and new, behind tabs. The record button downloads the track file if it is
 * not yet on disk and then opens RecordActivity. The like icon flips is_like locally and on the
 * server. App bar offset changes set scrollState and post repeatAction again, so once the offset
 * has stayed still for 50 ms the bar snaps fully open or closed in the last direction it moved.
 */
package com.gartavio.core;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gartavio.library.layout.GartavioViewPager;

import com.gartavio.core.adapter.MusicAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.child.ProductThumbFragment;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.AppBarStateChangeListener;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Download;
import com.gartavio.core.models.Product;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class MusicActivity extends AbstractBaseActivity implements View.OnClickListener
{
	/**
	 * Intent extra key whose value is a Download serialized as JSON.
	 */
	public static final String TAG_MUSIC = "music";
	private Download download;
	private ImageView likeIcon;
	private GartavioViewPager productPager;
	private ImageButton recordButton;
	private ProgressDialog progressDialog;
	private MusicAdapter.DownloadThread downloadTask;
	private AppBarLayout appBar;
	/**
	 * Last absolute app bar offset in pixels between the two ends; the next offset is compared
	 * with it to find the scroll direction.
	 */
	private int lastOffset = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_music);
		getSupportActionBar().hide();
		if (getIntent() != null)
		{
			String strMusic = getIntent().getStringExtra(TAG_MUSIC);
			if (!StringUtils.IsNullOrWhiteSpace(strMusic))
			{
				Gson gson = StringUtils.CreateGsonBuilder();
				download = gson.fromJson(strMusic, Download.class);
			}
		}

		// finish() does not return from onCreate, so all setup sits in the else branch, which
		// relies on download being non-null.
		if (download == null)
			finish();
		else
		{
			appBar = (AppBarLayout) findViewById(R.id.appBar);
			appBar.addOnOffsetChangedListener(new AppBarStateChangeListener()
			{
				@Override
				public void offsetChanged(AppBarLayout appBarLayout, State state, int verticalOffset)
				{
					// verticalOffset is zero or negative, hence the abs. At 0 or at the full
					// scroll range the bar has already settled, so no snap is queued.
					int current = Math.abs(verticalOffset);
					if (current == 0 || current == appBar.getTotalScrollRange())
						return;

					// Example with a 300 px range: going from 100 to 140 means COLLAPSED, and the
					// snap then collapses fully; going from 140 to 120 means EXPANDED. An equal
					// offset keeps the previous direction.
					if (current > lastOffset)
						scrollState = State.COLLAPSED;
					else if (current < lastOffset)
						scrollState = State.EXPANDED;

					// Removing the pending action before posting it again means only the last
					// change in any 50 ms window triggers a snap.
					handler.removeCallbacks(repeatAction);
					handler.postDelayed(repeatAction, 50);

					lastOffset = current;
				}

				@Override
				public void onStateChanged(AppBarLayout appBarLayout, State state)
				{
					LogHelper.writeLog("MusicActivity", "state " + state.toString() + " scroll " + appBarLayout.getTotalScrollRange());

					// Any state other than IDLE cancels a pending snap, because the bar has
					// already reached an end.
					if (state != State.IDLE)
						handler.removeCallbacks(repeatAction);

					switch (state)
					{
						case EXPANDED:
						{
							// Expanded clears the toolbar title and brings the record button back.
							// Collapsed shows the track title and slides the button down 100 dp
							// while fading it out. IDLE changes nothing.
							setToolbarTitle("");
							recordButton.animate().setDuration(200).translationY(0).alpha(1.0f);
							break;
						}
						case COLLAPSED:
						{
							setToolbarTitle(download.title);
							recordButton.animate().setDuration(200).withLayer()
									.translationY(StringUtils.DpToPixel(MusicActivity.this, 100)).alpha(0.0f);
							break;
						}
					}
				}
			});

			initToolbar();

			findViewById(R.id.toolbarTitle).setSelected(true);

			likeIcon = (ImageView) findViewById(R.id.ivLike);
			// The like icon stays hidden until getMusicInfo returns the real like state.
			likeIcon.setVisibility(View.INVISIBLE);
			likeIcon.setOnClickListener(this);

			recordButton = (ImageButton) findViewById(R.id.ibRecord);
			recordButton.setOnClickListener(this);

			final ImageView ivBackground = (ImageView) findViewById(R.id.ivBackground);
			final ImageView ivCover = (ImageView) findViewById(R.id.ivCover);
			final TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			final TextView tvName = (TextView) findViewById(R.id.tvName);

			// The cover loads at 120 dp square, and the same image is set blurred as the
			// background.
			int imageSize = StringUtils.DpToPixel(getApplicationContext(), 120);
			ImageLoader.setWebImage(ivCover, download.image, imageSize, imageSize);
			ImageLoader.setBlurImage(ivBackground, download.image, 25);

			tvTitle.setText(download.title);
			tvName.setText(download.getName(getApplicationContext()));

			// Only is_like is copied from the result before the icon is shown with a bounce. If
			// the call fails the whole screen closes.
			ApiClient.instance().getMusicInfo(download.download_id, new ApiCallback<Download>()
			{
				@Override
				public void Success(Download result, Response response)
				{
					findViewById(R.id.rlLoading).setVisibility(View.INVISIBLE);
					findViewById(R.id.loadingView).setVisibility(View.INVISIBLE);

					download.is_like = result.is_like;
					likeIcon.setImageResource(getFavoriteIcon(download.is_like));
					likeIcon.setVisibility(View.VISIBLE);
					likeIcon.startAnimation(AnimationUtils.loadAnimation(MusicActivity.this, R.anim.image_bounce_in));
				}

				@Override
				public void Failure(ApiCallback.ApiError error)
				{
					MusicActivity.this.finish();
				}

				@Override
				public void Finish(boolean success)
				{
				}
			});

			// Both tabs inflate the same layout and differ only in text. Their order, hot then
			// new, matches pager positions 0 and 1.
			RelativeLayout tvTab1 = (RelativeLayout) LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.tab_item_profile, null);
			((TextView) tvTab1.findViewById(R.id.tvText)).setText(getString(R.string.tab_item_profile_hot));

			RelativeLayout tvTab2 = (RelativeLayout) LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.tab_item_profile, null);
			((TextView) tvTab2.findViewById(R.id.tvText)).setText(getString(R.string.tab_item_profile_new));

			final TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
			tabs.addTab(tabs.newTab().setCustomView(tvTab1));
			tabs.addTab(tabs.newTab().setCustomView(tvTab2));
			tabs.setTabGravity(TabLayout.GRAVITY_FILL);
			tabs.setTabMode(TabLayout.MODE_FIXED);
			// The listener is added after both tabs, so TabLayout's automatic selection of the
			// first added tab does not reach it while productPager is still null. Selecting a tab
			// moves the pager, and the page change listener added below moves the tab back,
			// keeping the two in step.
			tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
			{
				@Override
				public void onTabSelected(TabLayout.Tab tab)
				{
					productPager.setCurrentItem(tabs.getSelectedTabPosition());
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab)
				{
				}

				@Override
				public void onTabReselected(TabLayout.Tab tab)
				{
				}
			});

			MusicPagerAdapter pagerAdapter = new MusicPagerAdapter(getSupportFragmentManager(), 2);
			productPager = (GartavioViewPager) findViewById(R.id.vpProduct);
			productPager.setAdapter(pagerAdapter);
			productPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.ibRecord:
			{
				// The progress dialog is opened before either path. startRecordActivity or the
				// download error handler closes it.
				progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_Wait), true);

				// Stores the local path on the model so startRecordActivity can pass it on. If the
				// file already exists there, no download happens.
				download.music_path = download.getMusicPath(getApplicationContext());
				File file = new File(download.music_path);
				if (!file.exists())
				{
					downloadTask = MusicAdapter.downloadThread(this, download, new MusicAdapter.DownloadListener()
					{
						// A download that ends after this screen is destroyed is dropped.
						@Override
						public void finish()
						{
							// A download that ends after this screen is destroyed is dropped.
							if (isDestroyed()) return;
							startRecordActivity();
						}

						@Override
						public void error(String message)
						{
							if (isDestroyed()) return;
							// On download error the dialog is dismissed here since
							// startRecordActivity is not reached.
							progressDialog.dismiss();
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
						}
					});

					downloadTask.start();
				}
				else
					startRecordActivity();

				break;
			}
			case R.id.ivLike:
			{
				// The flag is flipped at once. The icon image changes only when the bounce-out
				// ends, then bounces back in.
				download.is_like = !download.is_like;

				Animation animation = AnimationUtils.loadAnimation(this, R.anim.image_bounce_out);
				animation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						likeIcon.setImageResource(getFavoriteIcon(download.is_like));
						Animation inAnimation = AnimationUtils.loadAnimation(MusicActivity.this, R.anim.image_bounce_in);
						likeIcon.startAnimation(inAnimation);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}
				});

				likeIcon.startAnimation(animation);

				// The server call matches the new state. Its result is ignored, so a failed call
				// does not revert is_like locally.
				if (download.is_like)
				{
					ApiClient.instance().addMusicLike(download.download_id, "", new ApiCallback<Void>()
					{
						@Override
						public void Finish(boolean success)
						{
						}
					});
				}
				else
				{
					ApiClient.instance().deleteMusicLike(download.download_id, new ApiCallback<Void>()
					{
						@Override
						public void Finish(boolean success)
						{
						}
					});
				}

				break;
			}
		}
	}

	private class MusicPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Number of pages; the activity passes 2.
		 */
		private int tabCount;

		MusicPagerAdapter(FragmentManager fm, int tabCount)
		{
			super(fm);
			this.tabCount = tabCount;
		}

		/**
		 * Each call builds a new fragment that starts empty. Position 0 fetches hot products 50 ms
		 * later, position 1 fetches new products 300 ms later, both posted through likeIcon. Each
		 * request asks for 18 items starting at page 1, and loadMore asks for the requested page
		 * from the same endpoint. Success passes the list to notifyDataSet and failure calls
		 * noData. Any other position returns null, which the count of 2 keeps from being
		 * requested.
		 */
		@Override
		public ProductThumbFragment getItem(int position)
		{
			ProductThumbFragment myVideoFragment = null;

			switch (position)
			{
				case 0:
				{
					List<Product> myProduct = new ArrayList<Product>();
					final ProductThumbFragment myVideoFragment2 = ProductThumbFragment.newInstance(myProduct);
					myVideoFragment = myVideoFragment2;
					likeIcon.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							ApiClient.instance().getMusicInfoTop(download.download_id, 18, 1, new ApiCallback<List<Product>>()
							{
								@Override
								public void Success(List<Product> result, Response response)
								{
									myVideoFragment2.notifyDataSet(result);
								}

								@Override
								public void Failure(ApiCallback.ApiError error)
								{
									myVideoFragment2.noData();
								}
							});
						}
					}, 50);

					myVideoFragment2.setListener(new ProductThumbFragment.ThumbLoadListener()
					{
						@Override
						public void loadMore(int page)
						{
							ApiClient.instance().getMusicInfoTop(download.download_id, 18, page, new ApiCallback<List<Product>>()
							{
								@Override
								public void Success(List<Product> result, Response response)
								{
									myVideoFragment2.notifyDataSet(result);
								}

								@Override
								public void Failure(ApiCallback.ApiError error)
								{
									myVideoFragment2.noData();
								}
							});
						}
					});

					break;
				}
				case 1:
				{
					List<Product> likeProduct = new ArrayList<Product>();
					final ProductThumbFragment likeVideoFragment = ProductThumbFragment.newInstance(likeProduct);
					likeIcon.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							ApiClient.instance().getMusicInfoNew(download.download_id, 18, 1, new ApiCallback<List<Product>>()
							{
								@Override
								public void Success(List<Product> result, Response response)
								{
									likeVideoFragment.notifyDataSet(result);
								}

								@Override
								public void Failure(ApiCallback.ApiError error)
								{
									likeVideoFragment.noData();
								}
							});
						}
					}, 300);

					likeVideoFragment.setListener(new ProductThumbFragment.ThumbLoadListener()
					{
						@Override
						public void loadMore(int page)
						{
							ApiClient.instance().getMusicInfoNew(download.download_id, 18, page, new ApiCallback<List<Product>>()
							{
								@Override
								public void Success(List<Product> result, Response response)
								{
									likeVideoFragment.notifyDataSet(result);
								}

								@Override
								public void Failure(ApiCallback.ApiError error)
								{
									likeVideoFragment.noData();
								}
							});
						}
					});

					myVideoFragment = likeVideoFragment;
					break;
				}
			}

			return myVideoFragment;
		}

		@Override
		public int getCount()
		{
			return tabCount;
		}
	}

	private int getFavoriteIcon(boolean isLiked)
	{
		// The filled icon marks a liked track, and the white outline marks one that is not liked.
		return isLiked ? R.drawable.icon_favorite_music_on : R.drawable.icon_favorite_music_off_white;
	}

	/**
	 * Sends the track both as a path and as JSON, music_path included. The progress dialog from
	 * onClick is closed after the activity starts.
	 */
	private void startRecordActivity()
	{
		LogHelper.writeLog("MusicActivity", download.music_path);

		Gson gson = StringUtils.CreateGsonBuilder();
		String strMusic = gson.toJson(download);
		Intent intent = new Intent(getApplicationContext(), RecordActivity.class);
		intent.putExtra("audio_path", download.music_path);
		intent.putExtra("music_data", strMusic);
		startActivityForResult(intent, ActivityType.Record.getValue());

		progressDialog.dismiss();
	}

	/**
	 * Shared by the offset listener, which sets it, and repeatAction, which reads it. It starts as
	 * IDLE, so a snap does nothing until a direction has been seen.
	 */
	private AppBarStateChangeListener.State scrollState = AppBarStateChangeListener.State.IDLE;
	/**
	 * Created when the field is initialized, so it posts to the thread that constructed the
	 * activity.
	 */
	private Handler handler = new Handler();
	// Re-applies the last scroll direction so the app bar settles fully expanded or collapsed
	final Runnable repeatAction = new Runnable()
	{
		@Override
		public void run()
		{
			LogHelper.writeLogError("MusicActivity", "repeatAction " + String.valueOf(scrollState));

			// IDLE matches no case, so the bar is left where it is.
			switch (scrollState)
			{
				case EXPANDED:
					appBar.setExpanded(true, true);
					break;

				case COLLAPSED:
					appBar.setExpanded(false, true);
					break;
			}
		}
	};
}
