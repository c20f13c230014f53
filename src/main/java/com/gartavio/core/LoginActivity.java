/*
 * Shows a login screen that slides up over its caller. It signs in with the typed email and
 * password through LoginHelper, or with a Facebook profile returned by FacebookActivity that is
 * first checked against the backend. Tapping outside the form, pressing home or calling finish
 * closes it with the matching slide-down transition.
 */
package com.gartavio.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import gartavio.library.utility.DeviceInfo;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.LoginHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.bauboxModel.Facebook;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import retrofit.client.Response;

public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText emailField;
	private EditText passwordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the enter animation for opening this screen; finish sets the reverse pair when it
		// closes.
		overridePendingTransition(R.anim.activity_up_in,
				R.anim.activity_scale_exit);
		DeviceInfo.setFullScreen(this, true);
		setContentView(R.layout.activity_login);

		RelativeLayout rlOutside = (RelativeLayout) findViewById(R.id.rlOutside);
		rlOutside.setOnClickListener(this);

		emailField = (EditText) findViewById(R.id.etEmail);
		passwordField = (EditText) findViewById(R.id.etPassword);

		LinearLayout llFacebook = (LinearLayout) findViewById(R.id.llFacebook);
		llFacebook.setOnClickListener(this);

		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
	}

	@Override
	public void finish() {
		super.finish();
		// Set after super.finish so closing plays the exit animation paired with the one from
		// onCreate.
		overridePendingTransition(R.anim.activity_scale_enter,
				R.anim.activity_down_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			ActivityType activityEnum = ActivityType.ConvertInt(requestCode);
			if (activityEnum == ActivityType.Facebook) {
				// The wait dialog stays up until the email check reports Finish, whatever the
				// result.
				final ProgressDialog pDialog = ProgressDialog.show(this, "", getString(R.string.progress_Wait), true);

				String FACEBOOK = data.getStringExtra("FACEBOOK");
				Gson gson = StringUtils.CreateGsonBuilder();
				// The profile arrives as JSON under the FACEBOOK extra and is read with the shared
				// Gson setup.
				final Facebook facebook = gson.fromJson(FACEBOOK, Facebook.class);

				ApiClient client = ApiClient.instance();
				client.checkEmail(facebook.email, new ApiCallback<Void>() {
					@Override
					public void Success(Void aVoid, Response response) {
						// A successful email check shows the register-now message instead of
						// logging in.
						ConfirmDialog dialog = new ConfirmDialog(LoginActivity.this);
						dialog.show(getString(R.string.error_msg_register_now));
					}

					@Override
					public void Failure(ApiCallback.ApiError error) {
						if (!StringUtils.IsNullOrWhiteSpace(error.message)) {
							LoginHelper.login(LoginActivity.this, facebook.email, facebook.id);
						} else {
							ConfirmDialog dialog = new ConfirmDialog(LoginActivity.this);
							dialog.show(error.message);
						}
					}

					@Override
					public void Finish(boolean success) {
						pDialog.dismiss();
					}
				});
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Tapping the area around the form closes the screen.
			case R.id.rlOutside:
				finish();
				break;
			case R.id.btnLogin:
				// The fields are passed exactly as typed, with no local check for empty input.
				LoginHelper.login(LoginActivity.this, emailField.getText().toString(), passwordField.getText().toString());
				break;
			case R.id.llFacebook:
				Intent intent = new Intent(getApplicationContext(), FacebookActivity.class);
				// Started for a result so onActivityResult can pick up the returned profile.
				startActivityForResult(intent, ActivityType.Facebook.getValue());
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return false;
	}
}
