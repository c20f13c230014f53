/*
 * Binds a list of Address rows into list_item_address views. A row flagged isNew shows only a "new
 * address" button. Every other row shows name, address lines and city with an edit button, and a
 * selection mark unless the edit type is EDIT. The selected row is held twice, as selectedIndex
 * and as addressId; setAddressId, getView and the click listener keep the two in step. Tapping a
 * row's info marks it default on the server, saves the choice into the stored Login, returns it as
 * the hosting activity's result and finishes that activity, so the context must be an Activity.
 */
package com.gartavio.core.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartavio.core.AddressDetailActivity;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.enums.EditType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.addressModel.Address;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.util.List;

import retrofit.client.Response;

public class AddressAdapter extends ArrayAdapter<Address> {
    private final LayoutInflater inflater;
    private final Resources resources;
    /**
     * Starts empty; getView ignores null or whitespace ids, so the row at selectedIndex is marked
     * and its id is copied here.
     */
    private String addressId = "";
    /**
     * Set only by a tap on a row's info, so until then this and addressText read back as empty
     * strings.
     */
    private String addressName = "";
    private String addressText = "";
    /**
     * Position of the marked row in select mode; getView may move it while rows bind.
     */
    private int selectedIndex = 0;
    /**
     * EDIT hides the selection mark on every row; any other value shows it on the selected row.
     */
    private EditType editType;

    public AddressAdapter(Context context, List<Address> addresses, EditType editTpye) {
        super(context, R.layout.list_item_address, addresses);
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
        editType = editTpye;
    }

    /**
     * Resets selectedIndex to 0 and scans all items; the last row whose address_id equals the
     * given id wins. With null or an unmatched id, row 0 stays selected. For example, ids "a",
     * "b", "c" and setAddressId("c") give selectedIndex 2.
     */
    public void setAddressId(String addressId) {
        this.addressId = addressId;
        // The row of that id is the one marked, before row 0 binds and takes its place.
        selectedIndex = 0;
        for (int i = 0; i < getCount(); i++) {
            if (addressId != null && addressId.equals(getItem(i).address_id)) selectedIndex = i;
        }
    }

    /**
     * Reuses a recycled row through the holder kept in its tag, so findViewById runs only when a
     * row is first inflated.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        AddressViewHolder holder;
        final Address address = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_address, parent, false);
            holder = new AddressViewHolder();

            holder.llAddressInfo = (LinearLayout) convertView.findViewById(R.id.llAddressInfo);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvAddress1 = (TextView) convertView.findViewById(R.id.tvAddress1);
            holder.tvAddress2 = (TextView) convertView.findViewById(R.id.tvAddress2);
            holder.tvCity = (TextView) convertView.findViewById(R.id.tvCity);
            holder.ivSelect = (ImageView) convertView.findViewById(R.id.ivSelect);
            holder.ibAddressEdit = (ImageButton) convertView.findViewById(R.id.ibAddressEdit);
            holder.btnNewAddress = (LinearLayout) convertView.findViewById(R.id.btnNewAddress);

            convertView.setTag(holder);
        } else {
            holder = (AddressViewHolder) convertView.getTag();
        }

        // The "new address" row hides the info block, the mark and the edit button in both modes.
        if (address.isNew) {
            holder.btnNewAddress.setVisibility(View.VISIBLE);
            holder.llAddressInfo.setVisibility(View.GONE);
            holder.ivSelect.setVisibility(View.GONE);
            holder.ibAddressEdit.setVisibility(View.GONE);

            if (editType == EditType.EDIT){
                holder.ivSelect.setVisibility(View.GONE);
            }
        } else {
            holder.btnNewAddress.setVisibility(View.GONE);
            holder.llAddressInfo.setVisibility(View.VISIBLE);
            holder.ivSelect.setVisibility(View.VISIBLE);
            holder.ibAddressEdit.setVisibility(View.VISIBLE);

            holder.tvName.setText(address.firstname + " " + address.lastname);
            holder.tvAddress1.setText(address.address_1);
            holder.tvAddress2.setText(address.address_2);
            holder.tvCity.setText(address.city);

            if (editType == EditType.EDIT) {
                holder.ivSelect.setVisibility(View.GONE);
            } else {
                // In select mode a row whose id equals addressId claims selectedIndex, so the mark
                // follows the id rather than a fixed position.
                if (!StringUtils.IsNullOrWhiteSpace(addressId) && addressId.equals(address.address_id)) {
                    selectedIndex = position;
                }

                // The row at selectedIndex writes its id back into addressId. With addressId empty
                // and selectedIndex 0, binding row 0 skips the check above, matches here, and
                // makes row 0's id the selection.
                if (position == selectedIndex) {
                    holder.ivSelect.setVisibility(View.VISIBLE);
                    addressId = address.address_id;
                } else {
                    holder.ivSelect.setVisibility(View.INVISIBLE);
                }
            }
        }

        // A fresh listener per bind captures this position and item, so a recycled view acts on
        // the row it now shows.
        AddressClickListener addressOnClickListener = new AddressClickListener(position, address);

        // One listener serves all three views; onClick tells them apart by view id.
        holder.btnNewAddress.setOnClickListener(addressOnClickListener);
        holder.llAddressInfo.setOnClickListener(addressOnClickListener);
        holder.ibAddressEdit.setOnClickListener(addressOnClickListener);

        return convertView;
    }

    public String getAddressId() {
        return addressId;
    }

    public String getAddressName() {
        return addressName;
    }

    public String getAddressText() {
        return addressText;
    }

    /**
     * Returns the position last marked, which later binds or setAddressId may change.
     */
    public int getSelectIndex() {
        return selectedIndex;
    }

