/*
 * Shows one product's details in a support-library fragment: an image pager, price and discount
 * labels, an HTML description, a quantity wheel capped by stock and the per-order maximum, option
 * spinners, and cart and wish-list buttons. setProduct must be called before the view is created,
 * because onCreateView and the state updates read the product field directly. Cart and wish-list
 * changes go through ApiClient with callbacks that dismiss a progress dialog and refresh
 * CartRepository or WishListRepository. Each refresh registers shopListener, which unregisters
 * itself when the repository reports back. onCreateView, onResume and that listener all call
 * updateProductState, which rebuilds the labels and options from the current cart contents.
 */
package com.gartavio.core.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelHorizontalView;

import gartavio.library.layout.GartavioScrollView;
import gartavio.library.layout.CirclePageIndicator;
import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.ImagesActivity;
import com.gartavio.core.IntroActivity;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.core.repository.WishListRepository;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.cartModel.CartChange;
import com.gartavio.core.models.cartModel.CartSelect;
import com.gartavio.core.models.cartModel.CartUpdate;
import com.gartavio.core.models.wishListModel.WishList;
import com.gartavio.lovely.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit.client.Response;

/**
 * onClick serves every clickable view wired in onCreateView and dispatches on view id. The cart
 * panel (productAndCartLayout) and the button bar (buttonGroup) swap places with slide animations
 * in four places: the empty-area tap, the cart-view tap, onBackPressed and a successful cart
 * request.
 */
public class ProductDetailFragment extends Fragment implements View.OnClickListener {
	private ImagePagerAdapter pagerAdapter;
	private ViewPager viewPager;

	private LinearLayout buttonGroup;
	private LinearLayout productAndCartLayout;
	private LinearLayout optionGroup;
	private LinearLayout cartViewLayout;
	private Button addCartButton;
	private TextView inCartText;
	private ImageView wishListIcon;
	private WebView descriptionView;
	private WheelHorizontalView quantityWheel;
	private TextView statusText, vendorNameText;
	private ImageView vendorImage;
	private ProgressDialog progressDialog;

	/**
	 * Background request started by setProduct; onDestroy interrupts it if the reference is set.
	 */
	private Thread pingThread;

	/**
	 * True from the start to the end of any animation wired to animationListener.
	 */
	private boolean animating = false;

	/**
	 * Holds the main image first, then the additional images. The pager adapter holds this same
	 * list, so it must be filled by setProduct before the adapter counts it.
	 */
	private ArrayList<String> photoUrls = new ArrayList<>();
	/**
	 * Absolute URLs of the img tags found in the description HTML, passed to the full-screen image
	 * viewer.
	 */
	private ArrayList<String> contentImageUrls = new ArrayList<>();

	private Product product;
	/**
	 * This product's cart line as of the last updateProductState, or null when it isn't in the
	 * cart. Its key and quantity drive the update path of submitCart.
	 */
	private CartSelect.Product cartProduct;

	/**
	 * Set after the first setupOptionViews pass, so later passes reuse the existing spinners
	 * instead of adding another row for each option.
	 */
	private boolean optionsInitialized = false;
	/**
	 * Maps each select-type option to its spinner; submitCart reads the chosen values from here.
	 */
	private Hashtable<Product.Option, Spinner> optionSpinners = new Hashtable<>();
	/**
	 * Chooses between updating an existing cart line and adding a new one in submitCart and in the
	 * wheel listener.
	 */
	private boolean inCart = false;
	private boolean inWishList = false;

