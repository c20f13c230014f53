/*
 * Shows the user's bean balance from the stored login and a list of cash exchange options loaded
 * from the backend. Choosing an option asks for confirmation and then calls setExchangeCash. On
 * success the new balances are shown and merged into the stored login; on failure the error
 * message is shown. It keeps no child screens, so back is left to the parent.
 */
package com.gartavio.core.community.fragment.child;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavio.core.adapter.BeanToCashAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.models.rewardModel.BeanToCash;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class WithdrawFragment extends CommunityBaseFragment {


    private RecyclerView cashRecycler;
    private BeanToCashAdapter cashAdapter;
    /**
     * This is the list object given to the adapter. Loaded options are copied into it and the
     * adapter is notified, so the field is never reassigned.
     */
    private List<BeanToCash> cashList = new ArrayList<>();

    private TextView beansText;

    public static WithdrawFragment newInstance(String name) {
        WithdrawFragment fragment = new WithdrawFragment();

        Bundle args = new Bundle();
        args.putString("section_name", name);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_community_withdraw, container, false);

        setToolbarTitle(view, R.string.fragment_withdraw_title);

        beansText = (TextView)view.findViewById(R.id.tvBeans);

        Login login = ConfigHelper.getLogin(getContext());
        // Shows the stored balance straight away; a successful exchange replaces it with the
        // backend's value.
        beansText.setText(login.bean_unit);

        cashAdapter = new BeanToCashAdapter(cashList);
        cashAdapter.setBeanToCashListener(new BeanToCashAdapter.BeanToCashListener() {
            @Override
            public void exchange(final BeanToCash beanToCash) {
                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                dialog.show(getString(R.string.dialog_withdraw_text), getString(R.string.dialog_yes), getString(R.string.dialog_no), true);
                dialog.setConfirmListener(new ConfirmListenerAdapter() {
                    @Override
                    public void confirm() {
                        final String beanTransactionLogId = "";
                        ApiClient.instance().setExchangeCash(beanToCash.getId(), beanTransactionLogId, new ApiCallback<Login>() {
                            @Override
                            public void Success(Login login, Response response) {
                                // Left before the answer, the balance is still saved below.
                                if (isAdded()) {
                                    ConfirmDialog dialog = new ConfirmDialog(getActivity());
                                    dialog.show(getString(R.string.dialog_thx_text));
                                }

                                beansText.setText(login.bean_unit);

                                // Only the four balance fields are copied from the reply into the
                                // stored login, so its other fields stay as they were.
                                Login oldLoin = ConfigHelper.getLogin(getContext());
                                oldLoin.bean = login.bean;
                                oldLoin.bean_unit = login.bean_unit;
                                oldLoin.diamond = login.diamond;
                                oldLoin.diamond_unit = login.diamond_unit;

                                ConfigHelper.setLogin(getContext(), oldLoin);
                            }

                            @Override
                            public void Failure(ApiCallback.ApiError error) {
                                // Returns early when the fragment is detached, since getActivity
                                // and getString need an attached fragment.
                                if (!isAdded()) return;
                                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                                dialog.show(error.message);

                            }
                        });
                    }
                });
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.scrollToPosition(0);

        cashRecycler = (RecyclerView)view.findViewById(R.id.rvWithdraw);
        cashRecycler.setLayoutManager(linearLayoutManager);
        cashRecycler.setAdapter(cashAdapter);

        // Runs each time the view is created. The list is cleared before the options are added, so
        // a reload does not duplicate them.
        ApiClient.instance().getExchangeCashList(new ApiCallback<List<BeanToCash>>() {
            @Override
            public void Success(List<BeanToCash> beanToCashes, Response response) {
                cashList.clear();
                cashList.addAll(beanToCashes);
                cashAdapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    @Override
    public void activate() {

    }

    @Override
    public void deactivate() {

    }

    @Override
    public boolean onBackPressed() {
        // Never consumes back, leaving the parent to pop this screen.
        return false;
    }


}
