/*
 * Shows two video feeds, "follow" and "hot", each in a VideoDetailListFragment on a two-page pager
 * whose swiping is disabled, so only the radio group switches pages (0 follow, 1 hot). The product
 * lists are kept here and grow only through appendUnique, which skips ids already present; each
 * append is followed by notifyDataSetChanged on the matching child. activate and deactivate start
 * or stop autoplay on whichever list the radio group selects. Feed loads report their end through
 * MainVideoListener.refreshFeed, and a hot load first consumes any products held in ProductCache.
 */
package com.gartavio.core.community.fragment;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import gartavio.library.layout.GartavioViewPager;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.child.VideoDetailListFragment;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.animation.BounceInterpolator;
import com.gartavio.core.models.MainList;
import com.gartavio.core.models.Product;
import com.gartavio.core.repository.MainConfigStore;
import com.gartavio.core.repository.ProductCache;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class MainVideoFragment extends CommunityBaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	public interface MainVideoListener {
		void showShop();

		void refreshFeed();
	}

	/**
	 * May be null; each call through it is guarded.
	 */
	private MainVideoListener listener;

	private RadioButton hotRadio;
	private RadioButton followRadio;
	private RelativeLayout shopButtonContainer;
	private LinearLayout emptyFollowingView;
	private GartavioViewPager viewPager;

	/**
	 * Assigned as a side effect of the pager adapter's getItem, so they stay null until the pager
	 * builds its pages. activate and deactivate check for null; onRefresh and onCheckedChanged do
	 * not.
	 */
	private VideoDetailListFragment followFragment;
	private VideoDetailListFragment hotFragment;

	/**
	 * Passed to the child fragments at creation; new items are added here only through
	 * appendUnique.
	 */
	private List<Product> followProducts = new ArrayList<>();
	private List<Product> hotProducts = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main_video, container, false);

		shopButtonContainer = (RelativeLayout) rootView.findViewById(R.id.rlShowShop);
		// Hidden until the tab host calls shopButtonEnable(true).
		shopButtonContainer.setVisibility(View.INVISIBLE);
		shopButtonContainer.setOnClickListener(this);

		final RadioGroup rgMain = (RadioGroup) rootView.findViewById(R.id.rgMain);
		rgMain.setOnCheckedChangeListener(this);

		hotRadio = (RadioButton) rootView.findViewById(R.id.rbHot);
		hotRadio.setPaintFlags(hotRadio.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);

		followRadio = (RadioButton) rootView.findViewById(R.id.rbFollow);
		followRadio.setPaintFlags(followRadio.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);

		emptyFollowingView = (LinearLayout) rootView.findViewById(R.id.llEmptyFollowing);
		emptyFollowingView.setVisibility(View.INVISIBLE);

		// Two pages, follow at 0 and hot at 1; the pager opens on the hot page.
		VideoPagerAdapter pagerAdapter = new VideoPagerAdapter(getChildFragmentManager(), 2);

		viewPager = (GartavioViewPager) rootView.findViewById(R.id.vpProduct);
		viewPager.setPagingDisabled();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(1);

		// The main list is only written to the log here and not used further.
		List<MainList> mainList = MainConfigStore.getMainList();

		for (MainList main : mainList) {
			LogHelper.writeLog("MainVideoFragment", main.getMain_type());
			LogHelper.writeLog("MainVideoFragment", main.getItem_type());
		}

		return rootView;
	}

	public void setMainVideoListener(MainVideoListener _listener) {
		listener = _listener;
	}

	@Override
	public void activate() {
		// hotRadio is null until the view exists. After that, the follow list counts as active
		// whenever the hot radio is not checked.
		if (hotRadio != null) {
			if (hotRadio.isChecked()) {
				if (hotFragment != null) {
					hotFragment.setAutoPlay(true);
					hotFragment.play();
				}
			} else {
				if (followFragment != null) {
					followFragment.setAutoPlay(true);
					followFragment.play();
				}
			}
		}

		super.activate();
	}

	@Override
	public void deactivate() {
		if (hotRadio != null) {
			if (hotRadio.isChecked()) {
				if (hotFragment != null) {
					hotFragment.setAutoPlay(false);
					hotFragment.stop();
				}
			} else {
				if (followFragment != null) {
					followFragment.setAutoPlay(false);
					followFragment.stop();
				}
			}
		}

		super.deactivate();
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * False means there is no view yet, so the caller shows no spinner. True means onRefresh was
	 * dispatched to the visible list.
	 */
	public boolean refresh()  {
		if (hotRadio == null) {
			return false;
		}
		onRefresh();
		return true;
	}

	public void onRefresh() {
		if (hotRadio.isChecked()) {
			hotFragment.onRefresh();
		} else {
			followFragment.onRefresh();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.rlShowShop:
				if (listener != null) listener.showShop();
				break;
		}
	}

	/**
	 * Restyles both radios, bounces the newly selected one and jumps the pager without animation.
	 * It then stops the other list before playing the selected one, so only one list plays at a
	 * time.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
			case R.id.rbHot: {
				hotRadio.setAlpha(1.0f);
                hotRadio.setTypeface(hotRadio.getTypeface(), Typeface.BOLD);
                hotRadio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

                hotRadio.setTextColor(getResources().getColor(R.color.main_tap_activate));

				followRadio.setAlpha(0.6f);
                followRadio.setTypeface(followRadio.getTypeface(), Typeface.NORMAL);
                followRadio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                followRadio.setTextColor(getResources().getColor(R.color.main_tap_deactivate));

                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_2000_09_10);
                BounceInterpolator likeBounceInterpolator = new BounceInterpolator(0.2, 30);
                animation.setInterpolator(likeBounceInterpolator);
                hotRadio.startAnimation(animation);

				// isChecked already reflects the new selection inside this callback, so the empty
				// view matches the tab being shown.
				updateEmptyView();

				viewPager.setCurrentItem(1, false);

				followFragment.setAutoPlay(false);
				followFragment.stop();

				hotFragment.setAutoPlay(true);
				hotFragment.play();
				break;
			}
			case R.id.rbFollow: {
                hotRadio.setAlpha(0.6f);
                hotRadio.setTypeface(hotRadio.getTypeface(), Typeface.NORMAL);
                hotRadio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                hotRadio.setTextColor(getResources().getColor(R.color.main_tap_deactivate));

                followRadio.setAlpha(1.0f);
                followRadio.setTypeface(followRadio.getTypeface(), Typeface.BOLD);
                followRadio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

                followRadio.setTextColor(getResources().getColor(R.color.main_tap_activate));

                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_2000_09_10);
                BounceInterpolator likeBounceInterpolator = new BounceInterpolator(0.2, 30);
                animation.setInterpolator(likeBounceInterpolator);
                followRadio.startAnimation(animation);

				updateEmptyView();

				viewPager.setCurrentItem(0, false);

				hotFragment.setAutoPlay(false);
				hotFragment.stop();

				followFragment.setAutoPlay(true);
				followFragment.play();
				break;
			}
		}
	}

	public void shopButtonEnable(boolean value) {
		if (value) {
			shopButtonContainer.setVisibility(View.VISIBLE);
		} else {
			shopButtonContainer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * For example, with the follow radio checked and followProducts empty, the empty view is
	 * shown; on the hot tab it is always hidden.
	 */
	private void updateEmptyView() {
		if (followRadio.isChecked() && followProducts.isEmpty()) {
			emptyFollowingView.setVisibility(View.VISIBLE);
		} else {
			emptyFollowingView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The empty view is hidden while loading. Page 1 is requested with 8 items and merged by id,
	 * so a refresh only adds ids not already in the list. Finish runs on success or failure; it
	 * redraws the list, replays it if the follow tab is showing, re-evaluates the empty view and
	 * signals refreshFeed.
	 */
	private void loadFollowFeed() {
		emptyFollowingView.setVisibility(View.INVISIBLE);

		int limit = 8;

		ApiClient.instance().getFeedFollow(limit, 1, new ApiCallback<List<Product>>(){
			@Override
			public void Success(List<Product> products, Response response) {
				appendUnique(products, followProducts);
			}

			@Override
			public void Finish(boolean success) {
				followFragment.notifyDataSetChanged();

				if (followRadio.isChecked()) {
					followFragment.play();
				}

				updateEmptyView();
				if (listener != null) listener.refreshFeed();
			}
		});

	}

	/**
	 * Cached hot products are used once: they are removed from the cache, merged, and refreshFeed
	 * is signalled at once without a network call. With nothing cached, page 1 of 8 is fetched,
	 * and Finish behaves as in the follow load.
	 */
	private void loadHotFeed() {
		List<Product> products = ProductCache.getInstance().getProduct(ProductCache.getInstance().hotProductKey);

		if (products != null && !products.isEmpty()) {
			ProductCache.getInstance().removeProduct(ProductCache.getInstance().hotProductKey);
			appendUnique(products, hotProducts);
			if (listener != null) listener.refreshFeed();
		} else {
			int limit = 8;

			ApiClient.instance().getFeedHot(limit, 1, new ApiCallback<List<Product>>(){
				@Override
				public void Success(List<Product> products, Response response) {
					appendUnique(products, hotProducts);
				}

				@Override
				public void Finish(boolean success) {
					hotFragment.notifyDataSetChanged();

					if (hotRadio.isChecked()) {
						hotFragment.play();
					}

					updateEmptyView();
					if (listener != null) listener.refreshFeed();
				}
			});
		}
	}

	/**
	 * Merges items into products in order and skips any id already in products. Because accepted
	 * items join products immediately, a duplicate inside the same batch is also skipped: products
	 * [a, b] plus items [b, c, c] gives [a, b, c]. Each comparison uses id.equals, so ids must be
	 * non-null. Each existing match is logged.
	 */
	private void appendUnique(List<Product> items, List<Product> products) {
		for (Product item : items) {
			boolean addFlag = true;

			for (Product product : products) {
				if (product.id.equals(item.id)) {
					LogHelper.writeLogInfo("MainVideoFragment", "Overlap " + item.id);
					addFlag = false;
				}
			}

			if (addFlag) products.add(item);
		}
	}

	/**
	 * getItem stores each page's fragment in the outer fields, and each call replaces the previous
	 * field value.
	 */
	private class VideoPagerAdapter extends FragmentStatePagerAdapter {
		private int tabCount;

		VideoPagerAdapter(FragmentManager fm, int tabCount) {
			super(fm);
			this.tabCount = tabCount;
		}

		@Override
		public VideoDetailListFragment getItem(int position) {
			switch (position) {
				case 0: {
					// Autoplay starts off because the hot page is the initial one. loadMore
					// fetches the requested page of 8, merges it and redraws the list.
					followFragment = VideoDetailListFragment.newInstance("follow", followProducts, new VideoDetailListFragment.VideoDetailListener() {
						@Override
						public void loadMore(int page) {
							int limit = 8;

							ApiClient.instance().getFeedFollow(limit, page, new ApiCallback<List<Product>>() {
								@Override
								public void Success(List<Product> products, Response response) {
									appendUnique(products, followProducts);
									followFragment.notifyDataSetChanged();
								}
							});
						}

						@Override
						public void refresh() {
							LogHelper.writeLogInfo("MainVideoFragment", "refresh.follow");
							loadFollowFeed();
						}
					});

					followFragment.hideBottomView();
					followFragment.enableRefresh();
					followFragment.setAutoPlay(false);

					// The first follow load is posted 100 ms later on the pager's UI thread rather
					// than run inside getItem.
					viewPager.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadFollowFeed();
						}
					}, 100);

					return followFragment;
				}
				case 1: {
					// Unlike the follow page, autoplay starts on and the first load runs directly
					// inside getItem.
					hotFragment = VideoDetailListFragment.newInstance("hot", hotProducts, new VideoDetailListFragment.VideoDetailListener() {
						@Override
						public void loadMore(int page) {
							int limit = 8;

							ApiClient.instance().getFeedHot(limit, page, new ApiCallback<List<Product>>() {
								@Override
								public void Success(List<Product> products, Response response) {
									appendUnique(products, hotProducts);
									hotFragment.notifyDataSetChanged();
								}
							});
						}

						@Override
						public void refresh() {
							LogHelper.writeLogInfo("MainVideoFragment", "refresh.hot");
							loadHotFeed();
						}
					});

					hotFragment.hideBottomView();
					hotFragment.enableRefresh();
					hotFragment.setAutoPlay(true);

					loadHotFeed();
					return hotFragment;
				}
				default:
					// Not reached while getCount returns 2.
					return null;
			}
		}

		@Override
		public int getCount() {
			return tabCount;
		}
	}
}