	/**
	 * Receives vendor-image clicks; while it is null, tapping the vendor image does nothing.
	 */
	private com.gartavio.core.listener.ProductActionListener bauShopListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_prod_detail, container, false);

		GartavioScrollView scrollView = (GartavioScrollView) rootView.findViewById(R.id.svProduct);
		buttonGroup = (LinearLayout) rootView.findViewById(R.id.llButtonGroup);
		productAndCartLayout = (LinearLayout) rootView.findViewById(R.id.llProductAndCart);
		optionGroup = (LinearLayout) rootView.findViewById(R.id.llOptionGroup);

		FrameLayout flProductAndCartEmpty = (FrameLayout) rootView.findViewById(R.id.flProductAndCartEmpty);
		// Tapping the empty area above the open cart panel closes it.
		flProductAndCartEmpty.setOnClickListener(this);

		pagerAdapter = new ImagePagerAdapter(photoUrls);
		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
		viewPager.setAdapter(pagerAdapter);
		// The pager shows the main image plus each extra image, so a limit of images.size() + 1
		// keeps every page alive once created. With 3 extra images the page count is 4 and the
		// limit is 4.
		viewPager.setOffscreenPageLimit(product.images.size() + 1);
		pagerAdapter.notifyDataSetChanged();

		CirclePageIndicator mIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
		mIndicator.setViewPager(viewPager);
		// The indicator is hidden when only the main image exists.
		if (product.images.size() == 0) {
			mIndicator.setVisibility(View.INVISIBLE);
		}

		TextView tvBrandName = (TextView) rootView.findViewById(R.id.tvBrand);
		tvBrandName.setText(product.manufacturer);
		if (StringUtils.IsNullOrWhiteSpace(product.manufacturer)) {
			tvBrandName.setVisibility(View.GONE);
		}

		TextView tvProdName = (TextView) rootView.findViewById(R.id.tvProdName);
		tvProdName.setText(product.getName());

		TextView tvProdQty = (TextView) rootView.findViewById(R.id.tvProdQty);
		tvProdQty.setText(product.getUnit());

		TextView tvProdAmt = (TextView) rootView.findViewById(R.id.tvProdAmt);
		TextView tvProdDisAmt = (TextView) rootView.findViewById(R.id.tvProdDisAmt);
		// With no special price, the regular price stands alone. Otherwise the special price takes
		// the sale color and the regular price beside it is struck through, for example a special
		// 8,000 next to a struck 10,000.
		if (StringUtils.IsNullOrEmpty(product.special_formated)) {
			tvProdAmt.setText(product.price_formated);
			tvProdAmt.setTextColor(getResources().getColor(R.color.product_sale_amt));
			tvProdDisAmt.setText("");
		} else {
			tvProdAmt.setText(product.special_formated);
			tvProdAmt.setTextColor(getResources().getColor(R.color.product_sale_amt));
			tvProdDisAmt.setText(product.price_formated);
			tvProdDisAmt.setTextColor(getResources().getColor(R.color.product_normal_amt));
			tvProdDisAmt.setPaintFlags(tvProdDisAmt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}

		descriptionView = (WebView) rootView.findViewById(R.id.wvContent);
		descriptionView.setVerticalScrollBarEnabled(false);
		// The HTML is loaded 100 ms later rather than inline, with no base URL.
		descriptionView.postDelayed(new Runnable() {
			@Override
			public void run() {
				descriptionView.loadDataWithBaseURL(null, product.description, "text/html", "UTF-8", null);
			}
		}, 100);

		// Hides the description and its divider line when the HTML is blank or is exactly
		// <p><br></p>. The delayed load above still runs into the hidden view.
		if (StringUtils.IsNullOrWhiteSpace(product.description) || (StringUtils.IsNullOrWhiteSpace(product.description) == false && product.description.equals("<p><br></p>"))) {
			descriptionView.setVisibility(View.GONE);

			ImageView lvLine = (ImageView) rootView.findViewById(R.id.lvLine);
			lvLine.setVisibility(View.GONE);
		}

		// The wheel runs from 0 to the smaller of stock and per-order maximum; with quantity 12
		// and maximum 5 it offers 0 to 5. Both strings must parse as int, or NumberFormatException
		// is thrown here.
		int s = Integer.parseInt(product.maximum);
		int q = Integer.parseInt(product.quantity);
		q = (q < s) ? q : s;

		antistatic.spinnerwheel.adapters.NumericWheelAdapter adapter = new antistatic.spinnerwheel.adapters.NumericWheelAdapter(getActivity(), 0, q);

		adapter.setItemResource(R.layout.list_item_order_count_large);
		adapter.setItemTextResource(R.id.tvOrderCnt);

		quantityWheel = (WheelHorizontalView) rootView.findViewById(R.id.wvMaxCount);
		quantityWheel.setVisibleItems(7);
		quantityWheel.setViewAdapter(adapter);
		// The button is off while the wheel moves. When it stops, a product not in the cart can
		// always be added, but one in the cart can only be updated to a different count. With 3 in
		// the cart, stopping at 3 keeps the button off and stopping at 4 turns it on.
		quantityWheel.addScrollingListener(new antistatic.spinnerwheel.OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(antistatic.spinnerwheel.AbstractWheel wheel) {
				setAddCartEnabled(false);
			}

			@Override
			public void onScrollingFinished(antistatic.spinnerwheel.AbstractWheel wheel) {
				if (inCart == false) {
					setAddCartEnabled(true);
				} else {
					setAddCartEnabled(quantityWheel.getCurrentItem() != cartProduct.quantity);
				}
			}
		});

		cartViewLayout = (LinearLayout) rootView.findViewById(R.id.llCartView);
		cartViewLayout.setOnClickListener(this);

		addCartButton = (Button) rootView.findViewById(R.id.llAddCart);
		addCartButton.setOnClickListener(this);

		LinearLayout llAddList = (LinearLayout) rootView.findViewById(R.id.llAddList);
		llAddList.setOnClickListener(this);
		inCartText = (TextView) rootView.findViewById(R.id.tvInCart);
		wishListIcon = (ImageView) rootView.findViewById(R.id.ivWishList);

		statusText = (TextView) rootView.findViewById(R.id.tvProdStatus);
		statusText.setVisibility(View.GONE);

		TextView tvStockStatus = (TextView) rootView.findViewById(R.id.tvStockStatus);
		tvStockStatus.setText(product.stock_status);

		// Vendor views are found and wired only when the product has a vendor; otherwise
		// vendorNameText and vendorImage stay null.
		if (product.vendor != null) {
			vendorNameText = (TextView) rootView.findViewById(R.id.tvVendorName);
			vendorNameText.setText(product.vendor.getVendorName());

			vendorImage = (ImageView) rootView.findViewById(R.id.ivVendorImage);
			vendorImage.setOnClickListener(this);

			// The vendor image is loaded cropped to a 40 dp square, converted to pixels for this
			// screen.
			ImageLoader.setProductCropImage(vendorImage, R.drawable.place_holder_product_small, product.vendor.vendor_image, DisplayUtils.DpToPixel(getActivity(), 40), DisplayUtils.DpToPixel(getActivity(), 40));

			RelativeLayout rlVendorHeader = (RelativeLayout) rootView.findViewById(R.id.rlVendorHeader);
			rlVendorHeader.setOnClickListener(this);
		}

		// Both state updates run only after every view they touch has been found.
		updateProductState();
		updateWishListState();

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Listeners are removed from both repositories so that a refresh finishing after the
		// fragment is gone does not call back into it.
		this.optionSpinners.clear();

		descriptionView.clearFormData();

		if (pingThread != null) {
			pingThread.interrupt();
		}

		CartRepository.removeShopListener(shopListener);
		WishListRepository.removeShopListener(shopListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the cart and wish-list state from the repositories each time the fragment
		// resumes.
		updateProductState();
		updateWishListState();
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
		switch (v.getId()) {
			// Visibility is set before each animation starts, so the view already holds its final
			// state and the animation only plays the transition.
			case R.id.flProductAndCartEmpty:
				productAndCartLayout.setVisibility(View.GONE);
				productAndCartLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.product_down_out));
				productAndCartLayout.getAnimation().setAnimationListener(animationListener);

				buttonGroup.setVisibility(View.VISIBLE);
				buttonGroup.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.product_up_in));
				buttonGroup.getAnimation().setAnimationListener(animationListener);

				break;
			case R.id.ivVendorImage:
				// Passes the product's vendor to the listener only when one was set.
				if (bauShopListener != null)
					bauShopListener.vendorClick(product.vendor);
				break;
			case R.id.llAddCart:
				submitCart();
				break;
			case R.id.llAddList:
				toggleWishList();
				break;
			case R.id.llCartView:
				buttonGroup.setVisibility(View.GONE);
				buttonGroup.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.product_down_out));
				buttonGroup.getAnimation().setAnimationListener(animationListener);

				productAndCartLayout.setVisibility(View.VISIBLE);
				productAndCartLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.product_up_in));
				productAndCartLayout.getAnimation().setAnimationListener(animationListener);
				break;
			// Opens the viewer on the description's images only when at least one was found. Index
			// is fixed at 0 and INDEX selects the first content image.
			case R.id.wvContent:
				LogHelper.writeLogDebug("ProdDetailFragment", "wvContent");
				if (contentImageUrls != null && contentImageUrls.size() > 0) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ImagesActivity.class);
					intent.putExtra("Index", 0);
					intent.putExtra("INDEX", 0);
					intent.putExtra("Photo", contentImageUrls);
					startActivity(intent);
				}
				break;
		}
	}

	/**
	 * Returns true only when the cart panel was open and this call closed it, telling the caller
	 * the back press was used; otherwise it returns false and changes nothing.
	 */
	public boolean onBackPressed() {
		boolean result = false;

		if (productAndCartLayout.getVisibility() == View.VISIBLE) {
			productAndCartLayout.setVisibility(View.GONE);
			productAndCartLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.product_down_out));
			productAndCartLayout.getAnimation().setAnimationListener(animationListener);

			buttonGroup.setVisibility(View.VISIBLE);
			buttonGroup.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.product_up_in));
			buttonGroup.getAnimation().setAnimationListener(animationListener);

			result = true;
		}

		return result;
	}

	/**
	 * Must run before onCreateView. Each call appends to photoUrls and contentImageUrls without
	 * clearing them, and starts a new ping thread whose reference replaces the one onDestroy
	 * interrupts.
	 */
	public void setProduct(Product product) {
		this.product = product;

		// 이미지구성
		photoUrls.add(this.product.image);
		photoUrls.addAll(this.product.images);

		// Parses the description with Jsoup. Of the elements carrying a src attribute, only img
		// tags are kept, each as its abs:src value.
		if (StringUtils.IsNullOrWhiteSpace(product.description) == false) {
			Elements media = Jsoup.parse(product.description).select("[src]");
			for (Element src : media) {
				if (src.tagName().equals("img")) {
					contentImageUrls.add(src.attr("abs:src"));
				}
			}
		}

		pingProductPage();
	}

	public void setBauShopListener(ProductActionListener bauShopListener) {
		this.bauShopListener = bauShopListener;
	}

	/**
	 * Shared by both the add request and the update request in submitCart.
	 */
	ApiCallback<String> cartCallback = new ApiCallback<String>() {
		@Override
		public void Success(String object, Response response) {
			// The listener is registered before the refresh so that the repository's refreshCart
			// notice reaches this fragment; the repository is given this product first.
			CartRepository.setShopListener(shopListener);
			CartRepository.getInstance().setProduct(product);
			CartRepository.getInstance().refresh();
		}

		@Override
		public void Failure(ApiError apiError) {
			// When the error asks for a retry, the whole submission runs again from the current
			// wheel and spinner values, opening a new progress dialog.
			if (apiError.doAgain) {
				submitCart();
			} else {
				LogHelper.showTest(getActivity(), apiError.message);
			}
		}

		@Override
		public void Finish(boolean success) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// On success the cart panel closes and the button bar comes back.
			if (success) {
				productAndCartLayout.setVisibility(View.GONE);
				productAndCartLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.product_down_out));
				productAndCartLayout.getAnimation().setAnimationListener(animationListener);

				buttonGroup.setVisibility(View.VISIBLE);
				buttonGroup.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.product_up_in));
				buttonGroup.getAnimation().setAnimationListener(animationListener);
			}
		}
	};

	ApiCallback<Void> wishListCallback = new ApiCallback<Void>() {
		@Override
		public void Success(Void object, Response response) {
			// Registers the one-shot listener, then reloads the wish list.
			WishListRepository.setShopListener(shopListener);
			WishListRepository.getInstance().refresh();
		}

		@Override
		public void Failure(ApiError apiErr) {
			// A retry repeats toggleWishList, which again picks add or remove from inWishList.
			if (apiErr.doAgain) {
				toggleWishList();
			} else {
				LogHelper.showTest(getActivity(), apiErr.message);
			}
		}

		@Override
		public void Finish(boolean success) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// This flips the local flag and icon when the request succeeds, paired with the add or
			// remove chosen in toggleWishList.
			if (!success) {
				return;
			}
			if (inWishList) {
				inWishList = false;
				wishListIcon.setImageResource(R.drawable.image_my_list_off);
			} else {
				inWishList = true;
				wishListIcon.setImageResource(R.drawable.image_my_list_on);
			}
		}
	};

	/**
	 * Each method unregisters the listener from its repository, so it acts once for each
	 * registration made in a Success callback.
	 */
	ProductActionListener shopListener = new ProductActionListener() {
		@Override
		public void refreshCart() {
			CartRepository.removeShopListener(shopListener);

			// getView is null once the view is gone; updateProductState touches views, so it is
			// skipped then.
			if (getView() != null) {
				updateProductState();
			}
		}

		@Override
		public void refreshWishList() {
			WishListRepository.removeShopListener(shopListener);
		}
	};

	/**
	 * A product counts as sold out only when quantity is the literal string "0". When it is in
	 * stock, the status line shows a label only if getDiscountRate is non-empty, filled into
	 * product_sale_format.
	 */
	private void updateProductState() {
		if (product.quantity.equals("0")) {
			// 재고품절이면
			quantityWheel.setEnabled(false);

			statusText.setVisibility(View.VISIBLE);
			statusText.setText(getString(R.string.product_sold_out));
			statusText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);

			addCartButton.setText(getString(R.string.product_button_sold_out_cart));
			addCartButton.setEnabled(false);
			setAddCartEnabled(false);
		} else {
			// 재고가 있으면
			statusText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);

			if (StringUtils.IsNullOrEmpty(product.getDiscountRate())) {
				statusText.setVisibility(View.GONE);
			} else {
				statusText.setVisibility(View.VISIBLE);
				String discountRateFormat = String.format(getString(R.string.product_sale_format), product.getDiscountRate());
				statusText.setText(discountRateFormat);
			}

			// Looked up by product id on every call, so a change from the cart refresh shows up
			// here.
			cartProduct = CartRepository.getInstance().getCartProduct(product.id);
			if (cartProduct != null) {
				// 수량을 적용시키고
				inCart = true;
				// The wheel jumps to the cart count. The button stays off until the wheel stops on
				// a different count, as the scroll listener decides.
				quantityWheel.setCurrentItem(cartProduct.quantity);
				addCartButton.setText(getString(R.string.product_button_update_cart));

				inCartText.setText(String.valueOf(cartProduct.quantity));
				inCartText.setVisibility(View.VISIBLE);

				setAddCartEnabled(false);
			} else {
				inCart = false;
				// For a product not yet in the cart, the wheel starts at 1.
				quantityWheel.setCurrentItem(1);
				addCartButton.setText(getString(R.string.product_button_add_cart));

				inCartText.setText(String.valueOf("0"));
				inCartText.setVisibility(View.INVISIBLE);
			}

			// 옵션설정
			setupOptionViews();
		}
	}

	/**
	 * Whether the product is in WishListRepository, looked up by id, sets inWishList and the icon.
	 * toggleWishList relies on this flag to choose between adding and removing.
	 */
	private void updateWishListState() {
		WishList.Product wishList = WishListRepository.getInstance().getWishLists(product.id);
		if (wishList != null) {
			inWishList = true;
			wishListIcon.setImageResource(R.drawable.image_my_list_on);
		} else {
			inWishList = false;
			wishListIcon.setImageResource(R.drawable.image_my_list_off);
		}
	}

	/**
	 * Runs on every in-stock updateProductState. Only the first pass inflates rows; later passes
	 * build label adapters again but reuse the existing spinners, which keep the adapter from the
	 * first pass. Only select options get a spinner, and the other listed types show a dialog on
	 * every pass.
	 */
	private void setupOptionViews() {
		if (product.options != null) {
			for (final Product.Option option : product.options) {
				String name = "";
				// A required option gets the required label in brackets before its name, which
				// becomes the spinner prompt.
				if (option.required.equals("1")) {
					name = "[" + getString(R.string.fragment_prod_detail_option_required) + "]" + option.getName();
				} else {
					name = option.getName();
				}

				switch (option.type) {
					case "select":
						ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

						if (option.option_value != null) {
							for (Product.Option.OptionType value : option.option_value) {
								String optionValue = value.getName();
								// A value whose price is not "0" gets its formatted price and
								// prefix appended; for example, name Red, price 1,000 and prefix +
								// give Red(1,000+).
								if (value.price.equals("0") == false) {
									optionValue += "(" + value.price_formated + value.price_prefix + ")";
								}

								// Values that track stock (subtract "1") with an empty or "0"
								// quantity are labelled sold out but stay selectable; submitCart
								// blocks them only for required options.
								if (value.subtract != null && value.subtract.equals("1") && (value.quantity != null)) {
									if (value.quantity.equals("") || value.quantity.equals("0")) {
										optionValue = getString(R.string.fragment_prod_detail_option_sold_out) + optionValue;
									}
								}

								adapter.add(optionValue);
							}
						}

						Spinner spinner = null;
						if (optionsInitialized == false) {
							LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							LinearLayout llOption = (LinearLayout) mInflater.inflate(R.layout.include_product_option_select, null);

							spinner = (Spinner) llOption.findViewById(R.id.spinner);
							spinner.setPrompt(name);
							spinner.setAdapter(adapter);

							optionSpinners.put(option, spinner);
							optionGroup.addView(llOption);
						} else {
							spinner = optionSpinners.get(option);
						}

						// When the product is in the cart, each spinner is set to the value stored
						// in the cart line and locked, since the update path sends only a
						// quantity. Otherwise the spinners are unlocked.
						if (cartProduct != null) {
							for (CartSelect.Product.Option optionModel : cartProduct.option) {
								if (optionModel.product_option_id.equals(option.product_option_id)) {
									for (int i = 0; i < option.option_value.size(); i++) {
										Product.Option.OptionType optionValueModel = option.option_value.get(i);
										if (optionModel.product_option_value_id.equals(optionValueModel.product_option_value_id)) {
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
						// Option types with no spinner support show a dialog asking the customer
						// to contact the customer center.
						new ConfirmDialog(getActivity()).show("고객센터로 연락바랍니다.");
						break;
				}
			}
		}

		// Set even when the product has no options, marking that the first pass has run.
		optionsInitialized = true;
	}

	private void setAddCartEnabled(boolean value) {
		if (value == false) {
			addCartButton.setEnabled(false);
		} else {
			addCartButton.setEnabled(true);
		}
	}

	private void submitCart() {
		ApiClient client = ApiClient.instance();

		// The update path sends only the cart line key and the new wheel count; the options cannot
		// change here.
		if (inCart) {
			// Product Quantity Update
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);

			CartUpdate update = new CartUpdate();
			update.add(cartProduct.key, String.valueOf(quantityWheel.getCurrentItem()));

			client.updateCart(update, cartCallback);
		} else {
			CartChange change = new CartChange();
			change.quantity = String.valueOf(quantityWheel.getCurrentItem());
			change.product_id = product.id;

			// 옵션처리
			for (Product.Option option : optionSpinners.keySet()) {
				final Spinner spinner = optionSpinners.get(option);
				if (option.required != null && option.required.equals("1")) {
					// An unset required option stops the submission before any request or progress
					// dialog; confirming the dialog opens that spinner.
					if (spinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
						ConfirmDialog cDailog = new ConfirmDialog(getActivity());
						cDailog.show(getString(R.string.fragment_prod_detail_select_option));
						cDailog.setConfirmListener(new ConfirmListenerAdapter() {
							@Override
							public void confirm() {
								spinner.setFocusable(true);
								spinner.performClick();
							}
						});

						return;
					}

					// The loop only finds the selected value. A sold-out choice for a required
					// option also stops the submission and reopens its spinner.
					for (int i = 0; i < option.option_value.size(); i++) {
						if (spinner.getSelectedItemPosition() == i) {
							Product.Option.OptionType optionModel = option.option_value.get(i);
							if (optionModel.subtract != null && optionModel.subtract.equals("1") && (optionModel.quantity != null)) {
								if (optionModel.quantity.equals("") || optionModel.quantity.equals("0")) {
									ConfirmDialog cDailog = new ConfirmDialog(getActivity());
									cDailog.show(getString(R.string.fragment_prod_detail_option_select_sold_out));
									cDailog.setConfirmListener(new ConfirmListenerAdapter() {
										@Override
										public void confirm() {
											spinner.setFocusable(true);
											spinner.performClick();
										}
									});

									return;
								}
							}
						}
					}
				}

				// Non-required options also send their current selection, when one exists.
				if (spinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
					continue;
				}
				// The selected position indexes option_value directly, which matches because the
				// adapter lists the values in the same order.
				Product.Option.OptionType optionModel = option.option_value.get(spinner.getSelectedItemPosition());

				change.add(option.product_option_id, optionModel.product_option_value_id);
			}

			// The progress dialog opens only after validation passes, so the early returns leave
			// none open.
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);

			client.setCart(change, cartCallback);
		}
	}

	private void toggleWishList() {
		// A user who is not logged in is sent to IntroActivity and no request is made.
		if (!ConfigHelper.isLogin()) {
			Intent intent = new Intent(getActivity(), IntroActivity.class);
			startActivity(intent);
		} else {
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);
			ApiClient client = ApiClient.instance();

			// The current flag picks the request; wishListCallback flips the flag only when the
			// request succeeds.
			if (inWishList) {
				client.removeWishList(product.id, wishListCallback);
			} else {
				client.setWishList(product.id, "", wishListCallback);
			}
		}
	}

	// Requests the product page on the shop site in the background and logs the response code.
	private void pingProductPage() {
		pingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The URL is built from the configured shop address and the product id. Any
					// exception is printed and swallowed, so the thread simply ends.
					URL url = new URL(ConfigHelper.getShopAddress() + "/index.php?route=product/product&product_id=" + product.id);
					final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setDoInput(true);
					urlConnection.connect();

					final int code = urlConnection.getResponseCode();
					urlConnection.disconnect();

					LogHelper.writeLogDebug("ProdDetailFragment", ConfigHelper.getShopAddress() + "/index.php?route=product/product&product_id=" + product.id + " " + code);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		pingThread.start();
	}

	/**
	 * Shares the fragment's photoUrls list and caches one measured size for every page.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		private ArrayList<String> photoUrls;
		private int measuredWidth;
		private int measuredHeight;

		public ImagePagerAdapter(ArrayList<String> getPhotos) {
			this.photoUrls = getPhotos;
		}

		@Override
		public int getCount() {
			return photoUrls.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Each page is a plain ImageView; a tap opens ImagesActivity with the whole list and
			// INDEX set to this page's position.
			ImageView photoView = new ImageView(container.getContext());
			photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ImagesActivity.class);
					intent.putExtra("Index", 0);
					intent.putExtra("INDEX", position);
					intent.putExtra("Photo", photoUrls);
					startActivity(intent);
				}
			});
			final String imagePath = photoUrls.get(position);

			loadProductImage(imagePath, "#ffffff", photoView);

			container.addView(photoView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// instantiateItem returns the view itself as the page key, so identity is the match.
			return view == obj;
		}

		// Retries until the view has been measured, then loads the image at that size.
		protected final void loadProductImage(final String path, final String color_format, final ImageView imageView) {
			final ImageView ti = imageView;

			// The size is cached on the adapter, so once any page has measured a nonzero size,
			// later pages skip measuring and load at that same size.
			if (this.measuredWidth == 0 || this.measuredHeight == 0) {
				this.measuredWidth = View.MeasureSpec.getSize(imageView.getMeasuredWidth());
				this.measuredHeight = View.MeasureSpec.getSize(imageView.getMeasuredHeight());
			}

			if (this.measuredWidth == 0 || this.measuredHeight == 0) {
				// Before layout the view reports 0, so this posts another attempt every 10 ms
				// until both dimensions are known.
				imageView.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadProductImage(path, color_format, ti);
					}
				}, 10);
			} else {
				ImageLoader.setProductDetailImage(imageView, R.drawable.place_holder_product_large, path, measuredWidth, measuredHeight);
			}
		}
	}

	/**
	 * Shared by every panel animation so that animating reflects whichever animation last started
	 * or ended.
	 */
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
}
