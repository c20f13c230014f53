/*
 * Checkout screen that fills the phone, address, card, cart list and totals from the saved login
 * and the cart repository, then lets the user pick how to pay. Each payment button or dialog
 * callback sets paymentMethod (and, for installments, pay_Type and installmentMonth) before
 * calling submitConfirm. submitConfirm posts a Confirm to the backend and, on success, stores the
 * returned order id and hands the order to startPayment. startPayment switches on paymentMethod:
 * it opens a web or Inicis payment screen, charges the saved Braintree card directly, or completes
 * a cash order at once. Results from child screens return through onActivityResult, which
 * finalizes the order via completeCod or completeWebPayment; a successful finish clears the cart,
 * sets RESULT_OK and closes the screen.
 */
package com.gartavio.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import gartavio.library.utility.ViewUtils;

import com.gartavio.core.adapter.CartAdapter;
import com.gartavio.core.adapter.CountryAdapter;
import com.gartavio.core.app.ShopApplication;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.PaymentDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.dialog.listener.FinishListener;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.enums.EditType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Confirm;
import com.gartavio.core.models.Country;
import com.gartavio.core.models.Order;
import com.gartavio.core.models.braintreeModel.Card;
import com.gartavio.core.models.braintreeModel.Nonce;
import com.gartavio.core.models.cartModel.CartSelect;
import com.gartavio.core.models.shippingModel.ShippingList;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.payments.PaymentActivity_Inicis;
import com.gartavio.core.payments.PaymentActivity_Web;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.core.repository.CountryStore;
import com.gartavio.core.repository.PaymentStore;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class PaymentActivity extends Activity implements View.OnClickListener {
	private EditText telephoneInput;
	private TextView addressNameView;
	private TextView addressTextView;
	private EditText commentInput;
	private TextView subTotalView, dropOffView, totalView;
	private ImageView cardImageView;
	private TextView cardNameView;

	/**
	 * 0 means a single payment and 1 an installment plan (set only by longFinish); startPayment
	 * reads it to choose the BAUMONTH extra.
	 */
	public int pay_Type = 0;

	private Card selectedCard;
	/**
	 * Key that both submitConfirm and startPayment switch on, so it must be set to the chosen
	 * method before submitConfirm runs.
	 */
	private String paymentMethod = "inspay";
	/**
	 * Months of the installment plan; only read when pay_Type is 1.
	 */
	private int installmentMonth = 0;

	/**
	 * Filled from the backend order after a successful confirm; completeCod and completeWebPayment
	 * send it back, so they rely on that confirm having succeeded first.
	 */
	private String orderId = "";
	/**
	 * Starts empty and is sent by completeCod as payment_method_order_status_id.
	 */
	private String orderStatusId = "";
	/**
	 * Starts as the login's address and is replaced by the address picker's result.
	 */
	private String addressId;

	private Spinner telCodeSpinner;
	private CountryAdapter telCodeAdapter;
	private List<Country> countries = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		overridePendingTransition(R.anim.activity_up_in, R.anim.activity_hold);

		Login login = ConfigHelper.getLogin(getApplicationContext());

		telephoneInput = (EditText) findViewById(R.id.etTelNo);
		telephoneInput.setText(login.telephone);

		addressNameView = (TextView) findViewById(R.id.tvAddressName);
		addressNameView.setText(login.address_name);

		addressTextView = (TextView) findViewById(R.id.tvAddressText);
		addressTextView.setText(login.address_text);

		addressId = login.address_id;
		// If this card's id is null or blank, the go-payment button opens card entry instead of
		// paying.
		selectedCard = PaymentStore.getDefaultCard();

		cardImageView = (ImageView) findViewById(R.id.ivCard);
		cardNameView = (TextView) findViewById(R.id.tvCardName);
		showCard(selectedCard);


		commentInput = (EditText) findViewById(R.id.etComment);

		// The adapter starts with an empty list and is then filled with the repository's cart
		// products in SELECT mode.
		CartAdapter cartAdapter = new CartAdapter(getApplicationContext(), new ArrayList<>(), EditType.SELECT);
		cartAdapter.addAll(CartRepository.getInstance().getCartProducts());

		ListView lvCartList = (ListView) findViewById(R.id.lvCartList);
		// The cart list is display-only here: focus and clicks are turned off.
		lvCartList.setFocusable(false);
		lvCartList.setClickable(false);
		lvCartList.setAdapter(cartAdapter);
		ViewUtils.setListViewHeightBasedOnChildren(lvCartList);

		// The subtotal text comes from the cart total entry keyed "total".
		CartSelect.Total total = CartRepository.getInstance().getTotal("total");
		subTotalView = (TextView) findViewById(R.id.tvSubTotalAmt);
		subTotalView.setText(total.text);

		dropOffView = (TextView) findViewById(R.id.tvDropAmt);
		ShippingList.Quote shipping = CartRepository.getInstance().getShipping();
		// A shipping quote costing exactly 0.0 shows the drop-off fee string instead of the quote
		// text; any other cost shows the quote's own text.
		if (shipping.cost == 0.0) {
			dropOffView.setText(CartRepository.getInstance().getDropOffFeeString());
		} else {
			dropOffView.setText(shipping.text);
		}

		totalView = (TextView) findViewById(R.id.tvTotalAmt);
		totalView.setText(CartRepository.getInstance().getTotalAmountSymbol());

		ImageButton ibAddressEdit = (ImageButton) findViewById(R.id.ibAddressEdit);
		ibAddressEdit.setOnClickListener(this);

		ImageButton ibCard = (ImageButton) findViewById(R.id.ibCard);
		ibCard.setOnClickListener(this);

		LinearLayout btnGoPayment = (LinearLayout) findViewById(R.id.btnGoPayment);
		btnGoPayment.setOnClickListener(this);
		LinearLayout btnLong = (LinearLayout) findViewById(R.id.btnLong);
		btnLong.setOnClickListener(this);
		LinearLayout btnShort = (LinearLayout) findViewById(R.id.btnShort);
		btnShort.setOnClickListener(this);

		countries = CountryStore.getCountries();
		telCodeAdapter = new CountryAdapter(getApplicationContext(), R.layout.list_item_tel_code, countries);
		telCodeSpinner = (Spinner) findViewById(R.id.SPTelCode);
		telCodeSpinner.setAdapter(telCodeAdapter);
		// The tag holds the selected phone country code; it starts as "" so submitConfirm's
		// getTag().toString() has a value before any selection, and the listener below overwrites
		// it with the chosen country's p_code.
		telCodeSpinner.setTag("");
		telCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Country zone = countries.get(position);
				telCodeSpinner.setTag(zone.getP_code());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Preselects the country whose p_code matches the login; if several match, the last one
		// wins, and if none match, the spinner keeps its default position.
		int index = 0;
		for (Country country : countries) {
			if (country.getP_code().equals(login.p_code))
				telCodeSpinner.setSelection(index);
			index++;
		}

		ShopApplication application = (ShopApplication) getApplication();
		application.sendTrackerScreenEvent("Payment", "View");
	}

	@Override
	public void finish() {
		super.finish();
		// Replaces the default exit animation with the hold animation.
		overridePendingTransition(R.anim.activity_hold, R.anim.activity_hold);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button goes through onBackPressed so the cancel confirmation is shown.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return false;
	}

	@Override
	public void onClick(View v) {
		// Stays null unless the installment or single-payment button was pressed; only then is a
		// listener attached after the switch.
		PaymentDialog paymentDialog = null;
		Intent intent;
		switch (v.getId()) {
			case R.id.btnLong:
				paymentDialog = PaymentDialog.newInstance(PaymentDialog.PaymentType.Long);
				paymentDialog.show(getFragmentManager(), "");
				break;
			case R.id.btnShort:
				// Preset to "inspay", though shortFinish later overwrites it with the method
				// chosen in the dialog.
				paymentMethod = "inspay";
				paymentDialog = PaymentDialog.newInstance(PaymentDialog.PaymentType.Short);
				paymentDialog.show(getFragmentManager(), "");
				break;
			case R.id.btnGoPayment:
				// Braintree path: with no saved card id, card entry opens, and its result only
				// updates the shown card, so the user must press this button again to pay.
				pay_Type = 0;
				paymentMethod = "braintree";
				if (StringUtils.IsNullOrWhiteSpace(selectedCard.getId())) {
					intent = new Intent(getApplicationContext(), BraintreeCardInfoActivity.class);
					startActivityForResult(intent, ActivityType.BraintreeCardInfo.getValue());
				} else {
					((ShopApplication) getApplication()).sendTrackerScreenEvent("Payment", "braintree");
					submitConfirm();
				}
				break;
			case R.id.ibClose:
				onBackPressed();
				break;
			case R.id.ibCard:
				intent = new Intent(getApplicationContext(), BraintreeCardInfoActivity.class);
				startActivityForResult(intent, ActivityType.BraintreeCardInfo.getValue());
				break;
			case R.id.ibAddressEdit:
				intent = new Intent(getApplicationContext(), AddressInfoActivity.class);
				startActivityForResult(intent, ActivityType.AddressInfo.getValue());
				break;
		}
		// The listener is attached after show(); shortFinish keeps a single payment with the
		// dialog's method, while longFinish switches to "inspaybilling" with the chosen month
		// count, and both then confirm the order.
		if (paymentDialog != null) {
			final PaymentDialog dialog = paymentDialog;
			paymentDialog.setPaymentListener(new FinishListener() {
				@Override
				public void shortFinish(String payment) {
					dialog.dismiss();
					pay_Type = 0;
					paymentMethod = payment;
					submitConfirm();
				}

				@Override
				public void longFinish(int month) {
					dialog.dismiss();
					pay_Type = 1;
					paymentMethod = "inspaybilling";
					installmentMonth = month;
					submitConfirm();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is mapped back to the ActivityType used when the child screen was
		// started.
		ActivityType activityType = ActivityType.ConvertInt(requestCode);
		LogHelper.writeLogDebug("PaymentActivity", "onActivityResult:" + activityType.name());
		// On success, Inicis finalizes through completeCod and web payments through
		// completeWebPayment, both using the orderId stored by submitConfirm.
		if (resultCode == Activity.RESULT_OK) {
			if (activityType == ActivityType.PaymentInicis) {
				completeCod();
			}
			if (activityType == ActivityType.PaymentWeb) {
				completeWebPayment();
			}
			if (activityType == ActivityType.AddressInfo) {
				// The address picker returns its id, name and text as string extras.
				addressId = data.getStringExtra("ADDRESS_ID");

				String addressName = data.getStringExtra("ADDRESS_NAME");
				addressNameView.setText(addressName);

				String addressText = data.getStringExtra("ADDRESS_TEXT");
				addressTextView.setText(addressText);
			}
			if (activityType == ActivityType.BraintreeCardInfo) {
				// The card comes back as a JSON string and is parsed with the shared Gson builder.
				Gson gson = StringUtils.CreateGsonBuilder();
				String strCard = data.getStringExtra("braintree_card_info");
				selectedCard = gson.fromJson(strCard, Card.class);
				showCard(selectedCard);
			}
		}
		// Only a cancelled Inicis payment carrying an "inicis_error" extra shows a message; other
		// cancellations are silent.
		if (resultCode == Activity.RESULT_CANCELED) {
			if (activityType == ActivityType.PaymentInicis) {
				if (data != null) {
					if (data.hasExtra("inicis_error")) {
						String msg = data.getStringExtra("inicis_error");
						ConfirmDialog dialog = new ConfirmDialog(PaymentActivity.this);
						dialog.show(msg);
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Leaving always asks first; only the confirm button finishes the activity.
		ConfirmDialog dialog = new ConfirmDialog(PaymentActivity.this);
		dialog.show(getString(R.string.confirm_payment_cancel), getString(R.string.dialog_payment_cancel), getString(R.string.dialog_no), true);
		dialog.setConfirmListener(new ConfirmListenerAdapter() {
			@Override
			public void confirm() {
				finish();
			}
		});
	}

	private void submitConfirm() {
		// Builds the Confirm from the current screen state; the progress dialog is closed in the
		// Finish callback rather than in Success or Failure.
		ShippingList.Quote shipping = CartRepository.getInstance().getShipping();
		final ProgressDialog dialog = ProgressDialog.show(PaymentActivity.this, "", getString(R.string.activity_payment_being), true);

		Confirm confirm = new Confirm();
		confirm.address_id = addressId;
		confirm.shipping_method = shipping.code;
		confirm.payment_method = paymentMethod;

		// Phone country code taken from the spinner tag set by the selection listener.
		confirm.p_code = telCodeSpinner.getTag().toString();
		confirm.telephone = telephoneInput.getText().toString();
		confirm.comment = commentInput.getText().toString();

		// Drop-off details are attached only for shipping codes containing "mvd_usr_pv."; for
		// example "mvd_usr_pv.x" includes them, while any other code leaves drop_off unset.
		if (shipping.code.contains("mvd_usr_pv.")) {
			confirm.drop_off = CartRepository.getInstance().getDropOff();
		}

		// Only the web-based methods mark the confirm as "web"; every other method leaves that
		// field unset.
		switch (paymentMethod) {
			case "pp_standard":
			case "molpay":
				confirm.confirm = "web";
				break;
		}

		LogHelper.writeLog("PaymentActivity", paymentMethod);

		ApiClient client = ApiClient.instance();
		client.getConfirm(confirm, new ApiCallback<Order>() {
			@Override
			public void Success(final Order order, Response response) {
				LogHelper.writeLog("PaymentActivity", "order > " + order.pay);
				Handler handler = new Handler();
				// The order id is saved and payment starts 100 ms later through a Handler.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						orderId = order.order_id;
						startPayment(order);
					}
				}, 100);
			}

			@Override
			public void Failure(ApiCallback.ApiError error) {
				ConfirmDialog dialog = new ConfirmDialog(PaymentActivity.this);
				dialog.show(error.message);
			}

			@Override
			public void Finish(boolean success) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Routes the confirmed order by paymentMethod; a method matching no case does nothing.
	 */
	private void startPayment(Order order) {
		Intent intent;
		switch (paymentMethod) {
			case "pp_standard":
			case "molpay":
				intent = new Intent(getApplicationContext(), PaymentActivity_Web.class);
				intent.putExtra("CODE_WEB", order.pay);
				startActivityForResult(intent, ActivityType.PaymentWeb.getValue());
				break;

			case "inspay":
			case "inspaybilling":
			case "inspaybank":
			case "inspayvbank":
				Login login = ConfigHelper.getLogin(getApplicationContext());
				intent = new Intent(getApplicationContext(), PaymentActivity_Inicis.class);

				// A single payment sends "1"; an installment sends the chosen months, so
				// longFinish(3) leads to "3".
				if (pay_Type == 0) {
					intent.putExtra("BAUMONTH", String.valueOf(1));
				} else {
					intent.putExtra("BAUMONTH", String.valueOf(installmentMonth));
				}

				intent.putExtra("LGD_AMOUNT", CartRepository.getInstance().getTotalAmountNotSymbol());
				// First and last names are joined without a separator.
				intent.putExtra("LGD_BUYER", login.firstname + login.lastname);
				intent.putExtra("LGD_PRODUCTINFO", CartRepository.getInstance().getProductNames());
				intent.putExtra("PAYMENTTYPE", paymentMethod);
				intent.putExtra("USER_ID", login.customer_id);
				intent.putExtra("MOBILE", telephoneInput.getText().toString());
				intent.putExtra("ORDER_ID", order.order_id);
				startActivityForResult(intent, ActivityType.PaymentInicis.getValue());
				break;

			case "kakaopay":
				Toast.makeText(getApplication(), "구현중", Toast.LENGTH_SHORT).show();
				break;

			case "braintree":
				// Braintree charges the saved card id against the order id directly; success
				// clears and refreshes the cart, then finishes with RESULT_OK.
				final ProgressDialog processDialog = ProgressDialog.show(PaymentActivity.this, "", getString(R.string.progress_Wait), true);
				processDialog.show();

				Nonce nonce = new Nonce();
				nonce.setToken(selectedCard.getId());
				nonce.setOrder_id(order.order_id);
				ApiClient.instance().setBraintreeCharge(nonce, new ApiCallback<Void>() {
					@Override
					public void Success(Void aVoid, Response response) {
						CartRepository.getInstance().clear();
						CartRepository.getInstance().refresh();
						setResult(Activity.RESULT_OK);
						finish();
					}

					@Override
					public void Failure(ApiCallback.ApiError error) {
						ConfirmDialog dialog = new ConfirmDialog(PaymentActivity.this);
						dialog.show(error.message);
					}

					@Override
					public void Finish(boolean success) {
						processDialog.dismiss();
					}
				});
				break;

			// Cash on delivery opens no payment screen and finalizes at once.
			case "cod":
				completeCod();
				break;
		}
	}

	/**
	 * Finalizes an order with the stored ids; shared by cash on delivery and successful Inicis
	 * returns. On success it clears and refreshes the cart and finishes with RESULT_OK; on failure
	 * it closes the progress dialog and shows the error.
	 */
	private void completeCod() {
		final ProgressDialog processDialog = ProgressDialog.show(PaymentActivity.this, "", getString(R.string.progress_Wait), true);
		processDialog.show();

		Order order = new Order();
		order.order_id = orderId;
		order.payment_method_order_status_id = orderStatusId;

		ApiClient client = ApiClient.instance();
		client.setConfirm(order, new ApiCallback<Void>() {
			@Override
			public void Success(Void aVoid, Response response) {
				CartRepository.getInstance().clear();
				CartRepository.getInstance().refresh();
				setResult(Activity.RESULT_OK);
				finish();
				processDialog.dismiss();
			}

			@Override
			public void Failure(ApiCallback.ApiError error) {
				processDialog.dismiss();
				ConfirmDialog dialog = new ConfirmDialog(PaymentActivity.this);
				dialog.show(error.message);
			}
		});
	}

	/**
	 * Tells the backend the web payment for orderId is cleared; on success it clears the cart but,
	 * unlike completeCod, does not refresh it.
	 */
	private void completeWebPayment() {
		final ProgressDialog processDialog = ProgressDialog.show(PaymentActivity.this, "", getString(R.string.progress_Wait), true);
		processDialog.show();

		ApiClient client = ApiClient.instance();
		client.setPayClear(orderId, new ApiCallback<Void>() {
			@Override
			public void Success(Void aVoid, Response response) {
				CartRepository.getInstance().clear();
				setResult(Activity.RESULT_OK);
				finish();
				processDialog.dismiss();
			}

			@Override
			public void Failure(ApiCallback.ApiError error) {
				processDialog.dismiss();
				ConfirmDialog dialog = new ConfirmDialog(PaymentActivity.this);
				dialog.show(error.message);
			}
		});
	}

	/**
	 * Card.setCardInfo returns a drawable id, or -1 for no known card; -1 hides the image, resets
	 * it to the blank card and empties the name.
	 */
	private void showCard(Card card) {
		int cardImage = Card.setCardInfo(card);
		if (cardImage != -1) {
			cardImageView.setVisibility(View.VISIBLE);
			cardImageView.setImageResource(cardImage);
			cardNameView.setText(card.getLast());
		} else {
			cardImageView.setVisibility(View.GONE);
			cardImageView.setImageResource(R.drawable.card_blank);
			cardNameView.setText("");
		}
	}
}
