/*
 * Hosts IncomeFragment, created through newInstance with the string "Income", in the shared
 * community host screen.
 */
package com.gartavio.core.community.activity;

import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.community.fragment.child.IncomeFragment;

/**
 * Beans: income, payout account, withdrawal and exchange history.
 */
public class BeanActivity extends CommunityHostActivity {
    @Override
    protected CommunityBaseFragment createFragment() {
        return IncomeFragment.newInstance("Income");
    }
}
