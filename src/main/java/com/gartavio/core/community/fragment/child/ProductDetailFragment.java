/*
 * Shows one product in a bottom sheet and lets the user buy it: an image pager, price and sale
 * labels, the HTML description in a WebView, a quantity wheel, option spinners and a single buy
 * button. setProduct must run before onCreateView, because view creation reads the product and the
 * shared photo list. onCreateView and onResume both call refreshContent, which builds the option
 * spinners and then sets the button state; that state re-checks itself every second while the
 * product is in stock and its sale has not ended. Buying runs addToCart, which empties the server
 * cart, sends the chosen quantity and options through cartCallback, and then waits on shopListener
 * for the shipping quote before opening payment.
 */
package com.gartavio.core.community.fragment.child;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelHorizontalView;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import gartavio.library.layout.CirclePageIndicator;
import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.AddressDetailActivity;
import com.gartavio.core.ImagesActivity;
import com.gartavio.core.PaymentActivity;
import com.gartavio.core.WebViewActivity;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.Product.Option;
import com.gartavio.core.models.cartModel.CartChange;
import com.gartavio.core.models.cartModel.CartSelect;
import com.gartavio.core.models.shippingModel.ShippingList;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.core.repository.WishListRepository;
import com.gartavio.lovely.R;
import com.flipboard.bottomsheet.commons.BottomSheetFragment;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.jsoup.Jsoup;

import retrofit.client.Response;

public class ProductDetailFragment extends BottomSheetFragment implements View.OnClickListener {

	private LinearLayout productAndCartLayout;

	private WheelHorizontalView quantityWheel;
	private WebView contentWebView;

	private ViewPager imagePager;
	private PhotoPagerAdapter imagePagerAdapter;

	private ProductActionListener vendorListener;

	/**
	 * Set true between the start and end of any animation that uses animationListener.
	 */
	private boolean animating = false;

	/**
	 * Filled by setProduct and handed by reference to PhotoPagerAdapter, so the pager shows
	 * exactly this list. Each setProduct call appends to it.
	 */
	private ArrayList<String> photos = new ArrayList<>();
	/**
	 * Absolute image URLs taken from the description's img tags by setProduct, passed to
	 * ImagesActivity when the description is clicked.
	 */
	private ArrayList<String> descriptionImages = new ArrayList<>();

	private LinearLayout optionGroupLayout;
	/**
	 * False until buildOptionViews first finishes; later runs (from onResume) reuse the spinners
	 * in optionSpinners instead of inflating new rows.
	 */
	private boolean optionsBuilt = false;
	/**
	 * Set by updateButtonState when stock is "0" or the sale has ended; it turns the button into a
	 * link to product.site_link instead of add-to-cart.
	 */
	private boolean outOfStock = false;

	private Button addCartButton;
	private Product product;
	/**
	 * When non-null, buildOptionViews preselects and locks each spinner to this cart entry's
	 * chosen values.
	 */
	private CartSelect.Product cartItem;
	/**
	 * Keyed by option; Hashtable enumeration order is not insertion order, so addToCart checks
	 * options in no fixed order.
	 */
	private Hashtable<Option, Spinner> optionSpinners = new Hashtable<Option, Spinner>();
	private RelativeLayout quantityLayout;
	/**
	 * When true, finishing a wheel scroll enables the button only if the wheel differs from
	 * cartItem.quantity.
	 */
	private boolean inCart = false;
	private RelativeLayout bottomLayout;
	/**
	 * Kept so a height given to setBottomHeight before the view exists is applied in onCreateView.
	 */
	private int bottomHeight = 0;

	/**
	 * Re-run by updateButtonState after one second, so the button label switches as the sale start
	 * and end times pass.
	 */
	Runnable refreshTask = new Runnable() {

		@Override
		public void run() {

			updateButtonState();
		}
	};

