/*
 * Hosts FeedbackFragment2, created with the string "Feedback", in the shared community host
 * screen.
 */
package com.gartavio.core.community.activity;

import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.community.fragment.child.FeedbackFragment2;

/**
 * Feedback page of the settings.
 */
public class FeedbackActivity extends CommunityHostActivity {
    @Override
    protected CommunityBaseFragment createFragment() {
        return FeedbackFragment2.newInstance("Feedback");
    }
}
