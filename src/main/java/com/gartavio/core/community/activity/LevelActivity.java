/*
 * Hosts LevelFragment, created with the string "Level", in the shared community host screen.
 */
package com.gartavio.core.community.activity;

import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.community.fragment.child.LevelFragment;

/**
 * The customer's level and experience gauge.
 */
public class LevelActivity extends CommunityHostActivity {
    @Override
    protected CommunityBaseFragment createFragment() {
        return LevelFragment.newInstance("Level");
    }
}