	// 애니메이션 진행 여부 기록
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			animating = true;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animating = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_community_prod_detail, container, false);

		productAndCartLayout = (LinearLayout) rootView.findViewById(R.id.llProductAndCart);
		optionGroupLayout = (LinearLayout) rootView.findViewById(R.id.llOptionGroup);

		// 제품 이미지 슬라이드
		imagePagerAdapter = new PhotoPagerAdapter(photos);
		imagePager = (ViewPager) rootView.findViewById(R.id.viewPager);
		imagePager.setAdapter(imagePagerAdapter);
		// Limit is image count plus one so every page stays created; with 3 images the limit is 4.
		// This reads product, so setProduct must already have run.
		imagePager.setOffscreenPageLimit(product.images.size() + 1);
		imagePagerAdapter.notifyDataSetChanged();

		// 이미지가 없을경우 Layout Gone 처리
		if(photos.isEmpty())
			rootView.findViewById(R.id.rlImageGroup).setVisibility(View.GONE);

		// 이미지 indexer 설정...
		CirclePageIndicator circlePageIndicator = (CirclePageIndicator)rootView.findViewById(R.id.indicator);
		circlePageIndicator.setViewPager(imagePager);

		// INVISIBLE rather than GONE keeps the indicator's space in the layout.
		if (product.images.size() == 0)
			circlePageIndicator.setVisibility(View.INVISIBLE);
		
		// 제품 정보 영역 .

		// 제품 아미지
		ImageView productImage = (ImageView) rootView.findViewById(R.id.ivProductImage);
		ImageLoader.setProductDetailImage(productImage, R.drawable.place_holder_product_small, product.image,
				DisplayUtils.DpToPixel(getContext(), 50), DisplayUtils.DpToPixel(getContext(), 50));
		
		// 제품 이름 .
		TextView prodName = (TextView) rootView.findViewById(R.id.tvProdName);
		prodName.setText(product.getName());

		// 제품 금액
		TextView prodAmt = (TextView) rootView.findViewById(R.id.tvProdAmt);

		// 제품 원금
		TextView prodDisAmt = (TextView) rootView.findViewById(R.id.tvProdDisAmt);

		// 세일 할인 정보
		TextView prodSale = (TextView) rootView.findViewById(R.id.tvProdSale);

		// With a special price, the special price is the main amount, the regular price is shown
		// struck through in gray, and the sale tag shows the discount rate followed by " Sale".
		if (!StringUtils.IsNullOrEmpty(product.special_formated))
		{
			prodAmt.setText(product.special_formated);
			prodAmt.setTextColor(getResources().getColor(R.color.lovely));
			prodDisAmt.setText(product.price_formated);
			prodDisAmt.setTextColor(getResources().getColor(R.color.dim_gray));
			prodDisAmt.setPaintFlags(prodDisAmt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			prodSale.setVisibility(View.VISIBLE);
			prodSale.setText(product.getDiscountRate()+" Sale");
		}
		else
		{
			prodAmt.setText(product.price_formated);
			prodAmt.setTextColor(getResources().getColor(R.color.lovely));
			prodDisAmt.setText("");
			prodSale.setVisibility(View.INVISIBLE);
		}

		// Description (Content)
		contentWebView = (WebView) rootView.findViewById(R.id.wvContent);
		contentWebView.setVerticalScrollBarEnabled(false);
		
		// The post runs after the current layout pass; the description loads with no base URL, so
		// relative links in it have nothing to resolve against.
		contentWebView.postDelayed(new Runnable() {
		  @Override
		  public void run() {
			  // 100 ms 지연후에 웹뷰 내용 로드.
			  contentWebView.loadDataWithBaseURL(null, product.description,
				  "text/html", "UTF-8", null);
		  }
		}, 100);

		// Hidden when the description is null or only whitespace.
		if (StringUtils.IsNullOrWhiteSpace(product.description) ||
				!StringUtils.IsNullOrWhiteSpace(product.description) && product.description.equals("")) {
			contentWebView.setVisibility(View.GONE);
		}
		
		// 제품 수량 선택
		quantityLayout = (RelativeLayout) rootView.findViewById(R.id.rlQty);
		
		// Both fields are numeric strings; a non-numeric value throws NumberFormatException here.
		// The wheel runs from 1 to the smaller of the two, e.g. maximum "5" and quantity "3" give
		// 1..3.
		int max = Integer.parseInt(product.maximum);
		int stockMax = Integer.parseInt(product.quantity);

		int maxCount = stockMax < max ? stockMax : max;

		NumericWheelAdapter adapter = new NumericWheelAdapter(getActivity(), 1, maxCount);
		adapter.setItemResource(R.layout.list_item_order_count_large);
		adapter.setItemTextResource(R.id.tvOrderCnt);

		quantityWheel = (WheelHorizontalView) rootView.findViewById(R.id.wvMaxCount);
		quantityWheel.setVisibleItems(7);
		quantityWheel.setViewAdapter(adapter);
		quantityWheel.addScrollingListener(new OnWheelScrollListener() {
			
			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
				setButtonEnabled(false);
			}

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				
				// Outside the cart any final value is allowed; in the cart, a wheel index equal to
				// cartItem.quantity keeps the button disabled.
				if(!inCart)
					setButtonEnabled(true);
				else
					setButtonEnabled(quantityWheel.getCurrentItem() == cartItem.quantity ? false : true);
			}
		});
		
		// Cart Button
		addCartButton = (Button) rootView.findViewById(R.id.llAddCart);
		addCartButton.setOnClickListener(this);
		
		bottomLayout = (RelativeLayout) rootView.findViewById(R.id.rlBottom);
		bottomLayout.getLayoutParams().height = bottomHeight;

		// First call inflates the option rows; the call in onResume then finds optionsBuilt set
		// and reuses them.
		refreshContent();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing shopListener from both repositories stops their callbacks from reaching this
		// fragment after it is destroyed.
		optionSpinners.clear();
		contentWebView.clearFormData();

		CartRepository.removeShopListener(shopListener);
		WishListRepository.removeShopListener(shopListener);
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		refreshContent();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId())
		{
			case R.id.ivVendorImage :
				if(vendorListener != null)
					vendorListener.vendorClick(product.vendor);
				break;
			case R.id.llAddCart :
				// Out of stock or sale ended: the product's site opens in a Custom Tab with the
				// theme toolbar color instead of adding to cart.
				if(outOfStock)
				{
					//Customs Tab Open!
					Intent intent = new Intent(getActivity(), WebViewActivity.class);
					CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
					builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.theme_background));
					CustomTabsIntent customTabsIntent = builder.build();
					customTabsIntent.launchUrl(getActivity(), Uri.parse(product.site_link));

				} else {
					addToCart();
				}
				break;
			case R.id.wvContent:
			{
				LogHelper.writeLogDebug("ProdDetailFragment", "wvContent");
				// The gallery opens at the first description image.
				if (descriptionImages != null && descriptionImages.size() > 0) {
					Intent intent = new Intent(getActivity(), ImagesActivity.class);
					intent.putExtra("INDEX", 0);
					intent.putExtra("Photo", descriptionImages);
					startActivity(intent);
				}
				break;
			}
			}
	}

	/**
	 * Returning false leaves back handling to the host.
	 */
	public boolean onBackPressed() {

		return false;
	}

	/**
	 * Must be called before the view is created. jsoup selects every element with a src attribute
	 * and keeps only img tags; abs:src gives the absolute URL, and since no base URI is passed,
	 * only src values that are already absolute resolve.
	 */
	public void setProduct(Product product) {

		this.product = product;

		photos.addAll(this.product.images);

		if(!StringUtils.IsNullOrWhiteSpace(product.description))
		{
			org.jsoup.nodes.Document doc = Jsoup.parse(product.description);
			org.jsoup.select.Elements media = doc.select("[src]");
			Iterator<org.jsoup.nodes.Element> element = media.iterator();

			while (element.hasNext())
			{
				org.jsoup.nodes.Element next = element.next();

				if (next.tagName().equals("img"))
					descriptionImages.add(next.attr("abs:src"));
			}
		}
	}

	public Product getProduct() {

		return this.product;
	}

	/**
	 * Works before or after view creation: the value is stored, and applied at once if the layout
	 * exists.
	 */
	public void setBottomHeight(int height) {
		bottomHeight = height;
		if(bottomLayout != null)
		{
			bottomLayout.getLayoutParams().height = height;
			bottomLayout.requestLayout();
		}
	}

	public void setBauShopListener(ProductActionListener listener) {
		vendorListener = listener;
	}

	private void refreshContent() {

		buildOptionViews();
		updateButtonState();
	}

	/**
	 * For each option, required ones get a bracketed required label. "select" options get a
	 * spinner whose entries are the value name, plus "(formatted price + prefix)" when price is
	 * not "0", e.g. "Red($2.00+)", and a sold-out prefix when subtract is "1" and quantity is ""
	 * or "0". The other listed types show a contact-service dialog instead, on every run.
	 */
	private void buildOptionViews() {

		if(product.options != null)
		{
			Iterator<Option> optionIterator = product.options.iterator();

			while (optionIterator.hasNext()) {

				Option option = optionIterator.next();
				String optionName = "";

				if(option.required.equals("1"))
					optionName = "[" + getString(R.string.fragment_prod_detail_option_required) + "]" + option.getName();
				else
					optionName = option.getName();

				switch(option.type)
				{
					case "select":

						ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
								R.layout.item_spinner);

						spinnerAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);

						if(option.option_value != null)
						{
							Iterator<Option.OptionType> typeIterator = option.option_value.iterator();

							while (typeIterator.hasNext()) {
								Option.OptionType optionType = typeIterator.next();

								String optionValueName = optionType.getName();

								if (!optionType.price.equals("0")) {
									optionValueName += "(" + optionType.price_formated + optionType.price_prefix + ")";
								}

								if (optionType.subtract != null && optionType.subtract.equals("1")) {
									if (optionType.quantity != null && (optionType.quantity.equals("") || optionType.quantity.equals("0"))) {
										optionValueName = getString(R.string.fragment_prod_detail_option_sold_out) + optionValueName;
									}
								}
								spinnerAdapter.add(optionValueName);
							}
						}


						Spinner spinner;

						// Only the first run inflates and registers the row; later runs look up
						// the spinner stored under the same option key.
						if (!optionsBuilt) {
							LinearLayout llOption = (LinearLayout)((LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
									.inflate(R.layout.include_product_option_select, null);
							spinner = (Spinner) llOption.findViewById(R.id.spinner);
							spinner.setPrompt(optionName);
							spinner.setAdapter(spinnerAdapter);

							optionSpinners.put(option, spinner);

							optionGroupLayout.addView(llOption);
						} else {
							spinner = optionSpinners.get(option);
						}
						
						// A cart option matches by product_option_id, then its value by
						// product_option_value_id; the spinner is set to that index and locked so
						// the cart choice cannot change.
						if (cartItem != null){

							Iterator<CartSelect.Product.Option> cartOptionIterator = cartItem.option.iterator();

							while(cartOptionIterator.hasNext()){
								
								CartSelect.Product.Option cartOption = cartOptionIterator.next();
								
								if(cartOption.product_option_id.equals(option.product_option_id)){

									for(int i = 0; i < option.option_value.size(); i++)
									{
										if(cartOption.product_option_value_id.equals(option.option_value.get(i).product_option_value_id)){

											spinner.setSelection(i);
											spinner.setEnabled(false);
										}
									}

									
								}

							}

							
						} else {
							spinner.setEnabled(true);
						}
	
						break;
	
					case "radio":
					case "checkbox":
					case "image":
					case "text":
					case "textarea":
					case "file":
					case "date":
					case "datetime":
					case "time":
	
						ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
						confirmDialog.show(getString(R.string.fragment_prod_detail_call_service_center));
						break;
				}
			}
		}
		
		// Set even when the product has no options, so later runs never inflate.
		optionsBuilt = true;
		
	}
	
	
	/**
	 * Stock "0" switches to shop-link mode with no reschedule. Otherwise, before the sale start
	 * the button reads wait-for-sale and is disabled; after it, the button reads buy, unless the
	 * end time has also passed, which switches to shop-link mode and returns without rescheduling.
	 */
	private void updateButtonState()
	{
		if(product.quantity.equals("0"))
		{
			outOfStock = true;
			quantityLayout.setVisibility(View.GONE);
			optionGroupLayout.setVisibility(View.GONE);
			addCartButton.setText(R.string.fragment_prod_detail_shopmall_move);
			setButtonEnabled(true);

		}

		else
		{
			if(product.getNow().after(product.getSpecialStartTime()))
			{
				quantityWheel.setEnabled(true);
				addCartButton.setText(R.string.fragment_prod_detail_buy);
				setButtonEnabled(true);

				if(product.getNow().after(product.getSpecialEndTime()))
				{
					outOfStock = true;
					quantityLayout.setVisibility(View.GONE);
					optionGroupLayout.setVisibility(View.GONE);
					addCartButton.setText(R.string.fragment_prod_detail_shopmall_move);
					setButtonEnabled(true);
					return;
				}
			}

			else
			{
				addCartButton.setText(R.string.fragment_prod_detail_wait_sale);
				addCartButton.setEnabled(false);
				setButtonEnabled(false);
			}

			// Removing any pending task first keeps only one check queued, even though
			// onCreateView and onResume both call this.
			addCartButton.removeCallbacks(refreshTask);
			addCartButton.postDelayed(refreshTask, 1000);
		}
	}
	
	
	private void setButtonEnabled(boolean enable)
	{
		if (!enable)
		{
			addCartButton.setEnabled(false);
		}
		else
		{
			addCartButton.setEnabled(true);
		}

	}

	/**
	 * Without a saved address, the user is sent to address entry and nothing is bought. Otherwise
	 * a progress dialog covers the call chain: the whole server cart is cleared, and in its Finish
	 * callback, whatever the result, this product is sent as the only cart entry.
	 */
	private void addToCart() {

		Login login = ConfigHelper.getLogin(getActivity());

		if(StringUtils.IsNullOrWhiteSpace(login.address_name))
		{
			// Address Null
			Intent intent = new Intent(getActivity(), AddressDetailActivity.class);
			intent.putExtra("address_edit_type", "default");
			getActivity().startActivityForResult(intent, ActivityType.AddressDetail.getValue());

		} else {

			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);

			ApiClient.instance().allDeleteCart(new ApiCallback<String>() {

				@Override
				public void Finish(boolean isSuccess) {

					CartChange cart = new CartChange();
					// The wheel index is zero-based, so index 0 sends quantity "1".
					cart.quantity = String.valueOf(quantityWheel.getCurrentItem() + 1);
					cart.product_id = product.id;
					Enumeration<Option> optionIterator = optionSpinners.keys();
					Option option = null;

					while (optionIterator.hasMoreElements()) {

						option = optionIterator.nextElement();
						final Spinner spinner = optionSpinners.get(option);

						if (option.required != null && option.required.equals("1")) {

							// -1 means nothing is selected; the dialog's confirm reopens the
							// spinner, and returning skips setCart after closing the progress
							// dialog.
							if (spinner.getSelectedItemPosition() == -1) {

								ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
								confirmDialog.show(getString(R.string.fragment_prod_detail_select_option));
								confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {

									@Override
									public void confirm() {

										spinner.setFocusable(true);
										spinner.performClick();
									}
								});
								if (progressDialog != null)
									progressDialog.dismiss();
								return;
							} else {

								// The loop finds the selected value; a chosen value with subtract
								// "1" and quantity "" or "0" is sold out and aborts the same way.
								for (int i = 0; i < option.option_value.size(); i++) {

									if (spinner.getSelectedItemPosition() == i) {

										Option.OptionType optionType = option.option_value.get(i);

										if (optionType.subtract != null && optionType.subtract.equals("1")) {

											if (optionType.quantity != null && (optionType.quantity.equals("") ||
													optionType.quantity.equals("0"))) {

												ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
												confirmDialog.show(getString(R.string.fragment_prod_detail_option_select_sold_out));
												confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {

													@Override
													public void confirm() {

														spinner.setFocusable(true);
														spinner.performClick();

													}
												});
												if (progressDialog != null)
													progressDialog.dismiss();
												return;
											}
										}
									}
								}
							}
						}

						// Optional options with no selection are left out of the cart request.
						if (spinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
							continue;
						}
						Option.OptionType optionType = option.option_value.get(spinner.getSelectedItemPosition());
						cart.add(option.product_option_id, optionType.product_option_value_id);
					}

					ApiClient.instance().setCart(cart, cartCallback);

				}
			});
		}
	}

	/**
	 * On success the progress dialog stays up; shopListener is registered and the repository
	 * refreshed, and refreshShipping closes it. On failure the error message is shown and the
	 * dialog closed here.
	 */
	ApiCallback<String> cartCallback = new ApiCallback<String>() {

		@Override
		public void Success(String result, Response response) {

			CartRepository.setShopListener(shopListener);
			CartRepository.getInstance().setProduct(product);
			CartRepository.getInstance().refresh();
		}

		@Override
		public void Failure(ApiCallback.ApiError apiError) {

			LogHelper.showTest(getActivity(), apiError.message);
			if(progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		public void Finish(boolean isSuccess) {

		}

	};

	private ProgressDialog progressDialog;

	/**
	 * refreshWishList and refreshShipping each unregister shopListener from their own repository,
	 * so a refresh is handled once per registration.
	 */
	ProductActionListener shopListener = new ProductActionListener() {

		@Override
		public void refreshCart() {

		}

		@Override
		public void refreshWishList() {

			WishListRepository.removeShopListener(shopListener);
		}

		@Override
		public void refreshShipping() {

			CartRepository.removeShopListener(shopListener);

			if(progressDialog != null)
				progressDialog.dismiss();

			// A non-blank quote error means the cart cannot ship and a check-product dialog is
			// shown; otherwise PaymentActivity starts for a result.
			ShippingList.Quote quote = CartRepository.getInstance().getShipping();

			if (!StringUtils.IsNullOrWhiteSpace(quote.error)) {

				ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
				confirmDialog.show(getActivity().getString(R.string.cart_fragment_check_product));

			} else {

				Intent payIntent = new Intent(getActivity(), PaymentActivity.class);
				getActivity().startActivityForResult(payIntent, ActivityType.Payment.getValue());
			}

		}

	};

	/**
	 * Each page is a new full-size ImageView for the URL at its position, removed again in
	 * destroyItem.
	 */
	private class PhotoPagerAdapter extends PagerAdapter {

		private ArrayList<String> photos;

		private int imageWidth;
		private int imageHeight;

		public PhotoPagerAdapter(ArrayList<String> photos) {
			this.photos = photos;
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			ImageView imageView = new ImageView(view.getContext());

			String path = photos.get(position);
			loadImage(path, "", imageView);

			view.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * The first nonzero measured size is cached on the adapter and reused for every later
		 * page. Until the view is measured, the load retries every 10 ms; a new page is still
		 * unmeasured on its first call, because loadImage runs before addView.
		 */
		protected final void loadImage(final String path, final String color, final ImageView imageView) {

			if(imageWidth == 0 || imageHeight == 0)
			{
				imageWidth = View.MeasureSpec.getSize(imageView.getMeasuredWidth());
				imageHeight = View.MeasureSpec.getSize(imageView.getMeasuredHeight());
			}

			if (imageWidth != 0 && imageHeight != 0)
			{
				ImageLoader.setProductDetailImage(imageView, R.drawable.place_holder_product_large, path, imageWidth, imageHeight);
			}
			else
			{
				// 뷰 크기가 아직 측정되지 않았으면 잠시 후 다시 시도
				imageView.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadImage(path, color, imageView);
					}
				}, 10);
			}
		}
	}
}
