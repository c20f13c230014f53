/*
 * Hosts FollowFragment in its fans mode for the customer id from the intent; if the extra is
 * missing, null is passed to newInstance.
 */
package com.gartavio.core.community.activity;

import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.community.fragment.child.FollowFragment;

/**
 * Fans of the customer named by the extra customer_id.
 */
public class FansActivity extends CommunityHostActivity {
    @Override
    protected CommunityBaseFragment createFragment() {
        return FollowFragment.newInstance(FollowFragment.FollowType.fans, getIntent().getStringExtra("customer_id"));
    }
}
