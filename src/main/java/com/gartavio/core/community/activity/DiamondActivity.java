/*
 * Hosts DiamondFragment, created with the string "Diamond", in the shared community host screen.
 */
package com.gartavio.core.community.activity;

import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.community.fragment.child.DiamondFragment;

/**
 * Diamond shop: the diamond count and the packs to buy.
 */
public class DiamondActivity extends CommunityHostActivity {
    @Override
    protected CommunityBaseFragment createFragment() {
        return DiamondFragment.newInstance("Diamond");
    }
}
