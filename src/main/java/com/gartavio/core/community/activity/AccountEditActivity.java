/*
 * Hosts a new AccountEditFragment in the shared community host, which handles back navigation and
 * passes activity results on to it.
 */
package com.gartavio.core.community.activity;

import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.community.fragment.child.AccountEditFragment;

/**
 * The community's account edit: profile fields, avatar, password and phone check.
 */
public class AccountEditActivity extends CommunityHostActivity {
    @Override
    protected CommunityBaseFragment createFragment() {
        return new AccountEditFragment();
    }
}
