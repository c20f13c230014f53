/*
 * Shows the feedback screen from its layout under a titled toolbar, loading no data, and returns
 * false from onBackPressed so back handling stays with the host.
 */
package com.gartavio.core.community.fragment.child;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.lovely.R;

public class FeedbackFragment2 extends CommunityBaseFragment {

    /**
     * Returns a new instance of this fragment for the given section
     * name.
     */
    public static FeedbackFragment2 newInstance(String sectionName) {
        // section_name goes into the arguments bundle, which Android restores when the fragment is
        // recreated; nothing in this class reads it.
        FeedbackFragment2 fragment = new FeedbackFragment2();
        Bundle args = new Bundle();
        args.putString("section_name", sectionName);
        fragment.setArguments(args);
        return fragment;
    }

    public FeedbackFragment2() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_community_feedback, container, false);

        //toolbar
        setToolbar(rootView, R.string.fragment_feedback_title);

        return rootView;
    }

    @Override
    public void activate() {

    }

    @Override
    public void deactivate() {

    }

    /**
     * Returning false tells the caller this fragment did not consume the back press.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
