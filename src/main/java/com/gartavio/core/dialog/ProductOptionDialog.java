/*
 * Shows a product's purchase options: a horizontal wheel picks a quantity bounded by the product's
 * maximum and its stock, and each "select" option gets a spinner for its value. onCreateView
 * builds the wheel and button, then refreshCartState reads this product's cart entry and calls
 * buildOptionSpinners, which fills the spinners map that submitCart later walks. submitCart sends
 * either a quantity update for an existing cart key or a full cart change with the chosen option
 * values, and both go to cartCallback, which refreshes the cart repository and dismisses the
 * dialog on success. The product, and optionally the socket, must be set through newInstance
 * before the view is created.
 */
package com.gartavio.core.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelHorizontalView;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.gartavio.core.adapter.ProductOptionAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.cartModel.CartChange;
import com.gartavio.core.models.cartModel.CartSelect;
import com.gartavio.core.models.cartModel.CartUpdate;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.lovely.R;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Hashtable;

import retrofit.client.Response;

/**
 * Product Options Dialog
 */
public class ProductOptionDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Each newInstance call replaces this with the dialog it just built.
	 */
	private static ProductOptionDialog instance;
	private Vibrator vibrator;

	private WheelHorizontalView optionWheel;
	private LinearLayout optionGroup;
	private Button addCartButton;
	private ProgressDialog progressDialog;

	/**
	 * Maps each select-type option to its spinner; submitCart uses these keys to build the option
	 * list it sends.
	 */
	private Hashtable<Product.Option, Spinner> spinners = new Hashtable<Product.Option, Spinner>();
	/**
	 * After the first build, later builds reuse the spinners from the map instead of inflating new
	 * rows.
	 */
	private boolean spinnersCreated = false;

	private Product product;
	/**
	 * Cart entry for this product, or null when it is not in the cart; it is reloaded in
	 * refreshCartState and again in submitCart.
	 */
	private CartSelect.Product cartProduct;

	private boolean updateMode = false;
	/**
	 * Set true only when updateMode is on and a cart entry exists; it selects the quantity-only
	 * update path in submitCart and the button rule after scrolling.
	 */
	private boolean inCart = false;

	/**
	 * Set only by the two-argument factory; a new add is announced on it when it is connected.
	 */
	private Socket socket;

	public static ProductOptionDialog newInstance(Product product) {
		instance = new ProductOptionDialog();
		instance.setStyle(STYLE_NORMAL, R.style.AppTheme_Transparent);
		instance.product = product;
		return instance;
	}

	public static ProductOptionDialog newInstance(Product product, Socket socket) {
		instance = new ProductOptionDialog();
		instance.setStyle(STYLE_NORMAL, R.style.AppTheme_Transparent);
		instance.product = product;
		instance.socket = socket;
		return instance;
	}

	//cart request result callback
	ApiCallback<String> cartCallback = new ApiCallback<String>() {
		@Override
		public void Success(String s, Response response) {
			// Stores the product and refreshes the cart so other cart views pick up the change.
			CartRepository.getInstance().setProduct(product);
			CartRepository.getInstance().refresh();
		}

		@Override
		public void Failure(ApiError error) {
			// A retryable error calls submitCart again, which rebuilds the request from the
			// current wheel and spinner state.
			if (error.doAgain)
				submitCart();
			else
				LogHelper.showTest(getActivity(), error.message);
		}

		@Override
		public void Finish(boolean success) {
			if (progressDialog != null)
				progressDialog.dismiss();

			// The dialog closes only on success, so after a failure the user can adjust the
			// selection and submit again.
			if (success)
				dismiss();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A transparent window lets the layout's outer area (rlOutside) act as the backdrop, and
		// tapping it dismisses through onClick.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		final View view = inflater.inflate(R.layout.dialog_product_option, container, false);
		((RelativeLayout) view.findViewById(R.id.rlOutside)).setOnClickListener(this);

		// Both values arrive as numeric strings; a non-numeric value makes parseInt throw
		// NumberFormatException.
		int maximum = Integer.parseInt(product.maximum);
		int quantity = Integer.parseInt(product.quantity);

		//get valid max item count
		int maxCount = maximum;
		// maxCount is the smaller of maximum and stock, e.g. maximum 10 and quantity 3 give wheel
		// values 1 to 3.
		if (quantity < maximum)
			maxCount = quantity;

		//min value
		int minCount = quantity == 0 ? 0 : 1;

		// Wheel index plus one is sent as the quantity, so with minCount 1, index 0 stands for one
		// item.
		NumericWheelAdapter adapter = new NumericWheelAdapter(getActivity(), minCount, maxCount);
		adapter.setItemResource(R.layout.list_item_order_count_large);
		adapter.setItemTextResource(R.id.tvOrderCnt);

		optionWheel = (WheelHorizontalView) view.findViewById(R.id.wvMaxCount);
		optionWheel.setVisibleItems(7);
		optionWheel.setViewAdapter(adapter);

		OnWheelScrollListener listener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
				// The button stays disabled while the wheel moves, so a value caught mid-scroll
				// cannot be submitted.
				setAddCartEnabled(false);
			}

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				if (!inCart)
					setAddCartEnabled(true);
				else
					setAddCartEnabled(optionWheel.getCurrentItem() + 1 != cartProduct.quantity);
			}
		};

		optionWheel.addScrollingListener(listener);

		addCartButton = (Button) view.findViewById(R.id.llAddCart);
		addCartButton.setOnClickListener(this);
		optionGroup = (LinearLayout) view.findViewById(R.id.llOptionGroup);

		// Must run after addCartButton and optionGroup are assigned, because it uses both.
		refreshCartState();

		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(20);

		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.llAddCart:
				submitCart();
				break;
			case R.id.rlOutside:
				dismiss();
				break;
		}
	}

	/**
	 * update buttons according to cart state
	 */
	private void refreshCartState() {
		// Stock is compared as the raw string "0"; in this case no spinners are built and the
		// button stays disabled.
		if (product.quantity.equals("0")) //sold out
		{
			optionWheel.setEnabled(false);
			addCartButton.setText(getString(R.string.product_button_sold_out_cart));
			addCartButton.setEnabled(false);
			setAddCartEnabled(false);
		} else {
			cartProduct = CartRepository.getInstance().getCartProduct(product.id);

			if (updateMode && cartProduct != null) {
				inCart = true;
				// Positions the wheel from the stored quantity and disables the button until a
				// scroll changes the count.
				optionWheel.setCurrentItem(cartProduct.quantity);

				addCartButton.setText(getString(R.string.product_button_update_cart));
				setAddCartEnabled(false);
			} else {

				inCart = false;
				// Index 0 is the wheel's minimum value.
				optionWheel.setCurrentItem(0);

				addCartButton.setText(getString(R.string.product_button_add_cart));
			}

			//create options
			buildOptionSpinners();
		}
	}

	//create option spinners
	private void buildOptionSpinners(){
		// With no options the group stays empty, but spinnersCreated is still set below.
		if (product.options != null)
			for (final Product.Option option : product.options) {
				String prompt = option.getName();

				//option type
				switch (option.type) {
					case "select": {
						// Labels are added in option_value order, so spinner position i matches
						// option_value.get(i). A label gets the formatted price and prefix in
						// parentheses when price is not "0", and a sold-out prefix when subtract
						// is "1" and quantity is empty or "0".
						final ArrayList<String> varaints = new ArrayList<>();
							if (option.option_value != null)
								for (Product.Option.OptionType optionType : option.option_value) {
									LogHelper.writeLogDebug("ProductOptionDialog", optionType.getName());
									LogHelper.writeLogDebug("ProductOptionDialog", optionType.price);

									String variant = optionType.getName();
									if (!optionType.price.equals("0"))
										variant += "(" + optionType.price_formated + optionType.price_prefix + ")";
									if (optionType.subtract != null && optionType.subtract.equals("1") && optionType.quantity != null)
										if (optionType.quantity.equals("") || optionType.quantity.equals("0"))
												variant = getString(R.string.fragment_prod_detail_option_sold_out) + variant;

									varaints.add(variant);
								}

						final Spinner spinner;
						// Only the first build inflates a row and sets the adapter, so later
						// builds keep the labels from that first build.
						if (!spinnersCreated) {
							LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.include_product_option_select, null);

							ProductOptionAdapter arrayAdapter = new ProductOptionAdapter(getActivity(), R.layout.list_item_product_option, varaints);
							spinner = (Spinner) linearLayout.findViewById(R.id.spinner);
							spinner.setPrompt(prompt);
							spinner.setAdapter(arrayAdapter);

							spinners.put(option, spinner);
							optionGroup.addView(linearLayout);
						} else
							spinner = spinners.get(option);

						// In update mode, the spinner is set to the index whose value id matches
						// the cart entry's stored value for this option and is then locked;
						// without a cart entry the spinners stay enabled.
						if (updateMode) {
							if (cartProduct != null) {
								//update cart selected item
								for (CartSelect.Product.Option cartOption : cartProduct.option)
									if (cartOption.product_option_id.equals(option.product_option_id))
										for (int i = 0; i < option.option_value.size(); i++)
											if (cartOption.product_option_value_id.equals(option.option_value.get(i).product_option_value_id)) {
												spinner.setSelection(i);
												spinner.setEnabled(false);
											}
							} else
								spinner.setEnabled(true);
						}

						break;
					}
					case "radio":
					case "checkbox":
					case "image":
					case "text":
					case "textarea":
					case "file":
					case "date":
					case "datetime":
					// These option types get no input widget here; each one found opens its own
					// contact-service message dialog.
					case "time": {
						ConfirmDialog dialog = new ConfirmDialog(getActivity());
						dialog.show(getString(R.string.product_video_activity_contact_service_center));
						break;
					}
				}
			}

		spinnersCreated = true;
	}

	private void setAddCartEnabled(boolean enabled) {
		if (!enabled)
			addCartButton.setEnabled(false);

		else
			addCartButton.setEnabled(true);
	}

	/**
	 * Submit cart
	 */
	private void submitCart() {
		final ApiClient client = ApiClient.instance();

		// For an item already in the cart, only the quantity for its cart key is sent; the option
		// choices are not sent again.
		if (inCart) {
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);

			CartUpdate cartUpdate = new CartUpdate();
			cartUpdate.add(cartProduct.key, String.valueOf(optionWheel.getCurrentItem() + 1));

			//submit update
			client.updateCart(cartUpdate, cartCallback);
		} else {
			// The cart entry is read again because the cart may have changed since the dialog
			// opened.
			cartProduct = CartRepository.getInstance().getCartProduct(product.id);

			CartChange cartChange = new CartChange();
			cartChange.quantity = String.valueOf(optionWheel.getCurrentItem() + 1);
			cartChange.product_id = product.id;

			// isUpdate stays true only while every stored cart option matches the selected value of
			// the option with the same id.
			boolean isUpdate = true;
			for (final Product.Option option : spinners.keySet()) {
				final Spinner spinner = spinners.get(option);

				// A required option with no selection, or with a sold-out value selected, stops
				// the submit; confirming the message reopens that spinner.
				if (option.required != null && option.required.equals("1"))
					if (spinner.getSelectedItemPosition() == -1) {
						ConfirmDialog dialog = new ConfirmDialog(getActivity());
						dialog.show(getString(R.string.fragment_prod_detail_select_option));
						dialog.setConfirmListener(new ConfirmListenerAdapter() {
							@Override
							public void confirm() {
								spinner.setFocusable(true);
								spinner.performClick();
							}
						});
						return;
					} else
						for (int i = 0; i < option.option_value.size(); i++)
							if (spinner.getSelectedItemPosition() == i) {
								Product.Option.OptionType optionType = option.option_value.get(i);

								if (optionType.subtract != null && optionType.subtract.equals("1") && optionType.quantity != null)
									if (optionType.quantity.equals("") || optionType.quantity.equals("0")) {
										ConfirmDialog dialog = new ConfirmDialog(getActivity());
										dialog.show(getString(R.string.fragment_prod_detail_option_select_sold_out));
										dialog.setConfirmListener(new ConfirmListenerAdapter() {
											@Override
											public void confirm() {
												spinner.setFocusable(true);
												spinner.performClick();
											}
										});
										return;
									}
							}

				// The spinner position indexes option_value directly because the labels were built
				// in the same order. An option with no selection is left out.
				if (spinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
					// An option with no selected value is left out of the request.
					continue;
				}
				Product.Option.OptionType optionType = option.option_value.get(spinner.getSelectedItemPosition());
				cartChange.add(option.product_option_id, optionType.product_option_value_id);

				if (cartProduct != null && cartProduct.option != null)
					for (CartSelect.Product.Option cartOpt : cartProduct.option)
						if (cartOpt.product_option_id.equals(option.product_option_id)
								&& !cartOpt.product_option_value_id.equals(optionType.product_option_value_id))
							isUpdate = false;

			}

			// The progress dialog is shown only after all checks pass, so the early returns above
			// leave none open.
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);

			//submit cart
			if (cartProduct != null && isUpdate) {
				CartUpdate cartUpdate = new CartUpdate();
				cartUpdate.add(cartProduct.key, String.valueOf(optionWheel.getCurrentItem() + 1));

				//submit update
				client.updateCart(cartUpdate, cartCallback);
			} else {
				// The socket message is sent only for a new add with a non-zero quantity over a
				// connected socket.
				if (!cartChange.quantity.equals("0") && socket != null && socket.connected()) {
					socket.emit("new message", "==ADD CART==");
				}

				client.setCart(cartChange, cartCallback);
			}
		}
	}

}
