/*
 * Runs the main tabbed screen. loadMainContent, an override of the base class hook, adds a
 * MainTabFragment to the container and then shows a two-step guide; closing the guide at any step
 * runs the banner popup, the saved-recording prompt and deep-link handling, in that order. The
 * lifecycle callbacks pass activation, deactivation, back presses and activity results on to the
 * fragment for the page shown, where page 0, or no pager, means the home fragment. homeFragment
 * stays null until loadMainContent runs, so each place that forwards to it checks for null first.
 */
package com.gartavio.core;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import gartavio.library.layout.GartavioViewPager;
import gartavio.library.utility.DeviceInfo;

import com.gartavio.core.app.ShopApplication;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.MainTabFragment;
import com.gartavio.core.community.fragment.ShopFragment;
import com.gartavio.core.dialog.BannerPopupDialog;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.GuideHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Banner;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.RecordModel;
import com.gartavio.core.repository.BannerStore;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.core.repository.ProductCache;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.util.List;

import retrofit.client.Response;

public class MainType2Activity extends MainActivityBase
{
	private ShopFragment secondFragment;
	private MainTabFragment homeFragment;
	private GartavioViewPager viewPager;
	private boolean isLocked = false;

	/**
	 * Passes the layout resource to the base class's int overload of onCreate from the
	 * constructor, which runs before the framework calls onCreate(Bundle).
	 */
	public MainType2Activity()
	{
		onCreate(R.layout.activity_main_tab);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Uses the same hold animation for both the entering and the exiting side of the
		// transition.
		overridePendingTransition(R.anim.activity_hold, R.anim.activity_hold);
		DeviceInfo.setFullScreen(this, true);

		ShopApplication application = (ShopApplication) getApplication();
		application.sendTrackerScreenName("Main");
	}

	@Override
	public void onBackPressed()
	{
		// Back on any page other than the first only returns to page 0. On page 0 the home
		// fragment may consume the press, and the activity closes only when it returns false or is
		// missing.
		if (viewPager != null && viewPager.getCurrentItem() != 0)
			viewPager.setCurrentItem(0);
		else
		{
			if (null == homeFragment || homeFragment.onBackPressed() == false)
				super.onBackPressed();
		}
	}

	@Override
	protected void onResume()
	{
		LogHelper.writeLogInfo("MainType2Activity", "onResume");

		super.onResume();

		// The home fragment's onResume is called by hand only while a pager exists and shows page
		// 0; with no pager nothing is forwarded here.
		if (null != homeFragment && viewPager != null && viewPager.getCurrentItem() == 0)
			homeFragment.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart(); // Always call the superclass method first

		LogHelper.writeLogInfo("MainType2Activity", "onStart");

		// Reads the top activity of the current task, and activates a fragment only when that top
		// activity is this class, compared by fully qualified class name.
		final ActivityManager.RunningTaskInfo current = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1)
				.get(0);
		final String currentActivity = current.topActivity.getClassName();

		LogHelper.writeLogDebug("MainType2Activity", "current.activity ::" + currentActivity);
		LogHelper.writeLogDebug("MainType2Activity", "class.getName :: " + MainType2Activity.class.getName());
		LogHelper.writeLogDebug("MainType2Activity", "class.getSimpleName :: " + MainType2Activity.class.getSimpleName());

