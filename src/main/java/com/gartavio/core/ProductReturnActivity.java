/*
 * Lets the user request a return for one product of an order. The order id, order date and product
 * JSON come in as intent extras, and the product's name, model and quantity are shown. A spinner
 * offers reasons from a string array. Pressing send checks for a non-blank comment and asks for
 * confirmation. sendReturnRequest then builds an AddReturn from the signed-in user's details and
 * the product and posts it, with a progress dialog up until the call ends. After a successful post
 * the user acknowledges a saved message, and the activity ends with RESULT_OK.
 */
package com.gartavio.core;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.orderModel.OrderDetail;
import com.gartavio.core.models.returnModel.AddReturn;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import retrofit.client.Response;

public class ProductReturnActivity extends AbstractBaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys a caller uses to pass the order id, the product as JSON and the order's
     * added date.
     */
    public static final String FIX_ORDER_ID = "order_id";
    public static final String FIX_PRODUCT_DATA = "product_data";
    public static final String FIX_ORDER_DATE_ADDED = "order_date_added";
    private String orderId;
    private OrderDetail.Product product;
    private String orderDateAdded;
    private String productData;
    private Spinner reasonSpinner;
    private EditText commentInput;
    private ArrayAdapter<CharSequence> reasonAdapter;
    private RadioButton openedRadio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_return);
        getSupportActionBar().setElevation(0);
        Intent intent = getIntent();

        orderId = intent.getStringExtra(FIX_ORDER_ID);
        orderDateAdded = intent.getStringExtra(FIX_ORDER_DATE_ADDED);
        productData = intent.getStringExtra(FIX_PRODUCT_DATA);

        // The product is parsed from JSON only when the extra has text; the lines below read its
        // fields directly.
        if (!StringUtils.IsNullOrWhiteSpace(productData)) {
            Gson gson = StringUtils.CreateGsonBuilder();
            product = gson.fromJson(productData, OrderDetail.Product.class);
        }

        TextView tvProductName = (TextView)findViewById(R.id.tvProductName);
        tvProductName.setText(product.name);

        TextView tvProductModel = (TextView)findViewById(R.id.tvProductModel);
        tvProductModel.setText(product.model);

        TextView tvProductQty = (TextView)findViewById(R.id.tvProductQty);
        tvProductQty.setText(product.quantity);

        commentInput = (EditText)findViewById(R.id.etComment);
        openedRadio = (RadioButton)findViewById(R.id.rbYes);

        Button btnSend = (Button)findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        // simple_spinner_item shows the selected reason, and simple_spinner_dropdown_item lays out
        // the open list.
        reasonAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        reasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Entry order here fixes the spinner positions that sendReturnRequest maps to reason
        // ids.
        reasonAdapter.addAll(getResources().getStringArray(R.array.product_return));
        reasonSpinner = (Spinner)findViewById(R.id.spinner);
        reasonSpinner.setAdapter(reasonAdapter);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnSend:
                // A blank or whitespace-only comment only shows a prompt. The request goes out
                // only after the user confirms the second dialog.
                if (StringUtils.IsNullOrWhiteSpace(commentInput.getText().toString())) {
                    ConfirmDialog dialog = new ConfirmDialog(ProductReturnActivity.this);
                    dialog.show(getString(R.string.product_return_reason_enter));
                }
                else {
                    ConfirmDialog dialog = new ConfirmDialog(ProductReturnActivity.this);
                    dialog.show(getString(R.string.product_return_request), getString(R.string.dialog_yes), getString(R.string.dialog_no), true);
                    dialog.setConfirmListener(new ConfirmListenerAdapter() {

                        @Override
                        public void confirm() {
                            sendReturnRequest();
                        }
                    });
                }
                break;
        }

    }

    /**
     * The action bar's home button closes the form without setting a result; other items return
     * false so default handling continues.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
        }
        return result;
    }

    private void sendReturnRequest() {
        // Stays -1 when the selected position is outside 0 to 4, and that value is then sent as
        // the reason id.
        int return_reason_id = -1;

        // Spinner order differs from the server's return reason ids
        switch(reasonSpinner.getSelectedItemPosition()) {
            case 0:
                return_reason_id = 1;
                break;
            // For example, the second entry, position 1, is sent as reason id "4", and the fifth,
            // position 4, as "2".
            case 1:
                return_reason_id = 4;
                break;
            case 2:
                return_reason_id = 3;
                break;
            case 3:
                return_reason_id = 5;
                break;
            case 4:
                return_reason_id = 2;
                break;
        }

        // The radio button marked yes becomes "1" in the request and anything else "0", since the
        // request fields are strings.
        int opened = 0;
        if (openedRadio.isChecked()) {
            opened = 1;
        }
        else {
            opened = 0;
        }

        // Name, email and phone come from the stored login rather than the form, so the request
        // carries the account's contact details.
        Login login = ConfigHelper.getLogin(getApplicationContext());
        AddReturn addReturn = new AddReturn();
        addReturn.order_id = orderId;
        addReturn.firstname = login.firstname;
        addReturn.lastname = login.lastname;
        addReturn.email = login.email;
        addReturn.telephone = login.telephone;
        addReturn.product_id = product.product_id;
        addReturn.product = product.name;
        addReturn.model = product.model;
        addReturn.quantity = product.quantity;
        addReturn.opened = String.valueOf(opened);
        addReturn.return_reason_id = String.valueOf(return_reason_id);
        addReturn.comment = commentInput.getText().toString();
        addReturn.date_ordered = orderDateAdded;
        addReturn.vendor_id = product.vendor_id;

        // Shows an indeterminate wait dialog with an empty title; Finish dismisses it on both
        // outcomes.
        final ProgressDialog processDialog = ProgressDialog.show(this, "", getString(R.string.progress_Wait), true);
        final ApiClient client = ApiClient.instance();
        client.setReturnProduct(addReturn, new ApiCallback <Void>() {
            @Override
            public void Success(final Void data, final Response response) {

            }

            @Override
            public void Failure(final ApiError error) {
                // On failure the error's message text is shown in its own dialog; Finish still
                // runs afterwards and closes the progress dialog.
                ConfirmDialog dialog = new ConfirmDialog(ProductReturnActivity.this);
                dialog.show(error.message);
            }

            @Override
            public void Finish(final boolean success) {
                // Finish runs after the request ends; the saved message and RESULT_OK that follow
                // are shown only when it succeeded, otherwise the form stays open.
                processDialog.dismiss();
                if (!success) {
                    return;
                }

                ConfirmDialog dialog = new ConfirmDialog(ProductReturnActivity.this);
                dialog.show(getString(R.string.confirm_saved));
                dialog.setConfirmListener(new ConfirmListenerAdapter() {
                    // RESULT_OK tells the caller a return was filed; it is set only after the user
                    // closes the saved message.
                    @Override
                    public void confirm() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });


    }

}
