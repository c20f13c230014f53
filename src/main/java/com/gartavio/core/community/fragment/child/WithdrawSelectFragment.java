/*
 * Offers withdrawal methods. Tapping the PayPal row adds a PaypalAccountFragment in a child
 * container and pushes it on the inherited fragmentStack. While a child is open, back presses go
 * to its onBackEvent. onBackEvent pops and hides the top child, or defers to the base class when
 * none is open.
 */
package com.gartavio.core.community.fragment.child;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.lovely.R;

public class WithdrawSelectFragment extends CommunityBaseFragment  implements View.OnClickListener, CommunityBaseFragment.CommunityFragmentListener {

    private FragmentManager childFragmentManager;

    private RelativeLayout paypalLayout;

    public static WithdrawSelectFragment newInstance(String name) {
        WithdrawSelectFragment fragment = new WithdrawSelectFragment();

        Bundle args = new Bundle();
        args.putString("section_name", name);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_community_select_withdraw, container, false);

        setToolbarTitle(view, R.string.fragment_select_withdraw_title);

        paypalLayout = (RelativeLayout)view.findViewById(R.id.rlPaypal);
        paypalLayout.setOnClickListener(this);

        childFragmentManager = getChildFragmentManager();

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
        boolean ret = false;

        // Consumes back while a child is open by passing it to that child's onBackEvent; otherwise
        // returns false.
        if (!fragmentStack.isEmpty()) {
            CommunityBaseFragment fragment = fragmentStack.peek();
            fragment.onBackEvent();

            ret = true;
        }

        return ret;
    }

    @Override
    public void onBackEvent() {
        // The child is hidden, not removed, so it stays in the child manager after back.
        if (!fragmentStack.isEmpty()) {
            CommunityBaseFragment fragment = fragmentStack.pop();
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            fragmentTransaction.hide(fragment);
            fragmentTransaction.commit();
        } else {
            super.onBackEvent();
        }
    }

    @Override
    public void onClick(View view) {
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();

        switch (view.getId()) {
            case R.id.rlPaypal:
                // Each tap adds a new PayPal screen and pushes it, so repeated taps stack several,
                // and back hides them one at a time from the newest.
                PaypalAccountFragment withdrawPaypalFragment = PaypalAccountFragment.newInstance("Withdraw");
                withdrawPaypalFragment.setBauShopListener(shopListener);
                withdrawPaypalFragment.setCommunityFragmentListener(this);

                fragmentTransaction.add(R.id.flContainerAccount, withdrawPaypalFragment);
                fragmentTransaction.commit();

                fragmentStack.add(withdrawPaypalFragment);
                break;
        }
    }
}
