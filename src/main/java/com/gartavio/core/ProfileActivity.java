/*
 * Shows a customer's profile full screen with no action bar. The customer arrives as Login JSON in
 * the customer extra, is parsed with the shared Gson builder and is handed to a ProfileFragment
 * opened in SELECT mode. The fragment's back event closes the activity.
 */
package com.gartavio.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import gartavio.library.utility.DeviceInfo;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.community.fragment.ProfileFragment;
import com.gartavio.core.enums.EditType;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

public class ProfileActivity extends AbstractBaseActivity {

	public final static String TAG_CUSTOMER = "customer";
	Login login;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);
        getSupportActionBar().hide();
        DeviceInfo.setFullScreen(this, true);

		final Intent intent = getIntent();
        final String data		= intent.getStringExtra(TAG_CUSTOMER);
		final Gson gson			= StringUtils.CreateGsonBuilder();
		login	= gson.fromJson(data, Login.class);

        // The parsed Login is the profile shown, and SELECT is passed as its edit type.
        final ProfileFragment profileFragment = ProfileFragment.newInstance(login, EditType.SELECT);
        // Bottom padding is removed before the fragment is added to flRoot, and its back event is
        // routed to finish.
        profileFragment.removePaddingBottom();
        profileFragment.setCommunityFragmentListener(new CommunityBaseFragment.CommunityFragmentListener() {
            @Override
            public void onBackEvent() {
                finish();
            }
        });

        final FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.add(R.id.flRoot, profileFragment);
        fragmentTransaction.commit();

	}

}
