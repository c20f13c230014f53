/*
 * Hosts BlockListFragment, created with the string "BlockList", in the shared community host
 * screen.
 */
package com.gartavio.core.community.activity;

import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.community.fragment.child.BlockListFragment;

/**
 * Users the customer has blocked.
 */
public class BlockListActivity extends CommunityHostActivity {
    @Override
    protected CommunityBaseFragment createFragment() {
        return BlockListFragment.newInstance("BlockList");
    }
}
