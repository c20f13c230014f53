/*
 * Base for single-fragment community screens. A subclass supplies the fragment through
 * createFragment. This class attaches the fragment full-screen with the action bar hidden,
 * registers itself as its listener, and routes Back, the fragment's back event and activity
 * results to it. The fragment field is set in onCreate and read by every other method, so none of
 * them may run before onCreate.
 */
package com.gartavio.core.community.activity;

import android.content.Intent;
import android.os.Bundle;

import com.gartavio.core.AbstractBaseActivity;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.lovely.R;

/**
 * Screen showing one community child fragment, which draws its own toolbar. The fragment's back
 * event closes the screen.
 */
public abstract class CommunityHostActivity extends AbstractBaseActivity implements CommunityBaseFragment.CommunityFragmentListener {
    private CommunityBaseFragment fragment;

    protected abstract CommunityBaseFragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        getSupportActionBar().hide();

        // A new fragment each time: the child fragments keep their arguments in fields.
        fragment = createFragment();
        fragment.setCommunityFragmentListener(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flHostContainer, fragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // The fragment closes its own inner screens first.
        if (!fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackEvent() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests the fragment started itself carry its index in the upper bits and were
        // delivered by super; the rest (billing, phone check) were started on the activity.
        if ((requestCode >> 16) == 0) {
            // Example: a request code of 5 started on the activity gives 5 >> 16 = 0 and is
            // forwarded; 65541, which carries fragment index 1 in the upper bits, gives 1 and is
            // skipped because super already delivered it.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
