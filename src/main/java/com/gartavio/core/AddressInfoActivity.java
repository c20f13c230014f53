/*
 * Lists the account's addresses for selection. onCreate binds an AddressAdapter in SELECT mode to
 * the addresses list and loads that list from the server. onActivityResult reloads it after the
 * detail screen reports RESULT_OK. The list and the adapter share one ArrayList instance, so every
 * reload changes it in place and then notifies the adapter; giving the field a new list would
 * leave the adapter showing the old one.
 */
package com.gartavio.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.gartavio.core.adapter.AddressAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.enums.EditType;
import com.gartavio.core.models.addressModel.Address;
import com.gartavio.core.models.addressModel.Info;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

/**
 * The account's addresses with an add-address row. Tapping an address makes it the default and
 * returns ADDRESS_ID, ADDRESS_NAME and ADDRESS_TEXT with RESULT_OK (done by AddressAdapter).
 */
public class AddressInfoActivity extends AbstractBaseActivity {
    /**
     * After a load the list holds the server addresses in the map's iteration order, then exactly
     * one add-row entry at the end.
     */
    private final List<Address> addresses = new ArrayList<>();
    private AddressAdapter addressAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_info);
        setTitleResource(R.string.activity_address_info_title);

        addressAdapter = new AddressAdapter(this, addresses, EditType.SELECT);
        ListView listView = (ListView) findViewById(R.id.lvAddress);
        listView.setAdapter(addressAdapter);

        loadAddresses();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An address was added, changed or deleted.
        if (requestCode == ActivityType.AddressDetail.getValue() && resultCode == Activity.RESULT_OK) {
            loadAddresses();
        }
    }

    private void loadAddresses() {
        // Indeterminate dialog shown before the request; Finish dismisses it, and Success and
        // Failure leave it to Finish.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_Wait), true);
        ApiClient.instance().getAddress(new ApiCallback<Info>() {
            @Override
            public void Success(Info info, Response response) {
                // Clearing before appending keeps a reload from duplicating rows, including the
                // trailing add-row.
                addresses.clear();
                // An account without addresses has no map.
                if (info.addresses != null) {
                    addresses.addAll(info.addresses.values());
                }
                // Added after the server entries so the add-row is always last; it is the only row
                // when the account has no addresses.
                addresses.add(new Address(true));
                // The server's default address is marked as selected.
                addressAdapter.setAddressId(info.address_id);
                addressAdapter.notifyDataSetChanged();
            }

            @Override
            public void Failure(ApiError error) {
                ConfirmDialog dialog = new ConfirmDialog(AddressInfoActivity.this);
                dialog.show(error.message);
            }

            @Override
            public void Finish(boolean success) {
                progressDialog.dismiss();
            }
        });
    }
}