    /**
     * Caches a row's child views so a recycled row needs no lookups.
     */
    private class AddressViewHolder {
        public TextView tvName;
        public TextView tvAddress1;
        public TextView tvAddress2;
        public TextView tvCity;
        public ImageView ivSelect;
        public ImageButton ibAddressEdit;
        public LinearLayout llAddressInfo;
        public LinearLayout btnNewAddress;
    }

    private class AddressClickListener implements View.OnClickListener {
        private int position;
        private Address address;

        public AddressClickListener(int position, Address address) {
            this.position = position;
            this.address = address;
        }

        @Override
        public void onClick(View v) {
            Intent intent;

            switch (v.getId()) {
                case R.id.llAddressInfo:
                    // The choice is recorded before the request. The name is the first name only,
                    // and the text joins address_1 and address_2 with one space.
                    selectedIndex = position;
                    addressId = address.address_id;
                    addressName = address.firstname;
                    addressText = address.address_1 + " " + address.address_2;

                    // The local item is flagged default as the string "true" and sent as the
                    // update body; the redraw moves the mark at once, before the server answers.
                    address.isDefault = Boolean.toString(true);
                    notifyDataSetChanged();

                    // Indeterminate wait dialog, dismissed in the callback's Finish.
                    final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", resources.getString(R.string.progress_Wait), true);
                    ApiClient client = ApiClient.instance();

                    client.updateAddress(address.address_id, address, new ApiCallback<Void>() {
                        @Override
                        public void Success(Void data, Response response) {
                            // On success the three values are saved into the stored Login, then
                            // returned as the ADDRESS_ID, ADDRESS_NAME and ADDRESS_TEXT extras
                            // with RESULT_OK before the activity finishes.
                            Login login = ConfigHelper.getLogin(getContext());
                            login.address_id = addressId;
                            login.address_name = addressName;
                            login.address_text = addressText;

                            ConfigHelper.setLogin(getContext(), login);

                            Intent intent = new Intent();
                            intent.putExtra("ADDRESS_ID", addressId);
                            intent.putExtra("ADDRESS_NAME", addressName);
                            intent.putExtra("ADDRESS_TEXT", addressText);

                            ((Activity)getContext()).setResult(Activity.RESULT_OK, intent);
                            ((Activity)getContext()).finish();
                        }

                        @Override
                        public void Failure(ApiError apiError) {
                            // On failure the server's message is shown; the local selection and
                            // isDefault flag stay as set above.
                            ConfirmDialog dialog = new ConfirmDialog((Activity)getContext());
                            dialog.show(apiError.message);
                        }

                        @Override
                        public void Finish(boolean apiError) {
                            progressDialog.dismiss();
                        }
                    });

                    break;
                // Opens the detail screen in "new" mode under the AddressDetail request code.
                case R.id.btnNewAddress:
                    intent = new Intent(getContext(), AddressDetailActivity.class);
                    intent.putExtra("address_edit_type", "new");
                    ((Activity) getContext()).startActivityForResult(intent, ActivityType.AddressDetail.getValue());

                    break;
                case R.id.ibAddressEdit:
                    // Opens the detail screen in "edit" mode, passing the item as JSON from the
                    // project's Gson builder under "arg" and the item count, which includes any
                    // isNew row, under "count".
                    Gson gson = StringUtils.CreateGsonBuilder();
                    String args = gson.toJson(address);

                    intent = new Intent(getContext(), AddressDetailActivity.class);
                    intent.putExtra("address_edit_type", "edit");
                    intent.putExtra("arg", args);
                    intent.putExtra("count", getCount());
                    ((Activity) getContext()).startActivityForResult(intent, ActivityType.AddressDetail.getValue());

                    break;
            }
        }
    }
}
