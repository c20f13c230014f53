/*
 * Edits, creates or deletes one shipping address, then finishes with RESULT_OK. onCreate reads the
 * edit type and, for edits, the address JSON and the address count from the Intent, then builds a
 * Korean or global address form from the device locale's country. The form ends up in exactly one
 * of addressPickerView (Korean) or addressFormView (global), and every save and delete branch
 * checks which one is set. Add, update and remove all report to the shared saveCallback, which on
 * success may copy the address id, name and lines into the saved Login before finishing.
 */
package com.gartavio.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.backend.callback.ApiCallback.ApiError;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.layout.address.GlobalAddressLayout;
import com.gartavio.core.layout.address.KoreanAddressLayout;
import com.gartavio.core.models.addressModel.Address;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class AddressDetailActivity extends AbstractBaseActivity {

    /**
     * ADDRESS_EDIT_TYPE carries ADDRESS_EDIT, ADDRESS_NEW or ADDRESS_NEW_DEFAULT; ADDRESS_ARG
     * (address JSON) and ADDRESS_CNT (address count) are read only for ADDRESS_EDIT.
     */
    public static final String ADDRESS_EDIT_TYPE = "address_edit_type";
    public static final String ADDRESS_EDIT = "edit";
    public static final String ADDRESS_NEW = "new";
    public static final String ADDRESS_NEW_DEFAULT = "default";
    public static final String ADDRESS_ARG = "arg";
    public static final String ADDRESS_CNT = "count";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_address);

        Address address = null;

        Intent intent = this.getIntent();
        // When the extra is absent, the ADDRESS_NEW default is kept.
        String editType = intent.getStringExtra(ADDRESS_EDIT_TYPE);
        if (editType != null) {
            addressEditType = editType;
        }

        // Only ADDRESS_EDIT loads an address; the new types leave address null so the form starts
        // blank through newAddress, and the count stays 0.
        if (addressEditType != null && addressEditType.equals(ADDRESS_EDIT)) {
            String data = intent.getStringExtra(ADDRESS_ARG);
            Gson gson = StringUtils.CreateGsonBuilder();
            address = gson.fromJson(data, Address.class);
            this.addressCount = intent.getIntExtra(ADDRESS_CNT, 0);
        }

        // Country "KR" from the default locale picks the Korean form and any other country the
        // global one; since the Korean form fits this GlobalAddressLayout field, it is a subtype
        // of it.
        this.addressFormView = "KR".equals(java.util.Locale.getDefault().getCountry()) ? new KoreanAddressLayout(this) : new GlobalAddressLayout(this);

        if (address != null) {
            this.addressFormView.setAddress(address);
        } else {
            this.addressFormView.newAddress();
        }

        // ADDRESS_NEW_DEFAULT also marks the blank form as the default address.
        if(this.addressEditType != null && addressEditType.equals(ADDRESS_NEW_DEFAULT)) {
            this.addressFormView.setDefault();
        }

        LinearLayout fragmentContainerView = findViewById(R.id.llContent);
        fragmentContainerView.addView(this.addressFormView);
        // The Korean form saves, deletes and takes the postcode result as addressPickerView.
        if (this.addressFormView instanceof KoreanAddressLayout) { this.addressPickerView = (KoreanAddressLayout) this.addressFormView; this.addressFormView = null; }

        // Rebuilds the menu so onPrepareOptionsMenu applies the delete rules for the edit type and
        // count just read.
        this.supportInvalidateOptionsMenu();
    }

    /*위젯을 선언한다.*/
    private KoreanAddressLayout addressPickerView;
    /**
     * The global form, or null when the Korean form is in use.
     */
    private GlobalAddressLayout addressFormView;
    /**
     * Shared by save and delete; Finish dismisses it once the request ends.
     */
    private ProgressDialog progressDialog;
    private String addressEditType = ADDRESS_NEW;
    /**
     * Id written to the Login on success: taken from the form when it is marked default, or else
     * read from the response body.
     */
    private String addressId;
    /**
     * Starts true and is set from the form's isDefault on each save; delete leaves it unchanged.
     */
    private boolean updateLogin = true;
    private int addressCount = 0;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Delete is hidden for both new types and whenever the count is 1 or less, so it shows
        // only when editing one of at least two addresses; with count 3 it shows, with count 1 it
        // doesn't.
        if (this.addressEditType != null && (this.addressEditType.equals(ADDRESS_NEW) || this.addressEditType.equals(ADDRESS_NEW_DEFAULT))) {
            menu.findItem(R.id.action_delete).setVisible(false);
        }

        if (addressCount <= 1) {
            menu.findItem(R.id.action_delete).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        this.getMenuInflater().inflate(R.menu.address_menu_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.action_save:
                // Exactly one of the two form fields is non-null after onCreate, so only one of
                // these two save blocks runs, and both follow the same steps.
                if (this.addressPickerView != null) {
                    this.progressDialog = ProgressDialog.show(this, "", this.getString(R.string.progress_Wait), true);
                    // 입력 정보 취득
                    Address address = this.addressPickerView.getAddress();

                    // Only an address that the form marks as default ("true") updates the stored
                    // Login.
                    this.updateLogin = Boolean.parseBoolean(address.isDefault);
                    if (this.updateLogin) {
                        this.addressId = address.address_id; // 기본 배송지가 설정되면 컨트롤에 반영할 ID를 설정한다.
                    }

                    ApiClient client = ApiClient.instance();

                    // addAddress is not given an id, which is why saveCallback falls back to
                    // reading address_id from the response when addressId is blank; ADDRESS_EDIT
                    // uses updateAddress with the form's id.
                    if (this.addressEditType.equals(ADDRESS_NEW) || this.addressEditType.equals(ADDRESS_NEW_DEFAULT)) {
                        client.addAddress(address, this.saveCallback);
                    } else {
                        client.updateAddress(address.address_id, address, this.saveCallback);
                    }
                }
                if (this.addressFormView != null) {
                    this.progressDialog = ProgressDialog.show(this, "", this.getString(R.string.progress_Wait), true);
                    // 입력 정보 취득
                    Address address = this.addressFormView.getAddress();

                    this.updateLogin = Boolean.parseBoolean(address.isDefault);
                    if (this.updateLogin) {
                        this.addressId = address.address_id; // 기본 배송지가 설정되면 컨트롤에 반영할 ID를 설정한다.
                    }

                    ApiClient client = ApiClient.instance();

                    if (this.addressEditType.equals(ADDRESS_NEW) || this.addressEditType.equals(ADDRESS_NEW_DEFAULT)) {
                        client.addAddress(address, this.saveCallback);
                    } else {
                        client.updateAddress(address.address_id, address, this.saveCallback);
                    }
                }
                break;
            case R.id.action_delete:

                // Delete first asks for confirmation; only on confirm is removeAddress called with
                // the form's current id, reporting through saveCallback, so a successful delete
                // also finishes with RESULT_OK.
                if (this.addressPickerView != null) {

                    final ConfirmDialog confirmDialog = new ConfirmDialog(this);
                    confirmDialog.show(this.getString(R.string.confirm_msg_delete), this.getString(R.string.dialog_delete), true);
                    confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {

                        @Override
                        public void confirm() {

                            progressDialog = ProgressDialog.show(AddressDetailActivity.this, "", AddressDetailActivity.this.getString(R.string.progress_Wait), true);

                            // 입력 정보 취득
                            Address address = addressPickerView.getAddress();

                            ApiClient client = ApiClient.instance();
                            client.removeAddress(address.address_id, saveCallback);
                        }
                    });

                }

                if (this.addressFormView != null) {

                    final ConfirmDialog confirmDialog = new ConfirmDialog(this);
                    confirmDialog.show(this.getString(R.string.confirm_msg_delete), this.getString(R.string.dialog_delete), true);
                    confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {

                        @Override
                        public void confirm() {

                            progressDialog = ProgressDialog.show(AddressDetailActivity.this, "", AddressDetailActivity.this.getString(R.string.progress_Wait), true);

                            // 입력 정보 취득
                            Address address = addressFormView.getAddress();

                            ApiClient client = ApiClient.instance();
                            client.removeAddress(address.address_id, saveCallback);
                        }
                    });
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results are forwarded to the Korean form before the superclass call; the global form
        // receives none.
        if (this.addressPickerView != null) {

            this.addressPickerView.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One callback serves add, update and remove, relying on the updateLogin and addressId fields
     * set before the request.
     */
    ApiCallback<Void> saveCallback = new ApiCallback<Void>() {
        @Override
        public void Success(Void aVoid, Response response) {

            if (updateLogin) {
                // With no id from the form, the body is parsed as a JSON object and its
                // "address_id" string taken, so {"address_id":"42"} gives "42"; a parse error is
                // only printed, leaving addressId blank so the Login is not touched.
                if (StringUtils.IsNullOrWhiteSpace(addressId)) {

                    // 아이디를 가져와서 어드레스 아이디를 찾아낸다
                    String body = ApiCallback.getBody(response);
                    try {
                        JSONObject jObject = new JSONObject(body);
                        addressId = jObject.getString("address_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (!StringUtils.IsNullOrWhiteSpace(addressId)) {
                    // The Login address fields are overwritten with this id and the form's first
                    // name and address lines (as AddressAdapter writes them), then saved back.
                    Login login = ConfigHelper.getLogin(AddressDetailActivity.this.getApplicationContext());
                    login.address_id = addressId;
                    // Reads whichever form is in use, at the time of the response.
                    Address saved = addressPickerView != null ? addressPickerView.getAddress() : addressFormView.getAddress();
                    login.address_name = saved.firstname;
                    // Example: address_1 "Main St 1" and address_2 "Apt 2" give "Main St 1 Apt 2".
                    login.address_text = saved.address_1 + " " + saved.address_2;

                    ConfigHelper.setLogin(AddressDetailActivity.this.getApplicationContext(), login);
                }
            }

            // Runs on every success, whether or not the Login was updated.
            AddressDetailActivity.this.setResult(Activity.RESULT_OK);
            AddressDetailActivity.this.finish();
        }

        @Override
        public void Failure(ApiError error) {

            final ConfirmDialog confirmDialog = new ConfirmDialog(AddressDetailActivity.this);
            // The activity stays open after a failure, so the user can change the form and try
            // again.
            confirmDialog.show(error.message);
        }

        @Override
        public void Finish(boolean success) {
            // progressDialog is null until the first save or delete starts.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };
}
