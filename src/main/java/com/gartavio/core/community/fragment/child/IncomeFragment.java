/*
 * Shows the user's bean balance and entries for the payment account, withdrawal and exchange
 * history, each opening a child screen over this one. onClick adds the chosen child fragment to
 * flContainerIncome through the child fragment manager and pushes it onto fragmentStack. This
 * fragment registers as each child's CommunityFragmentListener. onBackPressed hands a back press
 * to the top child's onBackEvent, and this fragment's own onBackEvent pops and hides the top
 * child.
 */
package com.gartavio.core.community.fragment.child;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;

public class IncomeFragment extends CommunityBaseFragment implements View.OnClickListener, CommunityBaseFragment.CommunityFragmentListener {
    private RelativeLayout paymentAccountLayout;
    private RelativeLayout withdrawLayout;

    /**
     * Set in onCreateView, and both onClick and onBackEvent use it, so they need the view to have
     * been created first.
     */
    private FragmentManager childFragmentManager;

    public IncomeFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section
     * name.
     */
    public static IncomeFragment newInstance(String sectionName) {
        IncomeFragment fragment = new IncomeFragment();
        Bundle args = new Bundle();
        args.putString("section_name", sectionName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_community_income, container, false);
        //toolbar
        setToolbar(rootView, R.string.fragment_income_title);

        TextView tvHistory = (TextView) rootView.findViewById(R.id.tvHistory);
        tvHistory.setOnClickListener(this);

        TextView tvExplain3 = (TextView)rootView.findViewById(R.id.tvExplain3);
        // The third explanation row is hidden when its text is blank, so the text resource alone
        // decides whether the row shows.
        if(StringUtils.IsNullOrWhiteSpace(tvExplain3.getText().toString())){
            rootView.findViewById(R.id.llExplain3).setVisibility(View.GONE);
        }

        Login login = ConfigHelper.getLogin(getContext());
        TextView tvBeans = (TextView)rootView.findViewById(R.id.tvBeans);
        // The balance comes from the locally stored Login, so it shows the last saved value.
        tvBeans.setText(login.bean_unit);

        paymentAccountLayout = (RelativeLayout)rootView.findViewById(R.id.rlPaymentAccount);
        paymentAccountLayout.setOnClickListener(this);

        withdrawLayout = (RelativeLayout)rootView.findViewById(R.id.rlWithdraw);
        withdrawLayout.setOnClickListener(this);

        childFragmentManager = getChildFragmentManager();

        return rootView;
    }

    @Override
    public void activate() {

    }

    @Override
    public void deactivate() {

    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press whenever a child is open and lets the top child handle it; with
        // no children open the host gets false.
        if (!fragmentStack.isEmpty()) {
            CommunityBaseFragment fragment = fragmentStack.peek();
            fragment.onBackEvent();
            return true;
        }
        return false;
    }

    @Override
    public void onBackEvent() {
        if (!fragmentStack.isEmpty()) {
            // The popped child is hidden, not removed, so it stays attached to the child fragment
            // manager.
            CommunityBaseFragment fragment = fragmentStack.pop();
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            fragmentTransaction.hide(fragment);
            fragmentTransaction.commit();
        } else {
            // With no child open, the base class's back handling applies.
            super.onBackEvent();
        }
    }

    @Override
    public void onClick(View v) {
        // A transaction begins for every click; ids outside the switch leave it uncommitted.
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        switch (v.getId()) {
            case R.id.rlPaymentAccount: {
                // Each click creates a new instance, so tapping twice stacks two copies and takes
                // two back presses to clear.
                WithdrawSelectFragment withdrawAccountSelectFragment = WithdrawSelectFragment.newInstance("Withdraw");
                withdrawAccountSelectFragment.setBauShopListener(shopListener);
                withdrawAccountSelectFragment.setCommunityFragmentListener(this);
                // Using add rather than replace stacks the child over earlier ones. Pushing onto
                // fragmentStack after commit keeps the stack in the same order as the adds, so
                // back hides the newest child first.
                fragmentTransaction.add(R.id.flContainerIncome, withdrawAccountSelectFragment);
                fragmentTransaction.commit();
                fragmentStack.add(withdrawAccountSelectFragment);
            }
            break;
            case R.id.rlWithdraw: {
                WithdrawAgreementFragment withdrawAgreeFragment = WithdrawAgreementFragment.newInstance("Withdraw");
                withdrawAgreeFragment.setBauShopListener(shopListener);
                withdrawAgreeFragment.setCommunityFragmentListener(this);
                fragmentTransaction.add(R.id.flContainerIncome, withdrawAgreeFragment);
                fragmentTransaction.commit();
                fragmentStack.add(withdrawAgreeFragment);

            }
            break;
            case R.id.tvHistory:{
                ExchangeHistoryFragment exchangeHistoryFragment = ExchangeHistoryFragment.newInstance();
                exchangeHistoryFragment.setBauShopListener(shopListener);
                exchangeHistoryFragment.setCommunityFragmentListener(this);
                fragmentTransaction.add(R.id.flContainerIncome, exchangeHistoryFragment);
                fragmentTransaction.commit();
                fragmentStack.add(exchangeHistoryFragment);
            }
            break;
        }
    }

}