		if (MainType2Activity.class.getName().equals(currentActivity))
		{
			// Page 0, or no pager at all, activates the home fragment; any other page activates
			// the second fragment. onStop deactivates by the same rule, so the calls pair up.
			if (viewPager != null)
			{
				if (viewPager.getCurrentItem() == 0)
				{
					if (null != homeFragment)
						homeFragment.activate();
				}
				else
				{
					if (null != secondFragment)
						secondFragment.activate();
				}
			}
			else if (null != homeFragment)
				homeFragment.activate();
		}
	}

	@Override
	protected void onStop()
	{
		LogHelper.writeLogInfo("MainType2Activity", "onStop");

		super.onStop();

		if (viewPager != null)
		{
			if (viewPager.getCurrentItem() == 0)
			{
				if (null != homeFragment)
					homeFragment.deactivate();
			}
			else
			{
				if (null != secondFragment)
					secondFragment.deactivate();
			}
		}
		else if (null != homeFragment)
			homeFragment.deactivate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// ActivityType.ConvertInt turns the request code into a readable value for the log only.
		// Results go to the home fragment whatever page is shown.
		LogHelper.writeLogInfo("MainType2Activity", "onActivityResult " + ActivityType.ConvertInt(requestCode));

		if (null != homeFragment)
			homeFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void loadMainContent()
	{
		// A new home fragment is created on each call, and commit() applies the add later, not at
		// once.
		homeFragment = new MainTabFragment();

		FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.flContainer, homeFragment);
		fragmentTransaction.commit();
		// The cart's shipping quote reads the login through this (the shop inside the community).
		CartRepository.setContext(getApplicationContext());

		// The first guide's click opens the second guide. A next on either guide, or a click on
		// the second, runs banner, saved record and deep link in that order.
		GuideHelper.showGuide(getApplicationContext(), (LinearLayout) findViewById(R.id.llGuide01), R.drawable.guide_main_01,
				"main_01", new GuideHelper.GuideListener()
				{
					@Override
					public void click()
					{
						GuideHelper.showGuide(getApplicationContext(), (LinearLayout) findViewById(R.id.llGuide02),
								R.drawable.guide_main_gift, "main_gift", new GuideHelper.GuideListener()
								{
									@Override
									public void click()
									{
										showBanner();
										showSavedRecord();
										showDeeplink();
									}

									@Override
									public void next()
									{
										showBanner();
										showSavedRecord();
										showDeeplink();
									}
								});
					}

					@Override
					public void next()
					{
						showBanner();
						showSavedRecord();
						showDeeplink();
					}
				});
	}

	public void showFragment(ActivityType activityType, String linkKey)
	{
	}

	public void showBanner()
	{
		// The fetched list is stored in BannerStore before it is scanned, and at most one popup is
		// shown. Example: for banners A, B, C where showBannerPopup is false for A and true for B,
		// B is shown and the break stops before C is checked.
		ApiClient.instance().getBannerPopup(new ApiCallback<List<Banner>>()
		{
			@Override
			public void Success(List<Banner> results, Response response)
			{
				BannerStore.setBanners(results);

				for (Banner banner : BannerStore.getBanners())
				{
					if (ConfigHelper.showBannerPopup(getApplicationContext(), banner.banner_id))
					{
						BannerPopupDialog dialog = new BannerPopupDialog();
						dialog.setBanner(banner);
						dialog.show(getSupportFragmentManager(), null);
						break;
					}
				}
			}
		});
	}

	public void showSavedRecord()
	{
		// The login config is set before getTemp reads the temporary recording. The prompt appears
		// only when that record has reload set, and then only 1000 ms later.
		RecordModel.setConfig(ConfigHelper.getLogin(getApplicationContext()));
		final RecordModel recordModel = RecordModel.getTemp(getApplicationContext());
		if (recordModel.reload)
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					final ConfirmDialog dialog = new ConfirmDialog(MainType2Activity.this);
					dialog.show(getString(R.string.activity_main_type2_temp_file_edit), getString(R.string.dialog_yes),
							getString(R.string.dialog_next_time), getString(R.string.dialog_discard), true);
					dialog.setConfirmListener(new ConfirmListenerAdapter()
					{
						@Override
						public void confirm()
						{
							// The home fragment is deactivated before another activity takes over
							// the screen.
							if (null != homeFragment)
								homeFragment.deactivate();

							// With no video path the user returns to recording with the reload
							// flag. With a video path the preview opens, and the whole model
							// travels as JSON from the project's Gson builder.
							if (StringUtils.IsNullOrWhiteSpace(recordModel.videoPath))
							{
								Intent intent = new Intent(MainType2Activity.this, RecordActivity.class);
								intent.putExtra("reload", true);
								startActivityForResult(intent, ActivityType.Record.getValue());
							}
							else
							{
								Gson gson = StringUtils.CreateGsonBuilder();
								String strRecordModel = gson.toJson(recordModel);

								Intent intent = new Intent(MainType2Activity.this, RecordPreviewActivity.class);
								intent.putExtra("reload", true);
								intent.putExtra("RecordModel", strRecordModel);
								startActivityForResult(intent, ActivityType.RecordPreview.getValue());
							}
						}

						@Override
						public void neutral()
						{
							// The neutral button deletes the temporary recording's directory.
							recordModel.removeTempDir();
						}
					});
				}
			}, 1000);
		}
	}

	public void showDeeplink()
	{
		Intent intent = this.getIntent();
		if (intent != null)
		{
			// An explicit deeplink extra wins. Otherwise a product_id extra is turned into
			// "/share/<id>", so both forms go through the same handling below.
			String deeplink = intent.getStringExtra("deeplink");
			// A push opens this screen with its product's id alone.
			if (StringUtils.IsNullOrWhiteSpace(deeplink) && !StringUtils.IsNullOrWhiteSpace(intent.getStringExtra("product_id")))
				deeplink = "/share/" + intent.getStringExtra("product_id");
			// Only links containing "share" in any case are handled. replace strips each "/share/"
			// so the rest is used as the product id; for example "/share/123" fetches product
			// "123".
			if (!StringUtils.IsNullOrWhiteSpace(deeplink) && deeplink.toLowerCase().contains("share"))
			{
				deeplink = deeplink.replace("/share/", "");
				ApiClient.instance().getProduct(deeplink, new ApiCallback<List<Product>>()
				{
					@Override
					public void Success(List<Product> products, Response response)
					{
						if (null != homeFragment)
							homeFragment.deactivate();

						// The product list is kept in ProductCache under a fresh key, and only
						// that key goes in the intent, along with page and index 0 and the
						// caller's name.
						int key = ProductCache.getInstance().newKey();
						ProductCache.getInstance().setProduct(key, products);

						Intent intent = new Intent(getApplicationContext(), ProductDetailListActivity.class);
						intent.putExtra("page", 0);
						intent.putExtra("index", 0);
						intent.putExtra("name", "MainType2Activity");
						intent.putExtra("product_key", key);
						startActivityForResult(intent, ActivityType.ProductDetailList.getValue());
					}

					@Override
					public void Failure(ApiCallback.ApiError error)
					{
						// A failed product lookup shows only a short toast; the screen stays as it
						// is.
						Toast.makeText(getApplicationContext(), R.string.activity_main_tpye2_no_search_video, Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		}
	}
}
