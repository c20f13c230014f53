/*
 * Shows one account order fetched from the backend by the id passed in the launching Intent, and
 * lets the user cancel or complete it. onCreate binds the views, gives both list adapters empty
 * lists and calls loadOrderDetail. loadOrderDetail clears the lists, fills the text fields and
 * lists from the OrderDetail response, stores the status id and order date, and picks which action
 * buttons show. The product adapter reads that stored status id while drawing rows to decide each
 * row's return controls. Cancel, complete and a successful product return each reload the order,
 * and a successful cancel or complete also sets orderChanged so that finish reports RESULT_OK to
 * the caller.
 */
package com.gartavio.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import gartavio.library.utility.ListViewHelper;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.backend.callback.ApiCallback.ApiError;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.orderModel.OrderCancel;
import com.gartavio.core.models.orderModel.OrderDetail;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

/**
 * Also serves as the click listener for the cancel and confirm buttons; both go through onClick,
 * which tells them apart by view id.
 */
public class AccountOrderDetailActivity extends AbstractBaseActivity implements View.OnClickListener {

    /**
     * Compared by string value against the status ids in the OrderDetail response: loadOrderDetail
     * uses all four to choose the action buttons, and the product rows use them to decide on the
     * return button.
     */
    private static final String STATUS_010101 = "101";
    private static final String STATUS_010112 = "112";
    private static final String STATUS_010161 = "161";
    private static final String STATUS_010141 = "141";

    /**
     * Intent extra key for the order id, read in onCreate and reused as the key when the id is
     * passed on to ProductReturnActivity.
     */
    public static final String FIX_ORDER_ID = "order_id";

