/*
 * Shows the account's cancelled orders and returned products as two tabbed lists, with one panel
 * visible at a time. onCreateView binds the views, attaches an empty adapter to each list, shows
 * both spinners and hides the lists and empty views, then calls loadCancelReturnData. That method
 * issues two independent requests, and each request's callbacks fill its own adapter and, on
 * finish, replace the spinner with the list or the empty view. The click handler only switches
 * which panel is visible and never reloads.
 */
package com.gartavio.core.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.gartavio.core.adapter.CancelAdapter;
import com.gartavio.core.adapter.OrderAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.models.orderModel.OrderInfo;
import com.gartavio.core.models.returnModel.ReturnData;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class CancelReturnFragment extends Fragment implements View.OnClickListener {

    private ToggleButton cancelButton;
    private ToggleButton returnButton;

    private RelativeLayout cancelLayout;
    private RelativeLayout returnLayout;

    private ListView cancelList;
    private ProgressBar cancelProgress;
    private LinearLayout cancelEmptyView;
    /**
     * The cancel panel uses OrderAdapter over order items, while the return panel below uses
     * CancelAdapter over ReturnData. The field names follow the panels, not the adapter classes.
     */
    private OrderAdapter cancelAdapter;
    private ListView returnList;
    private ProgressBar returnProgress;
    private LinearLayout returnEmptyView;
    private CancelAdapter returnAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cancel_return, container, false);

        cancelButton = (ToggleButton) rootView.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        returnButton = (ToggleButton) rootView.findViewById(R.id.btnReturn);
        returnButton.setOnClickListener(this);

        cancelLayout = (RelativeLayout) rootView.findViewById(R.id.rlCancel);
        // The cancel panel is the starting tab and the return panel starts INVISIBLE, matching the
        // btnCancel branch of onClick.
        cancelLayout.setVisibility(View.VISIBLE);
        cancelProgress = (ProgressBar) rootView.findViewById(R.id.pbCancel);
        // MULTIPLY multiplies the spinner drawable's pixels by the theme colour, tinting it.
        cancelProgress.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.apptheme_primary), PorterDuff.Mode.MULTIPLY);
        cancelProgress.setVisibility(View.VISIBLE);
        // The adapter starts on an empty list and is attached before loading, so the request
        // callbacks can add rows to it directly.
        cancelAdapter = new OrderAdapter(getActivity(), new ArrayList<OrderInfo.OrderItem>());
        cancelList = (ListView) rootView.findViewById(R.id.lvCancel);
        cancelList.setAdapter(cancelAdapter);
        // The list and the empty view both stay INVISIBLE until Finish decides which to show,
        // leaving only the spinner on screen.
        cancelList.setVisibility(View.INVISIBLE);
        cancelEmptyView = (LinearLayout) rootView.findViewById(R.id.llEmptyCancel);
        cancelEmptyView.setVisibility(View.INVISIBLE);

        returnLayout = (RelativeLayout) rootView.findViewById(R.id.rlReturn);
        returnLayout.setVisibility(View.INVISIBLE);
        returnProgress = (ProgressBar) rootView.findViewById(R.id.pbReturn);
        returnProgress.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.apptheme_primary), PorterDuff.Mode.MULTIPLY);
        returnProgress.setVisibility(View.VISIBLE);
        returnAdapter = new CancelAdapter(getActivity(), new ArrayList<ReturnData>());
        returnList = (ListView) rootView.findViewById(R.id.lvReturn);
        returnList.setAdapter(returnAdapter);
        returnList.setVisibility(View.INVISIBLE);
        returnEmptyView = (LinearLayout) rootView.findViewById(R.id.llEmptyReturn);
        returnEmptyView.setVisibility(View.INVISIBLE);

        // Must run after both adapters exist, because it clears them and its callbacks add to
        // them.
        loadCancelReturnData();

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The tapped tab is set unchecked with primary-colour text on the enable background, and
        // the other tab is set checked with white text on the disable background. Both branches
        // set both buttons, so the pair never ends in the same state.
        switch (v.getId()) {
            case R.id.btnCancel:
                cancelLayout.setVisibility(View.VISIBLE);
                returnLayout.setVisibility(View.INVISIBLE);
                cancelButton.setChecked(false);
                cancelButton.setTextColor(getResources().getColor(R.color.apptheme_primary));
                cancelButton.setBackgroundColor(getResources().getColor(R.color.cancel_return_button_enable));
                returnButton.setChecked(true);
                returnButton.setTextColor(getResources().getColor(R.color.white));
                returnButton.setBackgroundColor(getResources().getColor(R.color.cancel_return_button_disable));
                break;
            case R.id.btnReturn:
                cancelLayout.setVisibility(View.INVISIBLE);
                returnLayout.setVisibility(View.VISIBLE);
                cancelButton.setChecked(true);
                cancelButton.setTextColor(getResources().getColor(R.color.white));
                cancelButton.setBackgroundColor(getResources().getColor(R.color.cancel_return_button_disable));
                returnButton.setChecked(false);
                returnButton.setTextColor(getResources().getColor(R.color.apptheme_primary));
                returnButton.setBackgroundColor(getResources().getColor(R.color.cancel_return_button_enable));
                break;
        }
    }

    private void loadCancelReturnData() {
        // Clearing first keeps a repeated call from appending to rows already shown.
        cancelAdapter.clear();
        returnAdapter.clear();

        ApiClient client = ApiClient.instance();
        // The two requests run independently, so either panel may finish first, and each callback
        // touches only its own adapter and views.
        client.getAccountCancelOrders(new ApiCallback<OrderInfo>() {
            @Override
            public void Success(OrderInfo orderInfos, Response response) {
                // Adds the orders one by one and notifies once after the loop, so the list redraws
                // a single time.
                for (OrderInfo.OrderItem order : orderInfos.orders) {
                    cancelAdapter.add(order);
                }
                cancelAdapter.notifyDataSetChanged();
            }

            @Override
            public void Failure(ApiError error) {

            }

            @Override
            public void Finish(boolean success) {
                // The spinner is hidden in both outcomes. On success the list is shown even when
                // no orders arrived; on failure the list stays hidden and the empty view is shown.
                cancelProgress.setVisibility(View.INVISIBLE);
                if (success) {
                    cancelList.setVisibility(View.VISIBLE);
                    cancelEmptyView.setVisibility(View.INVISIBLE);
                } else {
                    cancelEmptyView.setVisibility(View.VISIBLE);
                }
            }
        });

        client.getReturnProducts(new ApiCallback<List<ReturnData>>() {
            @Override
            public void Success(List<ReturnData> returnData, Response response) {
                // A null body is skipped, leaving the adapter empty so Finish shows the empty
                // view.
                if (returnData != null) {
                    returnAdapter.addAll(returnData);
                    returnAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void Failure(ApiError error) {

            }

            @Override
            public void Finish(boolean success) {
                returnProgress.setVisibility(View.INVISIBLE);
                // The list appears only when the request succeeded and at least one return was
                // added; zero rows or a failure show the empty view instead.
                if (success && returnAdapter.getCount() > 0) {
                    returnList.setVisibility(View.VISIBLE);
                    returnEmptyView.setVisibility(View.INVISIBLE);
                } else {
                    returnEmptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
