/*
 * Lists the user's orders and opens the detail screen for one on tap. onCreate shows a spinner and
 * hides both the list and the empty view, then loadOrders fetches the orders and reveals the list
 * on success or the empty view on failure. When the detail screen returns RESULT_OK, the orders
 * are fetched again.
 */
package com.gartavio.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.gartavio.core.adapter.OrderAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.models.orderModel.OrderInfo;
import com.gartavio.lovely.R;

import java.util.ArrayList;

import retrofit.client.Response;

public class AccountOrderActivity extends AbstractBaseActivity implements AdapterView.OnItemClickListener {
    private OrderAdapter orderAdapter;
    private ListView orderList;
    private ProgressBar progressBar;
    private LinearLayout emptyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_order);
        getSupportActionBar().setElevation(0);

        progressBar = (ProgressBar) findViewById(R.id.spinner);
        // Tints the indeterminate spinner with the app's primary color.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.apptheme_primary), PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.VISIBLE);

        // Starts with an empty list; rows are added only when the fetch succeeds.
        orderAdapter = new OrderAdapter(getBaseContext(), new ArrayList<OrderInfo.OrderItem>());

        orderList = (ListView) findViewById(R.id.lvOrder);
        orderList.setOnItemClickListener(this);
        orderList.setAdapter(orderAdapter);
        orderList.setVisibility(View.INVISIBLE);

        emptyLayout = (LinearLayout) findViewById(R.id.llEmptyOrder);
        emptyLayout.setVisibility(View.INVISIBLE);

        loadOrders();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityType activityType = ActivityType.ConvertInt(requestCode);
        // Only an OK result from the detail screen triggers a reload; other results leave the list
        // as it is.
        if (resultCode == Activity.RESULT_OK && activityType == ActivityType.AccountOrderDetail) {
            loadOrders();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter items are OrderItem objects, so the tapped row gives the order id passed to the
        // detail screen.
        OrderInfo.OrderItem order = (OrderInfo.OrderItem) parent.getItemAtPosition(position);
        Intent intent = new Intent(this.getApplicationContext(), AccountOrderDetailActivity.class);
        intent.putExtra("order_id", order.order_id);
        // The request code lets onActivityResult recognize the return from the detail screen.
        startActivityForResult(intent, ActivityType.AccountOrderDetail.getValue());
    }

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

    private void loadOrders() {
        // Clearing first keeps a reload from appending to the rows already shown.
        orderAdapter.clear();

        ApiClient client = ApiClient.instance();
        client.getAccountOrders(new ApiCallback<OrderInfo>() {
            @Override
            public void Success(OrderInfo obj, Response response) {
                orderAdapter.addAll(obj.orders);
                orderAdapter.notifyDataSetChanged();
            }

            @Override
            public void Failure(ApiError error) {

            }

            @Override
            public void Finish(boolean success) {
                progressBar.setVisibility(View.INVISIBLE);
                // Success shows the list even when it has no orders; the empty layout appears only
                // when the request fails.
                if (success) {
                    orderList.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