    private ProgressBar progressBar;
    private LinearLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_account_order_detail);

        this.getSupportActionBar().setElevation(0.0f);

        this.contentLayout = this.findViewById(R.id.llContent);
        // The content stays hidden and the spinner shown until loadOrderDetail's Finish callback
        // swaps them, whatever the success flag says.
        this.contentLayout.setVisibility(View.INVISIBLE);

        this.progressBar = this.findViewById(R.id.pbLoading);
        // Tints the indeterminate spinner with the theme's primary color; MULTIPLY blends that
        // color with the drawable's own pixels.
        this.progressBar.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.apptheme_primary), PorterDuff.Mode.MULTIPLY);
        this.progressBar.setVisibility(View.VISIBLE);

        this.invoiceNoView = this.findViewById(R.id.tvInvoiceNo);
        this.orderIdView = this.findViewById(R.id.tvOrderId);
        this.dateAddedView = this.findViewById(R.id.tvDateAdded);
        this.paymentMethodView = this.findViewById(R.id.tvPaymentMethod);
        this.shippingMethodView = this.findViewById(R.id.tvShippingMethod);
        this.shippingAddressView = this.findViewById(R.id.tvShippingAddress);
        this.commentView = this.findViewById(R.id.tvComment);
        this.subTotalView = this.findViewById(R.id.tvSubTotal);
        this.dropAmountView = this.findViewById(R.id.tvDropAmt);

        this.cancelButton = this.findViewById(R.id.btnCancel);
        this.cancelButton.setOnClickListener(this);
        this.confirmButton = this.findViewById(R.id.btnConfirm);
        this.confirmButton.setOnClickListener(this);

        // Both adapters start empty and are filled by loadOrderDetail. Their inflaters come
        // from the application context.
        this.historyAdapter = new HistoryAdapter(this.getApplicationContext(), new ArrayList<OrderDetail.history>());
        this.historyList = this.findViewById(R.id.lvHistory);
        this.historyList.setAdapter(this.historyAdapter);

        this.productAdapter = new ProductAdapter(this.getApplicationContext(), new ArrayList<OrderDetail.Product>());
        this.productList = this.findViewById(R.id.lvProd);
        this.productList.setAdapter(this.productAdapter);

        // May be null if the caller passed no extra; it is sent as-is to getAccountOrderDetail,
        // setOrderCancel and setAccountOrderComplete.
        this.orderId = this.getIntent().getStringExtra(AccountOrderDetailActivity.FIX_ORDER_ID);

        this.loadOrderDetail();
    }

    @Override
    public void finish() {

        // orderChanged is set only by a successful cancel or complete; without it the caller gets
        // the Activity's default result, RESULT_CANCELED.
        if (this.orderChanged) {
            this.setResult(Activity.RESULT_OK);
        }

        super.finish();
    }

    private AccountOrderDetailActivity.HistoryAdapter historyAdapter;
    private ListView historyList;
    private AccountOrderDetailActivity.ProductAdapter productAdapter;
    private ListView productList;
    private TextView invoiceNoView;
    private TextView orderIdView;
    private TextView dateAddedView;
    private TextView paymentMethodView;
    private TextView shippingMethodView;
    private TextView shippingAddressView;
    private TextView commentView;
    private TextView subTotalView;
    private TextView dropAmountView;
    private Button cancelButton;
    private Button confirmButton;
    /**
     * Order id from the launching Intent, fixed for the life of the activity.
     */
    private String orderId;
    /**
     * Last order_status_id from a successful load, null until then; ProductAdapter.getView reads
     * it on every row bind.
     */
    private String orderStatusId;
    /**
     * date_added from the last successful load, forwarded to ProductReturnActivity with the
     * product.
     */
    private String orderDateAdded;
    /**
     * Set by a successful cancel or complete and never reset, so later reloads don't clear it.
     */
    private boolean orderChanged = false;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's home item is handled here; any other item returns false so it is
        // not consumed.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The request code is mapped back to an ActivityType; only a RESULT_OK from the product
        // return screen started by ProductAdapter triggers a reload, so the row can show its new
        // return status.
        ActivityType activityType = ActivityType.ConvertInt(requestCode);
        if (resultCode == Activity.RESULT_OK && activityType == ActivityType.ProductReturn) {
            this.loadOrderDetail();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        // One dialog is built per click; it is shown with a message and then given its listener,
        // so the network request runs only if the user confirms.
        final ConfirmDialog confirmDialog = new ConfirmDialog(AccountOrderDetailActivity.this);

        switch (v.getId()) {
            case R.id.btnCancel:

                confirmDialog.show(this.getString(R.string.account_order_detail_cancel_order), true);
                confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {

                    @Override
                    public void confirm() {

                        // The progress dialog is dismissed only in Finish, not in Success or
                        // Failure.
                        final ProgressDialog progressDialog = ProgressDialog.show(AccountOrderDetailActivity.this, "", AccountOrderDetailActivity.this.getString(R.string.progress_Wait), true);
                        OrderCancel orderCancel = new OrderCancel();
                        orderCancel.order_id = orderId;

                        ApiClient apiClient = ApiClient.instance();
                        apiClient.setOrderCancel(orderCancel, new ApiCallback<Void>() {
                            @Override
                            public void Success(Void aVoid, Response response) {
                                final ConfirmDialog confirmDialog = new ConfirmDialog(AccountOrderDetailActivity.this);
                                confirmDialog.show(AccountOrderDetailActivity.this.getString(R.string.confirm_saved));

                                // Set before the reload starts, so leaving the screen even while
                                // the reload is running still returns RESULT_OK.
                                orderChanged = true;

                                AccountOrderDetailActivity.this.loadOrderDetail();
                            }

                            @Override
                            public void Failure(ApiError error) {
                                final ConfirmDialog confirmDialog = new ConfirmDialog(AccountOrderDetailActivity.this);
                                // The backend's error message is shown unchanged, and the order is
                                // not reloaded.
                                confirmDialog.show(error.message);
                            }

                            @Override
                            public void Finish(boolean success) {
                                progressDialog.dismiss();
                            }
                        });
                    }
                });
                break;

            case R.id.btnConfirm:

                confirmDialog.show(this.getString(R.string.account_order_detail_complete_order), true);
                confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {

                    @Override
                    public void confirm() {

                        final ProgressDialog progressDialog = ProgressDialog.show(AccountOrderDetailActivity.this, "", AccountOrderDetailActivity.this.getString(R.string.progress_Wait), true);
                        ApiClient apiClient = ApiClient.instance();
                        // Unlike cancel, the complete request takes the order id directly plus an
                        // empty-string second argument; the success, failure and finish handling
                        // matches the cancel flow.
                        apiClient.setAccountOrderComplete(orderId, "", new ApiCallback<Void>() {
                            @Override
                            public void Success(Void aVoid, Response response) {
                                final ConfirmDialog confirmDialog = new ConfirmDialog(AccountOrderDetailActivity.this);
                                confirmDialog.show(AccountOrderDetailActivity.this.getString(R.string.confirm_saved));

                                orderChanged = true;

                                AccountOrderDetailActivity.this.loadOrderDetail();
                            }

                            @Override
                            public void Failure(ApiError error) {
                                final ConfirmDialog confirmDialog = new ConfirmDialog(AccountOrderDetailActivity.this);
                                confirmDialog.show(error.message);
                            }

                            @Override
                            public void Finish(boolean success) {
                                progressDialog.dismiss();
                            }
                        });
                    }
                });
                break;
            default:
        }
    }

    /***********************************************************************************************
     * History custom adapter
     **********************************************************************************************/
    private class HistoryAdapter extends ArrayAdapter<OrderDetail.history> {

        /**
         * Built once from the context the adapter was given and reused for every new row.
         */
        private final LayoutInflater inflater;

        public HistoryAdapter(Context context, List<OrderDetail.history> items) {
            super(context, R.layout.list_item_history, items);
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Holds a row's looked-up views in the row's tag so recycled rows skip findViewById.
         */
        private class HistoryViewHolder {
            public TextView tvDateAdded;
            public TextView tvStatus;
            public TextView lblComment;
            public TextView tvComment;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            HistoryViewHolder holder;
            final OrderDetail.history item = this.getItem(position);

            // A new row is inflated with attachToRoot false so the ListView attaches it itself; a
            // recycled row brings its holder back from the tag.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.list_item_history, parent, false);

                holder = new HistoryViewHolder();
                holder.tvDateAdded = convertView.findViewById(R.id.tvDateAdded);
                holder.tvStatus = convertView.findViewById(R.id.tvStatus);
                holder.lblComment = convertView.findViewById(R.id.lblComment);
                holder.tvComment = convertView.findViewById(R.id.tvComment);

                convertView.setTag(holder);
            } else {
                holder = (HistoryViewHolder) convertView.getTag();
            }

            holder.tvDateAdded.setText(item.date_added);
            holder.tvStatus.setText(item.status);
            holder.tvComment.setText(item.comment);

            // For a history entry whose status_id equals STATUS_010141, the comment label shows
            // the invoice-number string instead of its layout text.
            if (item.status_id.equals(AccountOrderDetailActivity.STATUS_010141)) {
                holder.lblComment.setText(R.string.account_order_detail_invoice_no);
            }

            return convertView;
        }
    }

    /***********************************************************************************************
     * Product custom adapter
     **********************************************************************************************/
    private class ProductAdapter extends ArrayAdapter<OrderDetail.Product> {

        private final LayoutInflater inflater;

        public ProductAdapter(Context context, List<OrderDetail.Product> items) {
            super(context, R.layout.list_item_order_product, items);

            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Caches the product row's text views, the return button and the return-status block shown
         * in place of the button.
         */
        private class ProductViewHolder {
            public TextView tvName;
            public TextView tvModel;
            public TextView tvQuantity;
            public TextView tvPrice;
            public TextView tvTotal;
            public Button btnReturn;
            public LinearLayout llReturn;
            public TextView tvReturn;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ProductViewHolder holder;
            final OrderDetail.Product product = this.getItem(position);

            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.list_item_order_product, parent, false);

                holder = new ProductViewHolder();
                holder.tvName = convertView.findViewById(R.id.tvName);
                holder.tvModel = convertView.findViewById(R.id.tvModel);
                holder.tvQuantity = convertView.findViewById(R.id.tvQuantity);
                holder.tvPrice = convertView.findViewById(R.id.tvPrice);
                holder.tvTotal = convertView.findViewById(R.id.tvTotal);

                holder.btnReturn = convertView.findViewById(R.id.btnReturn);
                holder.llReturn = convertView.findViewById(R.id.llReturn);
                holder.tvReturn = convertView.findViewById(R.id.tvReturn);

                convertView.setTag(holder);
            } else {
                holder = (ProductViewHolder) convertView.getTag();
            }

            holder.tvName.setText(product.name);
            holder.tvModel.setText(product.model);
            holder.tvQuantity.setText(product.quantity);
            holder.tvPrice.setText(product.price);
            holder.tvTotal.setText(product.total);

            // The return-status block is hidden on every bind and shown again only for an already
            // returned product under STATUS_010141.
            holder.llReturn.setVisibility(View.GONE);

            // Return controls depend on the order's stored status: STATUS_010101 and STATUS_010112
            // hide the button; STATUS_010141 shows either the return status text (if is_return) or
            // the return button; STATUS_010161, any other id, or a blank id hide it. Example:
            // status "141" and is_return false, so the button shows and a tap opens
            // ProductReturnActivity.
            if (!StringUtils.IsNullOrWhiteSpace(orderStatusId)) {
                switch (orderStatusId) {
                    case AccountOrderDetailActivity.STATUS_010101:
                    case AccountOrderDetailActivity.STATUS_010112:
                        holder.btnReturn.setVisibility(View.GONE);
                        break;
                    case AccountOrderDetailActivity.STATUS_010141:
                        if (product.is_return) {
                            holder.btnReturn.setVisibility(View.GONE);
                            holder.llReturn.setVisibility(View.VISIBLE);
                            holder.tvReturn.setText(product.return_status_text);
                        } else {
                            holder.btnReturn.setVisibility(View.VISIBLE);
                            // A fresh listener is set on each bind so it captures this row's
                            // product; the product goes as JSON from the shared Gson builder, with
                            // the order id and date, and the result comes back through
                            // onActivityResult under ActivityType.ProductReturn.
                            holder.btnReturn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent ReturnIntent = new Intent(AccountOrderDetailActivity.this.getApplicationContext(),
                                            ProductReturnActivity.class);
                                    ReturnIntent.putExtra(AccountOrderDetailActivity.FIX_ORDER_ID, orderId);
                                    ReturnIntent.putExtra("order_date_added", orderDateAdded);
                                    Gson gson = StringUtils.CreateGsonBuilder();
                                    String data = gson.toJson(product);
                                    ReturnIntent.putExtra("product_data", data);
                                    AccountOrderDetailActivity.this.startActivityForResult(ReturnIntent, ActivityType.ProductReturn.getValue());
                                }
                            });
                        }
                        break;
                    case AccountOrderDetailActivity.STATUS_010161:
                    default:
                        holder.btnReturn.setVisibility(View.GONE);
                }
            } else {
                holder.btnReturn.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    private void loadOrderDetail() {
        // Clearing first means that if the request fails the lists stay empty, while the text
        // fields keep whatever an earlier load put there.
        this.historyAdapter.clear();
        this.productAdapter.clear();

        ApiClient client = ApiClient.instance();
        client.getAccountOrderDetail(this.orderId, new ApiCallback<OrderDetail>() {
            @Override
            public void Success(OrderDetail obj, Response response) {

                orderDateAdded = obj.date_added;
                invoiceNoView.setText(obj.order_id);
                orderIdView.setText(obj.order_id);
                dateAddedView.setText(obj.date_added);
                paymentMethodView.setText(obj.payment_method);
                // The two fields use different break tags: "<br/>" in shipping_method becomes
                // "\n", while "<br />" in shipping_address becomes "\r\n", so "Seoul<br />Korea"
                // shows on two lines; a null address clears the field.
                shippingMethodView.setText(obj.shipping_method.replace("<br/>", "\n"));
                if (obj.shipping_address != null) {
                    shippingAddressView.setText(obj.shipping_address.replace("<br />", "\r\n"));
                } else {
                    shippingAddressView.setText("");
                }
                commentView.setText(obj.comment);
                // Only totals coded "sub_total" and "shipping" are shown and other codes are
                // ignored; if a code appears twice, the later entry's text wins.
                for (OrderDetail.Total total : obj.totals) {
                    switch (total.code) {
                        case "sub_total":
                            subTotalView.setText(total.text);
                            break;
                        case "shipping":
                            dropAmountView.setText(total.text);
                            break;
                    }
                }

                // Stored before the product adapter is refilled so the rows redrawn below see the
                // new status.
                orderStatusId = obj.order_status_id;

                // STATUS_010141 shows the confirm button; STATUS_010101, STATUS_010112 and
                // STATUS_010161 show the cancel button; any other non-blank id hides both; a blank
                // id leaves both as they were.
                if (!StringUtils.IsNullOrWhiteSpace(obj.order_status_id)) {
                    switch (obj.order_status_id) {
                        case AccountOrderDetailActivity.STATUS_010141:
                            confirmButton.setVisibility(View.VISIBLE);
                            break;
                        case AccountOrderDetailActivity.STATUS_010101:
                        case AccountOrderDetailActivity.STATUS_010112:
                        case AccountOrderDetailActivity.STATUS_010161:
                            cancelButton.setVisibility(View.VISIBLE);
                            break;
                        default:
                            cancelButton.setVisibility(View.GONE);
                            confirmButton.setVisibility(View.GONE);
                    }
                }

                // Each list is refilled, notified, and then has its height recalculated from its
                // new rows through ListViewHelper.
                historyAdapter.addAll(obj.histories);
                historyAdapter.notifyDataSetChanged();
                ListViewHelper.setListViewHeightBasedOnChildren(historyList);

                productAdapter.addAll(obj.products);
                productAdapter.notifyDataSetChanged();
                ListViewHelper.setListViewHeightBasedOnChildren(productList);
            }

            @Override
            public void Failure(ApiError error) {
            }

            @Override
            public void Finish(boolean success) {
                // The success flag is not checked, so both outcomes end with the same view swap.
                progressBar.setVisibility(View.INVISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
            }
        });
    }

}
