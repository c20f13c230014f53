/*
 * Hosts FollowFragment in its following mode for the customer id read from the intent; if the
 * extra is missing, null is passed on.
 */
package com.gartavio.core.community.activity;

import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.community.fragment.child.FollowFragment;

/**
 * Users followed by the customer named by the extra customer_id.
 */
public class FollowingActivity extends CommunityHostActivity {
    @Override
    protected CommunityBaseFragment createFragment() {
        return FollowFragment.newInstance(FollowFragment.FollowType.following, getIntent().getStringExtra("customer_id"));
    }
}
